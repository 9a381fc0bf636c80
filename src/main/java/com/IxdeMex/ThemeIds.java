/*
 * Holds a fixed array of three integer theme identifiers.
 */
package com.IxdeMex;

public final class ThemeIds {
    public static final int[] themeIds = {2130903666, 2130903667, 2130903668};
}
