/*
 * Stores one paired device per row through Sugar ORM and links it by row id to ComplianceDetail
 * and ErrorLog rows whose device_info column holds that id. Static helpers first find a device by
 * serial number and then query the child tables. Instance helpers query with this record's own id,
 * so they need a saved record, because getId is unboxed through Long.toString. The list sorted by
 * day index in getComplianceDetailsOrderByDayIndex feeds getLastRecord and
 * getLastRecordSessionCount. The first-usage date is kept as MM/dd/yyyy text and becomes a Date
 * only in its getter.
 */
package com.dalvirel.demosot.models;

import android.content.Context;
import android.util.Log;

import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.dalvirel.demosot.utility.SystemManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DeviceInfo extends SugarRecord{

    // DB Table
    private Date expireDate;

    /**
     * Kept as text rather than a Date: setFirstUsageDate(String) stores any string unchecked, and
     * getFirstUsageDate falls back to today when the text does not parse.
     */
    private String firstUsageDate; //MM/dd/yyyy

    private String modelNumber;

    private String deviceName;

    private float overallCompliance;

    private String serialNumber;

    private Date creationDate;

    private int totalCalendarUsage;

    private int totalTreatmentDays;

    private int timeOffset;

    private boolean isDemo;

    private String phoneModel;

    private String phoneOS;

    private String mobileVendorOS;

    private String mobileDeviceType;

    private String appSoftwareVersion;

    private String deviceToken;

    private String deviceTokenFCM;

    private String repName;

    private String repPhone;

    private boolean sendPushNotification;

    private String countryCode;

    /**
     * Filled only by the eleven-argument constructor or by setDailyCompliances;
     * getDailyCompliances ignores it and reads the table instead.
     */
    public List<ComplianceDetail> dailyCompliances;

    /**
     * Set the same way as dailyCompliances, and likewise ignored by getAstroErrorLogs, which reads
     * the table.
     */
    public List<ErrorLog> astroErrorLogs;

    //end

    public DeviceInfo()
    {

    }

    /**
     * Takes timeOffset as a short and the counts and demo flag as boxed values, which are unboxed
     * on assignment, so a null Integer or Boolean throws NullPointerException. Only this
     * constructor starts the two child lists empty; the no-argument and longer constructors leave
     * them null.
     */
    public DeviceInfo(Date expireDate, String firstUsageDate, String modelNumber, String deviceName, float overallCompliance, String serialNumber , short timeOffset, Date creationDate, Integer totalCalendarUsage, Integer totalTreatmentDays, Boolean isDemo) {
        this.expireDate = expireDate;
        this.firstUsageDate = firstUsageDate;
        this.modelNumber = modelNumber;
        this.deviceName = deviceName;
        this.overallCompliance = overallCompliance;
        this.serialNumber = serialNumber;
        this.timeOffset = timeOffset;
        this.creationDate  = creationDate;
        this.totalCalendarUsage = totalCalendarUsage;
        this.totalTreatmentDays =  totalTreatmentDays;
        this.isDemo = isDemo;
        dailyCompliances = new ArrayList<>();
        astroErrorLogs = new ArrayList<>();
    }

    /**
     * Leaves countryCode and mobileVendorOS unset and stores deviceType in mobileDeviceType.
     */
    public DeviceInfo(Date expireDate, String firstUsageDate, String modelNumber, String deviceName, float overallCompliance, String serialNumber, int timeOffset, Date creationDate, int totalCalendarUsage, int totalTreatmentDays, boolean isDemo, String deviceToken, String deviceTokenFCM, String repName, String repPhone, boolean sendPushNotification, String phoneModel, String phoneOS, String deviceType, String appSoftwareVersion) {
        this.expireDate = expireDate;
        this.firstUsageDate = firstUsageDate;
        this.modelNumber = modelNumber;
        this.deviceName = deviceName;
        this.overallCompliance = overallCompliance;
        this.serialNumber = serialNumber;
        this.timeOffset = timeOffset;
        this.creationDate = creationDate;
        this.totalCalendarUsage = totalCalendarUsage;
        this.totalTreatmentDays = totalTreatmentDays;
        this.isDemo = isDemo;
        this.deviceToken = deviceToken;
        this.deviceTokenFCM = deviceTokenFCM;
        this.repName = repName;
        this.repPhone = repPhone;
        this.sendPushNotification = sendPushNotification;
        this.phoneModel = phoneModel;
        this.phoneOS = phoneOS;
        this.mobileDeviceType = deviceType;
        this.appSoftwareVersion = appSoftwareVersion;
    }

    /**
     * Same as the twenty-argument form plus countryCode; mobileVendorOS is still left unset.
     */
    public DeviceInfo(Date expireDate, String firstUsageDate, String modelNumber, String deviceName, float overallCompliance, String serialNumber, int timeOffset, Date creationDate, int totalCalendarUsage, int totalTreatmentDays, boolean isDemo, String deviceToken, String deviceTokenFCM, String repName, String repPhone, boolean sendPushNotification, String phoneModel, String phoneOS, String deviceType, String appSoftwareVersion, String countryCode) {
        this.expireDate = expireDate;
        this.firstUsageDate = firstUsageDate;
        this.modelNumber = modelNumber;
        this.deviceName = deviceName;
        this.overallCompliance = overallCompliance;
        this.serialNumber = serialNumber;
        this.timeOffset = timeOffset;
        this.creationDate = creationDate;
        this.totalCalendarUsage = totalCalendarUsage;
        this.totalTreatmentDays = totalTreatmentDays;
        this.isDemo = isDemo;
        this.deviceToken = deviceToken;
        this.deviceTokenFCM = deviceTokenFCM;
        this.repName = repName;
        this.repPhone = repPhone;
        this.sendPushNotification = sendPushNotification;
        this.phoneModel = phoneModel;
        this.phoneOS = phoneOS;
        this.mobileDeviceType = deviceType;
        this.appSoftwareVersion = appSoftwareVersion;
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Returns the value just stored, so a caller can assign and use it in one expression.
     */
    public String setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return countryCode;
    }


    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    /**
     * Parses the stored text with a new formatter on each call. Any failure, a null or malformed
     * string included, prints the stack trace and returns today. To get today, the current time is
     * formatted and parsed back, which drops the time of day and gives midnight in the default
     * time zone. If that reparse fails too, the raw current time is returned, so the getter does
     * not return null.
     */
    public Date getFirstUsageDate() {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        try {

            return format.parse(firstUsageDate);

        }catch (Exception e)
        {
            try {
                e.printStackTrace();
                return format.parse(format.format(Calendar.getInstance().getTime()));
            }catch (ParseException e1)
            {
                return Calendar.getInstance().getTime();
            }

        }
    }

    /**
     * Keeps only month, day and year; the time of day in the given Date is lost, so reading it
     * back gives midnight.
     */
    public void setFirstUsageDate(Date firstUsageDate) {

        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        this.firstUsageDate = format.format(firstUsageDate);
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public float getOverallCompliance() {
        return overallCompliance;
    }

    public void setOverallCompliance(float overallCompliance) {
        this.overallCompliance = overallCompliance;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Integer getTotalCalendarUsage() {
        return totalCalendarUsage;
    }

    /**
     * Unboxes its argument, so null throws; an int argument goes to the int overload further down
     * instead.
     */
    public void setTotalCalendarUsage(Integer totalCalendarUsage) {
        this.totalCalendarUsage = totalCalendarUsage;
    }

    public int getTotalTreatmentDays() {
        return totalTreatmentDays;
    }

    public void setTotalTreatmentDays(int totalTreatmentDays) {
        this.totalTreatmentDays = totalTreatmentDays;
    }

    public boolean isDemo() {
        return isDemo;
    }

    public void setDemo(boolean demo) {
        isDemo = demo;
    }

    /**
     * Returns null when the table is empty, when no row matches, or when the lookup throws, in
     * which case the exception is only logged. The count check skips the query entirely on an
     * empty table.
     */
    public static DeviceInfo findDeviceBySerialNumber(String serialNumber)
    {
        DeviceInfo deviceInfoFound = null;
        try{
            long count = DeviceInfo.count(DeviceInfo.class);
            if(count > 0)
            {
                // Sugar maps the serialNumber field to the serial_number column.
                List<DeviceInfo> deviceInfoList = Select.from(DeviceInfo.class).where(Condition.prop("serial_number").eq(serialNumber)).list();

                // If several rows share the serial number, the loop keeps the last one in the
                // order the query returned; equals compares exactly, case included.
                for (DeviceInfo deviceInfo : deviceInfoList) {
                    if(deviceInfo.serialNumber.equals(serialNumber))
                    {
                        deviceInfoFound = deviceInfo;
                    }
                }

            }

        }catch (Exception er)
        {
            Log.e("Device Info find: ", er.getMessage());
        }
        return deviceInfoFound;
    }

    /**
     * Loads every stored row.
     */
    public static ArrayList findAllSavedDevice(Context context)
    {
        // Copies the query result into a new list, so callers can add or remove entries without
        // touching the list Sugar returned.
        return new ArrayList<>(DeviceInfo.listAll(DeviceInfo.class));
    }


    public void setDailyCompliances(List<ComplianceDetail> dailyCompliances) {
        this.dailyCompliances = dailyCompliances;
    }

    /**
     * Returns null when no device has this serial number; otherwise the rows whose device_info
     * column equals that device's id.
     */
    public static List<ComplianceDetail> getComplianceDetails(String serialNumber)
    {
        List<ComplianceDetail> complianceList = null;
        DeviceInfo deviceInfoFound = DeviceInfo.findDeviceBySerialNumber(serialNumber);
        if(deviceInfoFound != null)
        {
            complianceList = ComplianceDetail.find(ComplianceDetail.class, "device_info = ? ", Long.toString(deviceInfoFound.getId()));
        }
        return complianceList;
    }

    /**
     * Reads the table on each call, so a list passed to setDailyCompliances is not what this
     * returns.
     */
    public List<ComplianceDetail> getDailyCompliances() {

        return ComplianceDetail.find(ComplianceDetail.class, "device_info = ? ", Long.toString(this.getId()));
    }

    /**
     * Same pattern for error rows: the astroErrorLogs field is not consulted.
     */
    public List<ErrorLog> getAstroErrorLogs()
    {
        return ErrorLog.find(ErrorLog.class, "device_info = ? ", Long.toString(this.getId()));
    }

    /**
     * Returns null when the serial number matches no device.
     */
    public static List<ErrorLog> getErrorLogs(String serialNumber)
    {
        List<ErrorLog> errorLogs = null;
        DeviceInfo deviceInfoFound = DeviceInfo.findDeviceBySerialNumber(serialNumber);
        if(deviceInfoFound != null)
        {
            errorLogs = ErrorLog.find(ErrorLog.class, "device_info = ? ", Long.toString(deviceInfoFound.getId()));
        }
        return errorLogs;
    }

    public void setAstroErrorLogs(List<ErrorLog> astroErrorLogs) {
        this.astroErrorLogs = astroErrorLogs;
    }

    /**
     * Returns null both for an unknown serial number and for a device with no rows, never an empty
     * list. The rows belong to the device found by serialNumber, yet this record must still be
     * saved, since its id is unboxed before the lookup.
     */
    public List<ComplianceDetail> getComplianceDetailsOrderByDayIndex(String serialNumber)
    {
        final String deviceInfoID = Long.toString(this.getId());
        List<ComplianceDetail> complianceList = DeviceInfo.getComplianceDetails(serialNumber);

        if(complianceList != null && complianceList.size() > 0)
        {
            // Sorts in place by ascending dayIndex: day indexes 3, 1, 2 become 1, 2, 3.
            // Collections.sort is stable, so rows with equal dayIndex keep their query order.
            Collections.sort(complianceList, new Comparator<ComplianceDetail>(){
                public int compare(ComplianceDetail first, ComplianceDetail second) {
                    // ## Ascending order
                    return Integer.valueOf(first.getDayIndex()).compareTo(second.getDayIndex()); // To compare integer values
                }
            });
            return complianceList;
        }
        else
        {
            return null;
        }
    }

    /**
     * Matches this record's id and the day index together; serialNumber plays no part in the
     * query. If several rows share the day index, the first one returned wins, and no match gives
     * null.
     */
    public ComplianceDetail getComplianceDetailsContainsDayIndex(String serialNumber, int dayIndex)
    {
        final String deviceInfoID = Long.toString(this.getId());
        final String dayIndexString = Integer.toString(dayIndex);

        List<ComplianceDetail> complianceList =
                ComplianceDetail.find
                        (ComplianceDetail.class, "device_info = ? and day_index = ?", deviceInfoID, dayIndexString);

        if(complianceList != null && complianceList.size() > 0)
        {

            return complianceList.get(0);
        }

        return null;
    }

    /**
     * Loads every row of this device and compares each usage date with givenDate after both pass
     * through SystemManager.getFormatedDate, ignoring case. Two dates match when their formatted
     * text is equal, even if they differ in parts the format leaves out. The first match in query
     * order is returned.
     */
    public ComplianceDetail getComplianceDetailsForGivenDate(String serialNumber, Date givenDate)
    {
        if(givenDate == null)
        {
            return null;
        }
        List<ComplianceDetail> complianceList = ComplianceDetail.find
                (ComplianceDetail.class, "device_info = ?", Long.toString(this.getId()));

        for(int i = 0; i < complianceList.size(); i++)
        {
            String usageDate = SystemManager.getFormatedDate(complianceList.get(i).getUsageDate());
            String currentDate = SystemManager.getFormatedDate(givenDate);

            if(usageDate.equalsIgnoreCase(currentDate))
            {
                return complianceList.get(i);
            }
        }

        return null;
    }

    /**
     * Returns the position of the last row in day-index order, which is the row count minus one:
     * five rows give 4 and none gives -1. The result is a list position, not that row's dayIndex.
     */
    public int getLastRecord(String serialNumber)
    {
        int lastIndex = -1;
        List<ComplianceDetail> complianceList = getComplianceDetailsOrderByDayIndex(serialNumber);

        if(complianceList != null && complianceList.toArray().length > 0)
        {
            lastIndex = complianceList.toArray().length - 1;
        }

        return lastIndex;
    }

    /**
     * Deletes the rows one at a time for the device found by serialNumber; nothing happens when no
     * device matches.
     */
    public void deleteAllCompliances(String serialNumber)
    {
        List<ComplianceDetail> complianceList = getComplianceDetails(serialNumber);
        if(complianceList != null)
        {
            for(int i = 0; i < complianceList.size(); i++)
            {
                complianceList.get(i).delete();
            }
        }
    }

    /**
     * Removes only the DeviceInfo row. deleteAllCompliances finds its rows through this device, so
     * it must run before this method; deleteErrorLog matches on the log's own serial column and
     * can run in either order.
     */
    public void deleteDeviceInfo(String serialNumber)
    {
        DeviceInfo deviceInfo = DeviceInfo.findDeviceBySerialNumber(serialNumber);
        if(deviceInfo != null)
        {
            deviceInfo.delete();
        }
    }

    /**
     * Builds index,sessions,minutes from the last row in day-index order, or returns null when
     * there are no rows. With three rows and a last row of 2 sessions and 45 used minutes, the
     * result is 2,2,45. The first number follows getLastRecord's rule and is not the dayIndex.
     */
    public String getLastRecordSessionCount(String serialNumber)
    {
        String sessionCount = null;

        List<ComplianceDetail> complianceList = getComplianceDetailsOrderByDayIndex(serialNumber);

        if(complianceList != null && complianceList.toArray().length > 0)
        {

            int lastIndex = complianceList.toArray().length - 1;
            int lastComplianceSessionCount = complianceList.get(lastIndex).getSessionCount();
            int lastComplianceUsageTime = complianceList.get(lastIndex).getUsedMinutes();

            sessionCount = String.format("%d,%d,%d", lastIndex,
                    lastComplianceSessionCount,
                    lastComplianceUsageTime);
        }

        return sessionCount;
    }

    /**
     * Removes the ErrorLog rows of the device with this serial number.
     */
    public void deleteErrorLog(String serialNumber)
    {
        // Matches ErrorLog's own serial_number column rather than device_info, so logs are removed
        // even when no DeviceInfo with that serial remains.
        List<ErrorLog> errorLogs = ErrorLog.find(ErrorLog.class, "serial_number = ?", serialNumber);

        for(ErrorLog errorLog : errorLogs)
        {
            errorLog.delete();
        }
    }

    /**
     * Unlike the Date overload, stores the caller's text unchanged, without checking it against
     * MM/dd/yyyy.
     */
    public void setFirstUsageDate(String firstUsageDate) {
        this.firstUsageDate = firstUsageDate;
    }

    /**
     * Java picks this overload for an int argument, so only an explicit Integer goes through the
     * unboxing setter above.
     */
    public void setTotalCalendarUsage(int totalCalendarUsage) {
        this.totalCalendarUsage = totalCalendarUsage;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getDeviceTokenFCM() {
        return deviceTokenFCM;
    }

    public void setDeviceTokenFCM(String deviceTokenFCM) {
        this.deviceTokenFCM = deviceTokenFCM;
    }

    public String getRepName() {
        return repName;
    }

    public void setRepName(String repName) {
        this.repName = repName;
    }

    public String getRepPhone() {
        return repPhone;
    }

    public void setRepPhone(String repPhone) {
        this.repPhone = repPhone;
    }

    public boolean isSendPushNotification() {
        return sendPushNotification;
    }

    public void setSendPushNotification(boolean sendPushNotification) {
        this.sendPushNotification = sendPushNotification;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public String getPhoneOS() {
        return phoneOS;
    }

    public void setPhoneOS(String phoneOS) {
        this.phoneOS = phoneOS;
    }

    public String getMobileVendorOS() {
        return mobileVendorOS;
    }

    public void setMobileVendorOS(String mobileVendorOS) {
        this.mobileVendorOS = mobileVendorOS;
    }

    public String getMobileDeviceType() {
        return mobileDeviceType;
    }

    public void setMobileDeviceType(String mobileDeviceType) {
        this.mobileDeviceType = mobileDeviceType;
    }

    public String getAppSoftwareVersion() {
        return appSoftwareVersion;
    }

    public void setAppSoftwareVersion(String appSoftwareVersion) {
        this.appSoftwareVersion = appSoftwareVersion;
    }
}
