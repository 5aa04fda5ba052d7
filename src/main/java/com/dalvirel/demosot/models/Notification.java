/*
 * Filled through setters after the empty constructor, then handed to
 * BaseActivity.onReceiveNotification. Left unset, type stays 0 and so is shown as info, autoHide
 * stays false, and title and message stay null.
 */
package com.dalvirel.demosot.models;

/**
 * In-app banner shown by BaseActivity.onReceiveNotification. Plain object, not a Sugar record.
 */
public class Notification {

    /**
     * Picks the banner style in BaseActivity.notificationStyleColor: 1 error, 2 alert, 3 info;
     * any other value is shown as info.
     */
    private int type;

    private String title;

    private String message;

    /**
     * Read once, when the banner view is created, so it must be set before onReceiveNotification
     * is called. When true the banner removes itself after 10 seconds.
     */
    private boolean autoHide;

    public Notification() {

    }

    public int getType() {
        return type;
    }

    /**
     * No range check: 5, like 0, is stored as given and only the banner style falls back to info.
     */
    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isAutoHide() {
        return autoHide;
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }
}
