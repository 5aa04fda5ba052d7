/*
 * Integer ids that name the bindable properties imageUrl and showProgress, plus _all.
 */
package com.dalvirel.demosot;

public class BR {
  public static final int _all = 0;

  public static final int imageUrl = 1;

  public static final int showProgress = 2;
}
