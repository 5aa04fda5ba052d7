/*
 * Checked exception carrying the fixed message set by its only constructor.
 */
package com.dalvirel.demosot.models;

public class DecryptionException extends Exception {

    public DecryptionException() {
        super("Error decrypting file");
    }

}
