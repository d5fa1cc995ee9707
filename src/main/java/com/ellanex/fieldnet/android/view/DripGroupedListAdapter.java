/*
 * Flattens a sectioned data source into one list in which each section has a header position
 * followed by its rows. It also styles rows by corner position, selectability and plan run state.
 * Every position-based method first maps the flat position to a section and row by walking the
 * sections from the start, so each lookup is linear in the number of sections. Registering
 * observers does nothing, so data changes are not pushed through this adapter.
 */
package com.ellanex.fieldnet.android.view;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.ellanex.fieldnet.android.R;

public class DripGroupedListAdapter implements ListAdapter {
	
	private final DripGroupedListDataSource dataSource;
	
	/**
	 * row -1 marks a section header; otherwise row is the index inside the section.
	 */
	private class IndexPath {
		public int section;
		public int row;
		
		public boolean isHeader() {
			return row == -1;
		}
	};
	
	/**
	 * Example with two sections of 2 and 3 rows. Position 0 is header 0, positions 1-2 are rows
	 * 0-1, position 3 is header 1, and positions 4-6 are rows 0-2. For position 5, section 0 ends
	 * at offset 2, then section 1's header is at 3, and 5 - 4 gives row 1. A position past the end
	 * never breaks the loop, so it returns section 0, row 0.
	 */
	private IndexPath getIndexPath(int position) {
		IndexPath ip = new IndexPath();
		int itemNum = 0;
		final int sectionNum = dataSource.getNumberOfSections();
		for (int i = 0; i < sectionNum; ++i) {
			// Examine the next header, if it exists
			if (itemNum == position) { // We found the header
				ip.section = i; ip.row = -1; break;
			} else { // It's a row in this section
				++itemNum; // Increment offset counter for the header
				int numberOfRows = dataSource.getNumberOfRows(i);
				if (itemNum + numberOfRows - 1 >= position) {
					ip.section = i; ip.row = position - itemNum; break;
				} else { // The row we want is after this section, so keep fast-forwarding
					itemNum += numberOfRows;
				}
			}
		}
		return ip;
	};
	

    public DripGroupedListAdapter(final DripGroupedListDataSource dataSource) {
        this.dataSource = dataSource;
    }
    
	@Override
	public boolean areAllItemsEnabled() {
        return false;
	}

	@Override
	public boolean isEnabled(int position) {
        IndexPath ip = getIndexPath(position);
        if (ip.isHeader()) {
            return false;
        } else {
            return dataSource.isEnabled(ip.section, ip.row);
        }
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public int getCount() {
		// Each section adds one for its header, even with zero rows, so sizes 2 and 3 give 7.
		int itemNum = 0;
        final int sectionNum = dataSource.getNumberOfSections();
        for (int i = 0; i < sectionNum; ++i) {
            itemNum += 1; // Add space for the header
            itemNum += dataSource.getNumberOfRows(i);
        }
        return itemNum;
	}

	@Override
	public Object getItem(int position) {
        IndexPath ip = getIndexPath(position);
        if (ip.isHeader()) {
            return null;
        } else {
            return dataSource.getItem(ip.section, ip.row);
        }
	}

	@Override
	public long getItemId(int position) {
        IndexPath ip = getIndexPath(position);
        if (ip.isHeader()) {
            // Headers get a negative id derived from the position, e.g. position 3 gives -4.
            return (-1 - position);
        } else {
            return dataSource.getItemId(ip.section, ip.row);
        }
	}

	@Override
	public boolean hasStableIds() {
        return dataSource.hasStableIds();
	}
	
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final IndexPath ip = getIndexPath(position);
        if (ip.isHeader()) {
            return dataSource.getHeaderView(ip.section, convertView);
        } else {
        	final View retView = dataSource.getCellView(ip.section, ip.row, convertView);
            // Corner bits are combined, so a section with a single row gets both top and bottom
            // bits: 6 | 0x18 = 0x1E.
            int cornerMask = 0;
            if (ip.row == 0) {
                cornerMask |= 6; // top corners
            }
            if (ip.row == dataSource.getNumberOfRows(ip.section) - 1) {
                cornerMask |= 0x18; // bottom corners
            }
            if (dataSource.isSelectable(ip.section, ip.row)){
            	retView.setBackgroundDrawable(Theme.createSelectableGrayDrawable(cornerMask,  retView.getContext()));
            }else{
            	// Non-selectable rows whose plan is running get the running gradient and show the
            	// ivRunState icon, so the cell layout must contain that view.
            	if(dataSource.getPlanRunning(ip.section, ip.row)){
            		retView.setBackgroundDrawable(Theme.createPlanRunningGradient(cornerMask, retView.getContext()));
            		ImageView ivRun = (ImageView) retView.findViewById(R.id.ivRunState); 
            		ivRun.setVisibility(View.VISIBLE);
            		// The overall run code picks the icon: 1 is running, 2 is paused, and any
            		// other value hides the icon.
            		if(dataSource.isPlanRunning() == 1)
            			ivRun.setBackgroundResource(R.drawable.plan_step_running);
            		else if(dataSource.isPlanRunning() == 2)
            			ivRun.setBackgroundResource(R.drawable.plan_step_paused);
            		else
            			ivRun.setVisibility(View.GONE);
            	}else{
            		retView.setBackgroundDrawable(Theme.createGrayGradient(cornerMask, retView.getContext()));
            	}
            }
            return retView;
        }
    }

	@Override
    public int getItemViewType(final int position) {
        final IndexPath ip = getIndexPath(position);
        // The data source is asked for a header type per section and for a row type per section
        // and row.
        return (ip.isHeader() ? dataSource.getItemViewType(ip.section) : dataSource.getItemViewType(ip.section, ip.row));
	}

	@Override
	public int getViewTypeCount() {
        return dataSource.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
        // Only the section count matters, so sections that all have zero rows still count as not
        // empty.
        return dataSource.getNumberOfSections() == 0;
	}

}
