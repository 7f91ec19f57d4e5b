/*
 * Holds one image profile as plain properties; ProfileCollection gathers these in its list. The
 * options stay a single string, and this class neither splits nor validates them.
 */
package com.weldero.adaptivemedia.tranformation;

/**
 * One row of amd_image_profiles: named image options of a tenant.
 */
public class ImageProfile {

    /**
     * A primitive int, so a profile not yet stored reads as id 0.
     */
    private int profileId;
    private String profileName;
    private String profileDescription;
    private String imageOptions;

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getProfileDescription() {
        return profileDescription;
    }

    public void setProfileDescription(String profileDescription) {
        this.profileDescription = profileDescription;
    }

    public String getImageOptions() {
        return imageOptions;
    }

    public void setImageOptions(String imageOptions) {
        this.imageOptions = imageOptions;
    }
}
