/*
 * Holds one tenant user as four plain string properties. UserStorageManager reads the columns into
 * it in the order user name, first, last, status, and writes them back with the tenant id passed
 * separately, because the entity itself carries no tenant.
 */
package com.weldero.adaptivemedia.admin.entity;

/**
 * A user of a tenant, one row of amd_users.
 */
public class AdaptiveMediaUser {

    private String userName;
    private String firstName;
    private String lastName;
    /**
     * Plain text as stored; the setter neither checks nor limits the value.
     */
    private String userStatus;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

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

    public String getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }
}
