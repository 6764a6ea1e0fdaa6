/*
 * Holds a process-wide list of visited tab names and the Flurry event name constants. TabFragment
 * appends to USER_FLOW on each tab change.
 */
package com.elbevo.android.analytics;

import java.util.ArrayList;
import java.util.List;

public class Flurry {
    public final static List<String> USER_FLOW = new ArrayList<String>();

    /**
     * "USER_FLOW" below is an event name, separate from the list field above.
     */
    public static final class EVENT {
        public final static String USER_FLOW = "USER_FLOW";
        public final static String EDIT_PROFILE = "EditProfile";
        public final static String JOB_APPLY = "JobApply";
        public final static String OPEN_A_JOB = "OpenJob";
        public final static String POST_JOB = "PostJob";
        public final static String POST_AS_INDIVIDUAL = "PostAsIndividual";
        public final static String POST_AS_COMPANY = "PostAsCompany";
        public static final String JOB_POSTER_VIEW_APPLICANT_PROFILE = "JobPosterViewsApplicantProfile";
    }
}
