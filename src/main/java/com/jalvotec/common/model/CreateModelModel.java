package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

/**
 * Answer to a model training request: the id of the asynchronous training job.
 */
public class CreateModelModel extends BaseModel {
    /**
     * Stays null when the answer carries no job id.
     */
    private String jobId;

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }
}
