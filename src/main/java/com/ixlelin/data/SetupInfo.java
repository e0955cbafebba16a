/*
 * Per-record reading settings (font size, column and row spacing), plus static non-final defaults
 * for text size, day or night mode and colours. It also holds the string names of the
 * first-launch, text size and mode settings.
 */
package com.ixlelin.data;

public class SetupInfo {
    public int id;
    public int fontsize;
    public int columnspace;
    public int rowspace;
    
    public static int READ_TEXT_SIZE = 32;
    public static int DAY_MODE_OR_NIGHT = 0;
    /**
     * Each colour is a packed ARGB int with full alpha, 0xFF in the top byte.
     */
    public static int COLOR_NIGHT_BG = 0xFF0E1817;
    public static int COLOR_NIGHT_TEXTCOLOR = 0xFF4C5655;
    public static int COLOR_DAY_BG = 0xFFF9F5EE;
    public static int COLOR_DAY_TEXTCOLOR = 0xFF000000;
    public static int COLOR_DEFAULT_BG = 0xFFDCC39A;
    public static int COLOR_DEFAULT_TEXTCOLOR = 0xFF000000;
    
    public static String FIRST_LAUNCH = "isFirstLaunch";
    public static String READ_TEXT_SIZE_STR = "readTextSize";
    public static String DAY_MODE_OR_NIGHT_STR = "dayModeOrNight";
}
