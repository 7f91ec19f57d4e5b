/*
 * Carries a global group's numeric id, name and description; settings refer to a group through the
 * same int id held in GlobalSetting.groupId.
 */
package com.weldero.adaptivemedia.common;

/**
 * One row of amd_global_groups.
 */
public class GlobalGroup {

    /**
     * A primitive int, so an unset id reads as 0 rather than null.
     */
    private int groupId;
    private String groupName;
    private String groupDescription;

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupDescription(String groupDescription) {
        this.groupDescription = groupDescription;
    }
}
