package com.ellanex.fieldnet.android.model;

public class Schedule {
    private int mDayId;
    private String mPlanName;
    private boolean mDisabled;
    private long mPlanId;
    private String mStartTime;
    /**
     * Boxed, so it stays null until setAdjustment is called. Check getAdjustment for null before
     * unboxing.
     */
    private Integer mAdjustment;

    /**
     * @return the mDayId
     */
    public int getDayId() {
        return mDayId;
    }

    /**
     * @param dayId the mDayId to set
     */
    public void setDayId(int dayId) {
        mDayId = dayId;
    }

    /**
     * @return the mPlanName
     */
    public String getPlanName() {
        return mPlanName;
    }

    /**
     * @param planName the mPlanName to set
     */
    public void setPlanName(String planName) {
        mPlanName = planName;
    }

    /**
     * @return the mDisabled
     */
    public boolean isDisabled() {
        return mDisabled;
    }

    /**
     * @param disabled the mDisabled to set
     */
    public void setDisabled(boolean disabled) {
        mDisabled = disabled;
    }

    /**
     * @return the mPlanId
     */
    public long getPlanId() {
        return mPlanId;
    }

    /**
     * @param planId the mPlanId to set
     */
    public void setPlanId(long planId) {
        mPlanId = planId;
    }

    /**
     * @return the mStartTime
     */
    public String getStartTime() {
        return mStartTime;
    }

    /**
     * @param startTime the mStartTime to set
     */
    public void setStartTime(String startTime) {
        mStartTime = startTime;
    }

    /**
     * @return the mAdjustment
     */
    public Integer getAdjustment() {
        return mAdjustment;
    }

    /**
     * @param adjustment the mAdjustment to set
     */
    public void setAdjustment(int adjustment) {
        mAdjustment = adjustment;
    }

}
