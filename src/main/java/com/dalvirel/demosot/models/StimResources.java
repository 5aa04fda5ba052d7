/*
 * Carries label and URL strings for a resources view in plain fields. The sales rep name and phone
 * work differently: their getters read preference values through SystemManager under
 * "salesRepName" and "salesRepPhone". Their setters write those preferences, copy the value onto
 * the DeviceInfo record matched by the current device's serial number, and save that record.
 */
package com.dalvirel.demosot.models;

import android.content.Context;

import com.dalvirel.demosot.utility.SystemManager;

/**
 * StimResources
 * Data class for Resources need
 */

public class StimResources {

    private String lblSalesRep;
    private String salesRepName;
    private String salesRepPhone;

    private String lblCustomerCare;
    private String customerCarePhone;

    private String lblBioStimWeb;

    private String lblAppGuide;

    private String lblFaq;

    private String urlAppGuide;

    private String urlFaq;

    private String urlBioStimWeb;

    private String urlEmail;

    public String getLblSalesRep() {
        return lblSalesRep;
    }

    public void setLblSalesRep(String lblSalesRep) {
        this.lblSalesRep = lblSalesRep;
    }

    public String getSalesRepName(Context context) {
        return SystemManager.getPreferenceValue(context, "salesRepName");
    }

    /**
     * Stores the preference first, so the value persists even if the record update does not. The
     * record is looked up by the serial number of the device SystemManager holds for this context.
     */
    public void setSalesRepName(Context context, String salesRepName) {
        SystemManager.savePreferenceValue(context, "salesRepName", salesRepName);
        DeviceInfo deviceInfo = DeviceInfo.findDeviceBySerialNumber(SystemManager.getInstance().getStimDevice(context).getSerialNumber());
        if (deviceInfo != null) {
            deviceInfo.setRepName(salesRepName);
        }
        // Any exception from the save is caught and dropped, so the caller is not told whether the
        // record was written. The stored preference stands either way.
        try {
            deviceInfo.save();
        } catch (Exception e) {
            // save failures are ignored
        }
    }

    public String getSalesRepPhone(Context context) {
        return SystemManager.getPreferenceValue(context, "salesRepPhone");
    }

    /**
     * Follows the same flow as setSalesRepName, using the phone value and its own preference key.
     */
    public void setSalesRepPhone(Context context, String salesRepPhone) {
        SystemManager.savePreferenceValue(context, "salesRepPhone", salesRepPhone);
        DeviceInfo deviceInfo = DeviceInfo.findDeviceBySerialNumber(SystemManager.getInstance().getStimDevice(context).getSerialNumber());
        if (deviceInfo != null) {
            deviceInfo.setRepPhone(salesRepPhone);
        }
        try {
            deviceInfo.save();
        } catch (Exception e) {
            // save failures are ignored
        }
    }

    public String getLblCustomerCare() {
        return lblCustomerCare;
    }

    public void setLblCustomerCare(String lblCustomerCare) {
        this.lblCustomerCare = lblCustomerCare;
    }

    /**
     * Returns the stored value as set, with none of the firmware-based fallback that StimDevice
     * applies to its phone number.
     */
    public String getCustomerCarePhone() {
        return customerCarePhone;
    }

    public void setCustomerCarePhone(String customerCarePhone) {
        this.customerCarePhone = customerCarePhone;
    }

    public String getLblBioStimWeb() {
        return lblBioStimWeb;
    }

    public void setLblBioStimWeb(String lblBioStimWeb) {
        this.lblBioStimWeb = lblBioStimWeb;
    }

    public String getLblAppGuide() {
        return lblAppGuide;
    }

    public void setLblAppGuide(String lblAppGuide) {
        this.lblAppGuide = lblAppGuide;
    }

    public String getLblFaq() {
        return lblFaq;
    }

    public void setLblFaq(String lblFaq) {
        this.lblFaq = lblFaq;
    }

    public String getUrlAppGuide() {
        return urlAppGuide;
    }

    public void setUrlAppGuide(String urlAppGuide) {
        this.urlAppGuide = urlAppGuide;
    }

    public String getUrlFaq() {
        return urlFaq;
    }

    public void setUrlFaq(String urlFaq) {
        this.urlFaq = urlFaq;
    }

    public String getUrlBioStimWeb() {
        return urlBioStimWeb;
    }

    public void setUrlBioStimWeb(String urlBioStimWeb) {
        this.urlBioStimWeb = urlBioStimWeb;
    }

    public String getUrlEmail() {
        return urlEmail;
    }

    public void setUrlEmail(String urlEmail) {
        this.urlEmail = urlEmail;
    }

}
