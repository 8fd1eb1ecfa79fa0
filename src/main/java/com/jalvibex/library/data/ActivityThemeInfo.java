/*
 * Two plain public flags describing an activity window's theme, set and read directly.
 */
package com.jalvibex.library.data;

public class ActivityThemeInfo {
    public boolean IsWindowTranslucent;
    public boolean IsWindowFloating;
}
