/*
 * Collects Parse class-name strings as constants; several differ from their constant names, e.g.
 * JOB is "Jobs" and CHAT is "Chats".
 */
package com.elbevo.android.parse;

public final class ParseClasses
{
    /**
     * The private constructor means no instances can be made.
     */
    private ParseClasses() { }

    public static final String CATEGORY = "Category";
    public static final String JOB = "Jobs";
    public static final String FAQ = "FAQ";
    public static final String CHAT = "Chats";
    public static final String MESSAGE = "Messages";
    public static final String RATING = "Rating";
    public static final String REPORT = "Report";
    public static final String STARTPAGE = "StartPage";
    public static final String APPSFLYER = "AppsFlyer";
}
