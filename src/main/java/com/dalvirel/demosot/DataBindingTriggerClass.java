package com.dalvirel.demosot;

/**
 * Has no members. Keep it even though nothing here uses it.
 */
public class DataBindingTriggerClass {
    /*
    * DATA BINDING TRIGGER CLASS!
    *
    * This class is compiled in order to generate the data binding facilities
    * that are necessary for the app. Avoid removing it.
    */
}
