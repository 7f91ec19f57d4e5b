/*
 * Holds one attempt record for a user: the attempt and user keys, a count of attempts, and the
 * status and time of the last access, each held by a plain getter and setter.
 */
package com.weldero.adaptivemedia.admin.entity.common;

import java.util.Date;

/**
 * Pojo Class to maintain the user attempts.
 */
public class UserAttempts {

	private Integer attemptId;

	private Integer userId;

	/**
	 * The count stays at -1 until setAttempts is called, so it is never null on a new object
	 * unless null is set.
	 */
	private Integer attempts = -1;

	private String lastAccessedStatus;

	private Date lastAccessed;
	
	
	/**
	 * The value is unboxed to int, so this throws NullPointerException while attemptId is still
	 * null, unlike getUserId, which returns the Integer.
	 */
	public int getAttemptId() {
		return attemptId;
	}

	public void setAttemptId(Integer attemptId) {
		this.attemptId = attemptId;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getLastAccessedStatus() {
		return lastAccessedStatus;
	}

	public void setLastAccessedStatus(String lastAccessedStatus) {
		this.lastAccessedStatus = lastAccessedStatus;
	}

	public void setAttempts(Integer attempts) {
		this.attempts = attempts;
	}
	
	public Integer getAttempts() {
		return attempts;
	}

	public Date getLastAccessed() {
		return lastAccessed;
	}

	public void setLastAccessed(Date lastAccessed) {
		this.lastAccessed = lastAccessed;
	}
}
