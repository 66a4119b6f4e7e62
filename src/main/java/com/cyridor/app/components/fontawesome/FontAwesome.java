/*
 * Defines icon codes as HTML hexadecimal character references, strings that turn into a single
 * character only once parsed as HTML.
 */
package com.cyridor.app.components.fontawesome;

public class FontAwesome {
    public static String ICON_CHECK = "&#xf00c;";
    public static String ICON_ERASER = "&#xf12d;";
    public static String ICON_MARKER = "&#xf041;";
    public static String ICON_PENCIL = "&#xf040;";
    public static String ICON_STAR_EMPTY = "&#xf006;";
    public static String ICON_STAR_FULL = "&#xf005;";
    public static String ICON_PHONE = "&#xf095;";
    public static String ICON_SEARCH = "&#xf002;";
}
