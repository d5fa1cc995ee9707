/*
 * Holds the state of one drip plan as received: its id and name, the current step's id and name,
 * start, started flag, state, percent complete and remaining time. It also keeps an ordered list
 * of DripPlanStep objects, which is built either by handing over a whole list or by adding steps
 * one at a time. No value is parsed or checked here.
 */
package com.ellanex.fieldnet.android.model;

import java.util.ArrayList;
import java.util.List;

public class DripPlan {
    private long mPlanId;
    private String mPlanName;
    private long mPlanStepId;
    private String mPlanStep;
    /**
     * Start, state, percent complete and remaining time are kept as strings, so no number or date
     * parsing and no range check happens in this class.
     */
    private String mPlanStart;
    private boolean mPlanStarted;
    private String mPlanState;
    private String mPercentComplete;
    private String mRemainingTime;
    /**
     * Stays null until setDripPlanSteps or addDripPlanStep runs, so getDripPlanSteps can return
     * null.
     */
    private List<DripPlanStep> mDripPlanSteps;

    public List<DripPlanStep> getDripPlanSteps() {
        return mDripPlanSteps;
    }

    /**
     * Stores the caller's list itself, so later changes made through either reference are shared.
     */
    public void setDripPlanSteps(List<DripPlanStep> dripPlanSteps) {
        mDripPlanSteps = dripPlanSteps;
    }
    
    /**
     * Creates the list on the first add; steps keep insertion order, and duplicates are accepted.
     */
    public void addDripPlanStep(DripPlanStep dripPlanStep) {
        if (mDripPlanSteps == null) {
            mDripPlanSteps = new ArrayList<DripPlanStep>();
        }
        mDripPlanSteps.add(dripPlanStep);
    }

    public long getPlanId() {
        return mPlanId;
    }

    public void setPlanId(long planId) {
        mPlanId = planId;
    }

    public String getPlanName() {
        return mPlanName;
    }

    public void setPlanName(String planName) {
        mPlanName = planName;
    }

    public long getPlanStepId() {
        return mPlanStepId;
    }

    public void setPlanStepId(long planStepId) {
        mPlanStepId = planStepId;
    }

    public String getPlanStep() {
        return mPlanStep;
    }

    public void setPlanStep(String planStep) {
        mPlanStep = planStep;
    }

    public String getPlanStart() {
        return mPlanStart;
    }

    public void setPlanStart(String planStart) {
        mPlanStart = planStart;
    }

    public boolean getPlanStarted() {
        return mPlanStarted;
    }

    public void setPlanStarted(boolean planStarted) {
        mPlanStarted = planStarted;
    }

    public String getPlanState() {
        return mPlanState;
    }

    public void setPlanState(String planState) {
        mPlanState = planState;
    }

    public String getPercentComplete() {
        return mPercentComplete;
    }

    public void setPercentComplete(String percentComplete) {
        mPercentComplete = percentComplete;
    }

    public String getRemainingTime() {
        return mRemainingTime;
    }

    public void setRemainingTime(String remainingTime) {
        mRemainingTime = remainingTime;
    }
}
