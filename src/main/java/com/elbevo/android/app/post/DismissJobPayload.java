/*
 * Carries one job id, given at construction and read back through getJobId.
 */
package com.elbevo.android.app.post;

public class DismissJobPayload {

    String jobId;

    public DismissJobPayload(String jobId) {

        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }
}
