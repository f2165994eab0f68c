/*
 * Holds the user's name fields as the setters fill them; only the username can be read back, and
 * only it is marked with @ScioApi along with the class.
 */
package com.jalvotec.android.sdk.model;

import com.jalvotec.android.ScioApi;

/**
 * The signed-in SCiO user, as returned by the cloud.
 */
@ScioApi
public class ScioUser {
    private String username;
    private String firstName;
    private String lastName;

    @ScioApi
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
