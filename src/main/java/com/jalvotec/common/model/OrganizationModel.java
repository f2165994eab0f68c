/*
 * Holds an organization's id, display name, internal name, admin email, logo and site URL. It
 * renders itself as a JSON string for an object typed Organization and classifies itself as B2B
 * from its id alone.
 */
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationModel extends BaseModel {
    private String adminEmail;
    private String organization;
    private String internalName;
    private String logo;
    private String siteUrl;
    private String id;

    public OrganizationModel() {
    }

    public String getAdminEmail() {
        return adminEmail;
    }

    public void setAdminEmail(String adminEmail) {
        this.adminEmail = adminEmail;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isB2BOrganiztion() {
        // A null id also counts as B2B, since the constant's equals returns false for null.
        return !"general_org".equals(id); // every organization except general_org counts as B2B
    }

    /**
     * Writes the organization field under "name" and logo under "logo_image_url"; siteUrl is not
     * written, null fields leave their keys out, and a JSONException is swallowed so the partly
     * built object is still returned as compact JSON text.
     */
    public String getAsJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_type", "Organization");
            jsonObject.put("admin_email", adminEmail);
            jsonObject.put("id", id);
            jsonObject.put("internal_name", internalName);
            jsonObject.put("logo_image_url", logo);
            jsonObject.put("name", organization);
        } catch (JSONException e) {
        }

        return jsonObject.toString();
    }
}
