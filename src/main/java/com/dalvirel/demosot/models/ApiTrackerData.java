/*
 * Bundles a list of ApiSteps and a list of ApiHeartRate for one tracker payload.
 */
package com.dalvirel.demosot.models;

import java.util.List;

public class ApiTrackerData {


    private List<ApiSteps> steps;
    private List<ApiHeartRate> apiHeartRate;

    public List<ApiSteps> getSteps() {
        return steps;
    }

    public void setSteps(List<ApiSteps> steps) {
        this.steps = steps;

    }

    public List<ApiHeartRate> getApiHeartRate() {
        return apiHeartRate;
    }

    public void setApiHeartRate(List<ApiHeartRate> apiHeartRate) {
        this.apiHeartRate = apiHeartRate;
    }

    /**
     * Stores the caller's list references directly, so later changes to those lists show up here;
     * either may be null.
     */
    public ApiTrackerData(List<ApiSteps> steps, List<ApiHeartRate> apiHeartRate) {
        this.steps = steps;
        this.apiHeartRate = apiHeartRate;
    }
}
