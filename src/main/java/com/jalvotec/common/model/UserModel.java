/*
 * A holder the parser fills through its setters, one field per value the server sends about the
 * user. Booleans stay false and object fields stay null until set, so a key that never arrives
 * reads as false or null. Only some fields have getters.
 */
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.List;
import java.util.Map;

/**
 * The signed-in user as the server describes it, with the organization and the locations
 * (grouped by plant) the user may tag scans with.
 */
public class UserModel extends BaseModel {

    /**
     * The only user type this model can hold.
     */
    public enum UserType {
        BASIC
    }

    private String firstName;
    private String lastName;
    /**
     * Read through isHasNeedToChangePassword, a name that follows the field rather than the usual
     * is-prefix.
     */
    private boolean hasNeedToChangePassword;
    private String id;
    /**
     * Kept as the server's text; no date parsing happens in this class.
     */
    private String passwordExpiration;
    private boolean hasKickstarter;
    private String status;
    private String email;
    private boolean internalUser;
    private UserType type;
    private boolean developerTerms;
    /**
     * The organization is held three ways, name, internal name and full model, each set on its
     * own; nothing here keeps them in step.
     */
    private String organization;
    private String organizationInternalName;
    private OrganizationModel organizationModel;
    /**
     * Keys group the lists of locations, by plant per the class comment. The map reference is
     * stored as given, so later changes the caller makes to it show through.
     */
    private Map<String, List<LocationModel>> locations;
    private String gender;
    private String birthday;
    /**
     * Height and weight are plain text with their units in separate fields; no conversion or
     * numeric check happens here.
     */
    private String height;
    private String heightUnit;
    private String weight;
    private String weightUnit;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public boolean isHasNeedToChangePassword() {
        return hasNeedToChangePassword;
    }

    public void setHasNeedToChangePassword(boolean hasNeedToChangePassword) {
        this.hasNeedToChangePassword = hasNeedToChangePassword;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPasswordExpiration(String passwordExpiration) {
        this.passwordExpiration = passwordExpiration;
    }

    public boolean isHasKickstarter() {
        return hasKickstarter;
    }

    public void setHasKickstarter(boolean hasKickstarter) {
        this.hasKickstarter = hasKickstarter;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isInternalUser() {
        return internalUser;
    }

    public void setInternalUser(boolean internalUser) {
        this.internalUser = internalUser;
    }

    public void setType(UserType type) {
        this.type = type;
    }

    public void setDeveloperTerms(boolean developerTerms) {
        this.developerTerms = developerTerms;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getOrganizationInternalName() {
        return organizationInternalName;
    }

    public void setOrganizationInternalName(String organizationInternalName) {
        this.organizationInternalName = organizationInternalName;
    }

    public void setOrganizationModel(OrganizationModel organizationModel) {
        this.organizationModel = organizationModel;
    }

    public void setLocations(Map<String, List<LocationModel>> locations) {
        this.locations = locations;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * "year month day" with a zero-based month, as the parser builds it.
     */
    public void setBirthday(String birthday) {
        // For example, 15 March 1990 is stored as "1990 2 15", because March counts as month 2
        // when January is 0.
        this.birthday = birthday;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setHeightUnit(String heightUnit) {
        this.heightUnit = heightUnit;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public void setWeightUnit(String weightUnit) {
        this.weightUnit = weightUnit;
    }
}
