/*
 * Holds the details of one connected stim device, and its getters fill in defaults. A null
 * firmware version reads as "1.1". Under firmware "1.0", the min and max prescribed times come
 * from fixed per-model values instead of what was set, and the customer care phone falls back to
 * SystemManager's constant. Model "5404" forces the device name to RC_STIM_NAME whenever the name
 * is read.
 */
package com.dalvirel.demosot.models;

import com.dalvirel.demosot.utility.SystemManager;

import java.util.Date;

/**
 * Model to hold the device information
 */

public class StimDevice {
	public final static String RC_STIM_NAME = "RC-Stim";
	private String deviceName;
	private String address;
	private String modelNumber;
	private String serialNumber;
	private String customerCarePhoneNumber;
	private String firmwareVersion;
	private int maxPrescribedTime;
	private int minPrescribedTime;
	private int prescribedTime;
	private int deviceImage;
	private Date firstTreatmentDate;
	private Date lastTreatmentDate;
	private boolean isDisconnectedManually;

	/**
	 * Per-model limits are used only when the firmware version is "1.0". The cervical pair is
	 * equal, and the RC-Stim value serves as both bounds.
	 */
	private final int CERVICAL_MIN_PRESCRIBED_TIME = 240;
	private final int CERVICAL_MAX_PRESCRIBED_TIME = 240;
	private final int SPINAL_MIN_PRESCRIBED_TIME = 120;
	private final int SPINAL_MAX_PRESCRIBED_TIME = 480;
	private final int RC_STIM_MIN_MAX_PRESCRIBED_TIME = 90;
    private final String VERSION_1_0 = "1.0";
	private final String VERSION_1_1 = "1.1";


    /**
     * For model "5404" this overwrites the stored field, so a name passed to setDeviceName is lost
     * on the next read.
     */
    public String getDeviceName() {
        if (modelNumber != null && modelNumber.equals("5404"))
            deviceName = RC_STIM_NAME;
        return deviceName;

	}

    public void setDeviceName(String deviceName){
        this.deviceName = deviceName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	/**
	 * The stored number is used only for firmware other than "1.0" and only when non-null. For
	 * example, firmware "1.1" with no stored number returns the SystemManager constant.
	 */
	public String getCustomerCarePhoneNumber() {
		if (!getFirmwareVersion().equals(VERSION_1_0)) {
            if(customerCarePhoneNumber != null) {
                return customerCarePhoneNumber;
            }
        }
        return SystemManager.CUSTOMER_CARE_PHONE;
	}

	public void setCustomerCarePhoneNumber(String customerCarePhoneNumber) {
		this.customerCarePhoneNumber = customerCarePhoneNumber;
	}

	/**
	 * Writes "1.1" into the field on first read, so callers never get null and a device with no
	 * reported version is not treated as "1.0".
	 */
	public String getFirmwareVersion() {
		if (firmwareVersion == null) {
			firmwareVersion = VERSION_1_1;
		}
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public int getDeviceImage() {
		return deviceImage;
	}

	public void setDeviceImage(int deviceImage) {
		this.deviceImage = deviceImage;
	}

	/**
	 * For firmware "1.0", the model's fixed value replaces the stored field. For example, "5212"
	 * gives 120. An unlisted model keeps the stored value. modelNumber must be non-null here,
	 * because a switch on a null String throws NullPointerException.
	 */
	public int getMinPrescribedTime() {
		if (getFirmwareVersion().equals(VERSION_1_0)) {
			switch (modelNumber) {
				case "5212":
					minPrescribedTime = SPINAL_MIN_PRESCRIBED_TIME;
					break;
				case "5505":
					minPrescribedTime = CERVICAL_MIN_PRESCRIBED_TIME;
					break;
				case "5404":
					minPrescribedTime = RC_STIM_MIN_MAX_PRESCRIBED_TIME;
					break;
                case "4301":
                    minPrescribedTime = 20;
                    break;
			}
		}
		return minPrescribedTime;
	}

	public void setMinPrescribedTime(int minPrescribedTime) {
		this.minPrescribedTime = minPrescribedTime;
	}

	/**
	 * Follows the same rules as getMinPrescribedTime with the maximum values. For example, "5212"
	 * gives 480, and "5505" gives 240, the same as its minimum.
	 */
	public int getMaxPrescribedTime() {
		if (getFirmwareVersion().equals(VERSION_1_0)) {
			switch (modelNumber) {
				case "5212":
					maxPrescribedTime = SPINAL_MAX_PRESCRIBED_TIME;
					break;
				case "5505":
					maxPrescribedTime = CERVICAL_MAX_PRESCRIBED_TIME;
					break;
				case "5404":
					maxPrescribedTime = RC_STIM_MIN_MAX_PRESCRIBED_TIME;
					break;
                case "4301":
                    maxPrescribedTime = 20;
                    break;
			}
		}
		return maxPrescribedTime;
	}

	public void setMaxPrescribedTime(int maxPrescribedTime) {
		this.maxPrescribedTime = maxPrescribedTime;
	}

	public int getPrescribedTime() {
		return prescribedTime;
	}

	public void setPrescribedTime(int prescribedTime) {
		this.prescribedTime = prescribedTime;
	}

	public Date getFirstTreatmentDate() {
		return firstTreatmentDate;
	}

	public void setFirstTreatmentDate(Date firstTreatmentDate) {
		this.firstTreatmentDate = firstTreatmentDate;
	}

	public Date getLastTreatmentDate() {
		return lastTreatmentDate;
	}

	public void setLastTreatmentDate(Date lastTreatmentDate) {
		this.lastTreatmentDate = lastTreatmentDate;
	}

	public boolean isDisconnectedManually() {
		return isDisconnectedManually;
	}

	public void setDisconnectedManually(boolean disconnectedManually) {
		isDisconnectedManually = disconnectedManually;
	}
}
