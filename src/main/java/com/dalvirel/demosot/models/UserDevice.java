package com.dalvirel.demosot.models;

/**
 * Body of UploadDataToServer.sendTokenToServer, written with Gson. Nothing in the app builds
 * one or calls that method, so it carries no fields.
 */
public class UserDevice {

}
