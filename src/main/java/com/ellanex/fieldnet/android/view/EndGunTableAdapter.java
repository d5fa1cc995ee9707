/*
 * Lists end gun areas as rows that show the area number and the start and stop positions in
 * degrees. Each row is bound to an EndGunAreaField that receives its area, its position and this
 * adapter. refresh swaps the data and edit mode; removeRow animates a row collapsing, then moves
 * that area to the end with cleared positions and renumbers all areas. Rows are not enabled, so
 * the list itself ignores clicks on them.
 */
package com.ellanex.fieldnet.android.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.model.EndGunTableArea;
import com.ellanex.fieldnet.android.view.field.EndGunAreaField;

import java.util.ArrayList;
import java.util.List;

public class EndGunTableAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The degree sign is appended to the start and stop values.
	 */
	private char tmp = '\u00B0';
	private String mUnits = "" + tmp;
	private List<EndGunTableArea> tableAreas;
	/**
	 * This list is only returned and cleared in this code; nothing shown here adds to it.
	 */
	private List<EndGunTableArea> deletedAreas;


	private boolean isEdit, isRefresh;
	private String area;

	public EndGunTableAdapter(Context context,  List<EndGunTableArea> tableAreas) {
		this.context = context;
		this.tableAreas = tableAreas;
		area = context.getResources().getString(R.string.area);
		deletedAreas = new ArrayList<EndGunTableArea>();
	}

	@Override
	public int getCount() {
		int size = 0;
		// A null list counts as zero rows.
		if(tableAreas != null)
			size = tableAreas.size();
		return size;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public Object getItem(int arg0) {

		return null;
	}

	@Override
	public long getItemId(int arg0) {

		return 0;
	}

	public void refresh(boolean isEdit, List<EndGunTableArea> tableAreas) {
		this.isEdit = isEdit;
		this.isRefresh = true;
		// A null list keeps the current data but still sets edit mode and redraws.
		if(tableAreas != null)
			this.tableAreas = tableAreas;
		notifyDataSetChanged();
	}

	public void delete(int position) {

	}

	
	public void clearDeletedAteas() {
		deletedAreas.clear();

	}
	
	public List<EndGunTableArea> getDeletedAreas() {

		return deletedAreas;
	}
	
	/**
	 * Example with areas A, B and C: removing position 0 gives B, C, A, numbered 1, 2 and 3. A's
	 * positions become the string "null", which getView shows as dashes.
	 */
	private void reOrderAreas(int position){
		EndGunTableArea deleteArea = tableAreas.remove(position);
		deleteArea.setStartPosition("null");
		deleteArea.setStopPosition("null");
		tableAreas.add(deleteArea);
		int arearNo = 1;
		for(EndGunTableArea area : tableAreas){
			area.setAreaNumber(arearNo);
			arearNo++;
		}
		notifyDataSetChanged();
	}

	public void removeRow(View row, int position) {
		// The height is taken before shrinking, so it can be restored when the animation ends.
		final int initialHeight = row.getHeight();
		Animation animation = new Animation(){
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	        	super.applyTransformation(interpolatedTime, t);
    	        int newHeight = (int) (initialHeight * (1 - interpolatedTime));
    	        // The final frame, where the height reaches 0, is skipped.
    	        if (newHeight > 0) {
    	        	row.getLayoutParams().height = newHeight;
    	        	row.requestLayout();
    	        }
	        }
		};

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {}

			@Override
			public void onAnimationRepeat(Animation arg0) {}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// The full height is restored because list rows are recycled; a reused view would
				// otherwise stay collapsed.
				row.getLayoutParams().height = initialHeight;
				row.requestLayout();
				reOrderAreas(position);
			}
		});

		animation.setDuration(300);
		row.startAnimation(animation);
	}

	@Override
	public View getView(int arg0, View view, ViewGroup arg2) {
		
		// A layout is inflated only when the list has no recycled view to reuse.
		if (view == null) {
			view = View.inflate(context, R.layout.list_cell_endgun, null);
		}

		EndGunAreaField areaField = (EndGunAreaField) view
				.findViewById(R.id.llEndGun);
		
		TextView tvArea = (TextView) view.findViewById(R.id.tvArea);
		TextView tvStart = (TextView) view.findViewById(R.id.tvStartVal);
		TextView tvEnd = (TextView) view.findViewById(R.id.tvEndVal);
		
		EndGunTableArea tableArea = tableAreas.get(arg0);
		tvArea.setText(area + " " + tableArea.getAreaNumber());
			// A null value and the literal "null" both show dashes.
			if(tableArea.getStartPosition() == null) {
				tvStart.setText("- - -");
			}else if(tableArea.getStartPosition().equals("null")) {
					tvStart.setText("- - -");					
			}else{
				tvStart.setText(tableArea.getStartPosition()+mUnits);
			}
			
			if(tableArea.getStopPosition() == null) {
				tvEnd.setText("- - -");
			}else if(tableArea.getStopPosition().equals("null")) {
				tvEnd.setText("- - -");					
			}else{
				tvEnd.setText(tableArea.getStopPosition()+mUnits);
			}
				
		areaField.setTableArea(tableArea);
		areaField.setPosition(arg0);
		areaField.setAdapter(this);
		
		// Edit mode is pushed to the row only after refresh has been called once; before that the
		// field keeps its own editing state.
		if (isRefresh) {
			areaField.setEditing(isEdit);
		}
		return view;
	}

}
