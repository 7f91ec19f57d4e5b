/*
 * Groups image profiles under one named collection; the id, name and description come from the
 * collection's own row, and profilesList holds the ImageProfile objects that belong to it.
 */
package com.weldero.adaptivemedia.tranformation;

import java.util.List;

/**
 * One row of amd_profile_collections with the image profiles that belong to it.
 */
public class ProfileCollection {

    private int id;
    private String name;
    private String description;
    /**
     * Held as given, not copied, and null until set, so callers iterating it must allow for null.
     */
    private List<ImageProfile> profilesList;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<ImageProfile> getProfilesList() {
        return profilesList;
    }

    public void setProfilesList(List<ImageProfile> profilesList) {
        this.profilesList = profilesList;
    }
}
