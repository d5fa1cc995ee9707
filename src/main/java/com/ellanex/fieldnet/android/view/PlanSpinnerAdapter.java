/*
 * Adapts a list of SchedulePlan objects to an Android Spinner, showing each plan's name, and in
 * the open drop-down a small indicator that marks the plan whose id equals the Schedule's plan id.
 * Each row is built fresh from the list and schedule held since construction, and getDropDownView
 * reuses getView for the text before adding the indicator beside it. getPlanIndex maps a plan id
 * back to a list position, so a caller can preselect the matching spinner item.
 */
package com.ellanex.fieldnet.android.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SpinnerAdapter;

import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.model.Schedule;
import com.ellanex.fieldnet.android.model.SchedulePlan;
import com.ellanex.fieldnet.android.view.field.InfoField;

import java.util.List;

public class PlanSpinnerAdapter implements SpinnerAdapter {

	private Context mContext;
	private List<SchedulePlan> mPlans;
	private Schedule mSchedule;
	
	
	public PlanSpinnerAdapter(Context context, Schedule mSchedule, List<SchedulePlan> plans) {
		this.mContext = context;
		this.mSchedule = mSchedule;
		this.mPlans = plans;
	}

	
	/**
	 * Linear search by id that returns 0 both for a null id and for an id not in the list, so the
	 * first plan is the fallback. For plan ids [7, 9, 12], id 9 gives 1 and id 5 gives 0.
	 */
	public int getPlanIndex(Long id){
		if(id != null){
			int i = 0;
			for (; i < mPlans.size(); i++) {
				SchedulePlan plan = (SchedulePlan)mPlans.get(i);
				if(plan.getId() == id.longValue())
					return i;
			}
			return 0;
		}
			
		return 0;
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	
	@Override
	public int getCount() {
		// A null list counts as zero items.
		return this.mPlans != null ? this.mPlans.size():0;
	}

	
	@Override
	public Object getItem(int position) {
		return this.mPlans.get(position);
	}

	
	@Override
	public long getItemId(int position) {
		// Item ids are the plan ids, which getDropDownView compares with the schedule's plan id.
		return ((SchedulePlan)this.getItem(position)).getId();
	}

	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new InfoField is built on every call, and convertView is not reused.
		SchedulePlan plan = (SchedulePlan)this.getItem(position);
		InfoField field = new InfoField(this.mContext);
		field.setText(plan.getName());
		return field;
	}

	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	
	@Override
	public boolean isEmpty() {
		return this.mPlans.isEmpty();
	}

	
	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		LinearLayout vparent =  new LinearLayout(this.mContext);
		vparent.setOrientation(LinearLayout.HORIZONTAL);
		//Text plan or name
		View topView = this.getView(position, null, null);
		// The text view takes full width with weight 10, so it fills the row to the left of the
		// fixed-size indicator.
		topView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int)AndroidUtils.getInstance().convertDpToPixel(50, this.mContext)));
		((LayoutParams)topView.getLayoutParams()).weight = 10;
		//Colocar la vista del texto
		vparent.addView(topView);
		//Ajustar plan seleccionado 
		ImageView seleccionado = new ImageView(this.mContext);
		
		// Only the plan whose id matches the schedule's plan id gets blue_light, and every other
		// row gets gray_light.
		if(this.mSchedule.getPlanId() == this.getItemId(position))
			seleccionado.setImageResource(R.drawable.blue_light);
		else
			seleccionado.setImageResource(R.drawable.gray_light);

		seleccionado.setLayoutParams(new LayoutParams((int)AndroidUtils.getInstance().convertDpToPixel(20, this.mContext), (int)AndroidUtils.getInstance().convertDpToPixel(20, this.mContext)));
		((LayoutParams)seleccionado.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
		((LayoutParams)seleccionado.getLayoutParams()).rightMargin = (int)AndroidUtils.getInstance().convertDpToPixel(15, this.mContext);
		//Colocar la vista del botón seleccionado
		vparent.addView(seleccionado);
		
		return vparent;
	}

}
