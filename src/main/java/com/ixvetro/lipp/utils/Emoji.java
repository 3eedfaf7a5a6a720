/*
 * Groups the app's emoji strings as public static final constants, so callers use one shared named
 * definition instead of repeating literals.
 */
package com.ixvetro.lipp.utils;

/**
 * Simple util class with all the emojis used
 */
public class Emoji {

    public static final String MILITARYMEDAL_1F396 = "";
    public static final String PENSIVE_1F614 = "";
    public static final String SCREAMING_1F631 = "";
    public static final String SPORTSMEDAL_1F3C5 = "";
    public static final String THINKING_1F914 = "";
    public static final String TRIUMPH_1F624 = "";
    public static final String TROPHY_1F3C6 = "";
    public static final String UNAMUSED_1F612 = "";

}
