package com.dalvirel.demosot.utility

import android.content.Context

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object TermsManager {
    private val firebaseRemoteConfig: FirebaseRemoteConfig by lazy {
        FirebaseRemoteConfig.getInstance()
    }
    
    @JvmField
    var showUpdatedTerms = false
    
    /**
     * Gets the current terms version from Firebase Remote Config
     */
    fun getCurrentTermsVersion(): String {
        return firebaseRemoteConfig.getString("TC_Version")
    }
    
    /**
     * Gets the locally saved terms version
     */
    fun getSavedTermsVersion(context: Context?): String? {
        return SystemManager.getPreferenceValue(context, "TC_Version")
    }
    
    /**
     * Checks if the terms have been updated
     * @return true if no version is saved or the saved version differs from the current one, false otherwise
     */
    fun isTermsUpdated(context: Context?): Boolean {
        val currentVersion = getCurrentTermsVersion()
        val savedVersion = getSavedTermsVersion(context)
        
        // A missing saved version counts as an update. The flag is set as a side effect here, and
        // only saveTermsVersion clears it.
        return if (savedVersion == null || savedVersion != currentVersion) {
            showUpdatedTerms = true
            true
        } else {
            false
        }
    }
    
    /**
     * Saves the current terms version locally
     */
    fun saveTermsVersion(context: Context?) {
        val currentVersion = getCurrentTermsVersion()
        SystemManager.savePreferenceValue(context, "TC_Version", currentVersion)
        // Clearing the flag after storing the version makes isTermsUpdated return false until the
        // remote value changes again.
        showUpdatedTerms = false
    }
}
