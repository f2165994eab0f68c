package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

/**
 * State of an asynchronous server job; the server's status text is the constant's name.
 */
public class JobStatusModel extends BaseModel {

    /**
     * The server's status text is matched by these names, so renaming a constant breaks that
     * match.
     */
    public enum Status {
        PENDING,
        RUNNING,
        SUCCESS,
        FAILED
    }

    private Status status;

    public void setStatus(Status status) {
        this.status = status;
    }
}
