/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package co.veltevia.escapegirlsroom;

public final class Manifest
{

    public static final class permission
    {

        public static final String C2D_MESSAGE = "co.veltevia.escapegirlsroom.permission.C2D_MESSAGE";
    }
}
