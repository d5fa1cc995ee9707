/*
 * Supplies sectioned content to a grouped list: section and row counts, header and cell views,
 * view types, and items and ids by section and row. isEnabled controls clicks, while isSelectable
 * chooses the background.
 */
package com.ellanex.fieldnet.android.view;

import android.view.View;

public interface GroupedListDataSource {
    public boolean isEnabled(int section, int row);
    public boolean isSelectable(int section, int row);
    
    public int  getNumberOfSections();
    public int  getNumberOfRows(int section);
    public View getHeaderView(int section, View convertView);
    public View getCellView(int section, int row, View convertView);
    public int getItemViewType(final int section, final int row);
    /**
     * The section-only overload gives the view type of that section's header.
     */
    public int getItemViewType(final int section);
    public int getViewTypeCount();
    
    public Object getItem(int section, int row);
    public long getItemId(int section, int row);
    public boolean hasStableIds();

}
