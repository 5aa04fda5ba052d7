/*
 * Holds distinct integer codes 0 through 7 for the treatment entries and ACHC, for code that
 * compares these items as ints.
 */
package com.dalvirel.demosot.utility;

public class Constant {
    public static final int TREATMENT_TREATMENT = 0;
    public static final int TREATMENT_REPORT_PAIN = 1;
    public static final int TREATMENT_NDI = 2;
    public static final int TREATMENT_UEFI = 3;
    public static final int TREATMENT_LEFI = 4;
    public static final int TREATMENT_ODI = 5;
    public static final int TREATMENT_ACTIVITY_TRACKER = 6;
    public static final int ACHC = 7;
}
