/*
 * Holds one zone entry of a drip plan step: the ids of its plan and step, a short name and a
 * disabled flag. The ids tie it to a plan and a step by value only; no object references are kept.
 */
package com.ellanex.fieldnet.android.model;

public class DripPlanStepZone {
    private long mPlanId;
    private long mPlanStepId;
    private String mShortName;
    private boolean mDisabled;

    public long getPlanId() {
        return mPlanId;
    }

    public void setPlanId(long planId) {
        mPlanId = planId;
    }

    public long getPlanStepId() {
        return mPlanStepId;
    }

    public void setPlanStepId(long planStepId) {
        mPlanStepId = planStepId;
    }

    public String getShortName() {
        return mShortName;
    }

    public void setShortName(String shortName) {
        mShortName = shortName;
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    public void setDisabled(boolean disabled) {
        mDisabled = disabled;
    }
}
