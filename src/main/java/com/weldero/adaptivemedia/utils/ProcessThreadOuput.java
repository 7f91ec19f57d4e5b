/*
 * Carries the result of one command run: a success flag and the combined output text, both left
 * null until set.
 */
package com.weldero.adaptivemedia.utils;

public class ProcessThreadOuput
{
	private Boolean status;
	private String standardOutContents;
	
	public Boolean getStatus()
	{
		return status;
	}
	public void setStatus(Boolean status)
	{
		this.status = status;
	}
	
	public String getStandardOutContents()
	{
		return standardOutContents;
	}
	public void setStandardOutContents(String standardOutContents)
	{
		this.standardOutContents = standardOutContents;
	}
	
	
}
