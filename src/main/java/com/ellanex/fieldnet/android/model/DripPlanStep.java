/*
 * Holds one drip plan step: its id and name, depth and duration as strings, a wait flag, and a
 * list of DripPlanStepZone entries that is created on first add.
 */
package com.ellanex.fieldnet.android.model;

import java.util.ArrayList;
import java.util.List;

public class DripPlanStep {
    private long mId;
    private String mName;
    private String mDepth;
    private String mDuration;
    private boolean mIsWait;
    /**
     * Null until set or first added to, so getPlanStepZones may return null.
     */
    private List<DripPlanStepZone> mPlanStepZones;

    public void setName(String name) {
        mName = name;
    }

    public String getDepth() {
        return mDepth;
    }

    public void setDepth(String depth) {
        mDepth = depth;
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        mDuration = duration;
    }

    public boolean isWait() {
        return mIsWait;
    }

    public void setWait(boolean isWait) {
        mIsWait = isWait;
    }

    public List<DripPlanStepZone> getPlanStepZones() {
        return mPlanStepZones;
    }

    public void setPlanStepZones(List<DripPlanStepZone> planStepZones) {
        mPlanStepZones = planStepZones;
    }
    
    /**
     * Creates the list lazily and appends in call order, without checking for duplicates.
     */
    public void addPlanStepZone(DripPlanStepZone planStepZone) {
        if (mPlanStepZones == null) {
            mPlanStepZones = new ArrayList<DripPlanStepZone>();
        }
        mPlanStepZones.add(planStepZone);
    }

    public String getName() {
        return mName;
    }

    public long getId() {
        return mId;
    }

    public void setId(long insert) {
        mId = insert;
    }
}
