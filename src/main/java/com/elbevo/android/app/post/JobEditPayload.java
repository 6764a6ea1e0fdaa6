/*
 * Wraps one MojobData record, given at construction and returned by getMojobData.
 */
package com.elbevo.android.app.post;

import com.elbevo.android.app.home.MojobData;

public class JobEditPayload {

    MojobData mojobData;

    public JobEditPayload(MojobData mojobData) {

        this.mojobData = mojobData;
    }

    public MojobData getMojobData() {
        return mojobData;
    }
}
