/*
 * Adds one support phone number string to what CommandIssued carries.
 */
package com.dalvirel.demosot.models;

/**
 * Holds support phone number info
 */

public class SupportPhoneData extends CommandIssued {
	private String supportPhoneNumber;

	public String getSupportPhoneNumber() {
		return supportPhoneNumber;
	}

	public void setSupportPhoneNumber(String supportPhoneNumber) {
		this.supportPhoneNumber = supportPhoneNumber;
	}
}
