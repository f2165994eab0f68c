/*
 * Describes a collection of records: an id fixed at construction plus name, description, owner,
 * public flag, creation and last-record dates and a record count. The getters are marked @ScioApi
 * but most setters are not, and the public flag is set through an isPublic overload rather than a
 * set-prefixed method.
 */
package com.jalvotec.android.sdk.model;

import com.jalvotec.android.ScioApi;

import java.util.Date;

public class ScioCollection {
    private Date createdAt;
    private String description;
    private boolean isPublic;
    private Date lastRecordAt;
    private String name;
    private int recordCount;
    private String id;

    private String ownerEmail;
    private String ownerName;

    /**
     * The id cannot change afterwards; every other field stays null, false or 0 until its setter
     * is called.
     */
    @ScioApi
    public ScioCollection(String id) {
        this.id = id;
    }


    /**
     * Returns the date stored by setCreatedAt.
     */
    @ScioApi
    public Date getCreateAt() {
        return createdAt;
    }

    @ScioApi
    public String getOwnerEmail() {
        return ownerEmail;
    }

    @ScioApi
    public String getOwnerName() {
        return ownerName;
    }

    @ScioApi
    public String getDescription() {
        return description;
    }

    @ScioApi
    public String getName() {
        return name;
    }

    @ScioApi
    public String getId() {
        return id;
    }

    @ScioApi
    public boolean isPublic() {
        return isPublic;
    }

    @ScioApi
    public Date getLastRecordAt() {
        return lastRecordAt;
    }

    @ScioApi
    public int getRecordCount() {
        return recordCount;
    }

    public void setOwnerEmail(String ownerEmail) {
        this.ownerEmail = ownerEmail;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    /**
     * The Date is kept as passed, so later changes to it by the caller show through getCreateAt.
     */
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @ScioApi
    public void isPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public void setLastRecordAt(Date lastRecordAt) {
        this.lastRecordAt = lastRecordAt;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }
}
