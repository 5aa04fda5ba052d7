/*
 * Declares an empty public class with no fields or methods.
 */
package com.dalvirel.demosot.utility;

public class GsonRequest {
}
