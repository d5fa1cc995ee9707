/*
 * Grouped list data source that also reports per-row plan running and an overall run state code.
 */
package com.ellanex.fieldnet.android.view;

public interface DripGroupedListDataSource extends GroupedListDataSource{
	public boolean getPlanRunning(int section, int row);
	public int isPlanRunning();
}
