package com.socdm.d.adgeneration.utils;

import java.util.EnumSet;

/** Enums of classes that are looked up by name; null when the class or constant isn't there. */
public class ClassUtils {

    public static Enum getEnum(String enumClass, String constant) {
        try {
            return Enum.valueOf((Class) Class.forName(enumClass), constant);
        } catch (ClassNotFoundException | IllegalArgumentException | ClassCastException e) {
            LogUtils.w(enumClass + "." + constant + " not found.");
            return null;
        }
    }

    /** Every constant of the enum. */
    public static EnumSet getEnumSet(String enumClass) {
        try {
            return EnumSet.allOf((Class) Class.forName(enumClass));
        } catch (ClassNotFoundException | ClassCastException e) {
            LogUtils.w(enumClass + " not found.");
            return null;
        }
    }
}
