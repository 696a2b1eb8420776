/*
 * Detects whether a custom layout holds an HTML component, returning true at the first one.
 */
package com.elvovia.ad;

final class HtmlContentChecker {
    public static boolean containsHtml(Ad.AdCreative.CustomLayoutConfig vccAd) {
        for (Ad.AdCreative.Component c : vccAd.objects) {
            if (c.object.objectType == Ad.AdCreative.ComponentType.HTML) {
                return true;
            }
        }
        return false;
    }
}
