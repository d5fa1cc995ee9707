/*
 * Shows one equipment history event as a read-only, single-section grouped list of labelled
 * values. onCreateView inflates the layout and builds every labelled cell once. Each onResume then
 * calls initializeFromEquipmentHistory, which reads the event by eventId, asks a
 * GroupedListAdapter backed by this fragment for each item and adds them to the settings
 * container; the adapter calls back into getHeaderView and getCellView, which fill the stored
 * cells from equipmentHistory. The type string chosen at construction sets the row count and the
 * content of rows 3, 5 and 6. The title bar's left button opens the dashboard that matches type.
 */
package com.ellanex.fieldnet.android.app.equipment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellanex.fieldnet.android.Analytics;
import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.EquipmentHistoryDAO;
import com.ellanex.fieldnet.android.model.equipment.EquipmentHistory;
import com.ellanex.fieldnet.android.view.GroupedListAdapter;
import com.ellanex.fieldnet.android.view.GroupedListDataSource;
import com.ellanex.fieldnet.android.view.widget.TitleBar;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

/**
 * Displays details of an equipment status message
 */
public class EquipmentHistoryFragment extends Fragment 
                                      implements GroupedListDataSource {
   
   /**
    * Cells built once in onCreateView; getCellView rewrites their value text on every call and
    * hands back the same View objects rather than new ones.
    */
   private View 
			dateView,
			statusView,
			durationView,
			rateView,
			accessoryView,
			positionView,
			waterView,
			depthView,
			modeView,
			planStepView;
   /**
    * Like the cells above, these are reused per row; planStepDuration holds a cell view, not a
    * duration value.
    */
   private View 
			planView, 
			chemicalView,
			planStepDuration;   

   private TitleBar titleBar;
   /**
    * Loaded in initializeFromEquipmentHistory; every cell getter checks it for null and shows
    * empty text in that case.
    */
   private EquipmentHistory equipmentHistory;

   /**
    * Key passed to EquipmentHistoryDAO.read to load the event shown.
    */
   private long eventId;

   /**
    * Used only to build the dashboard fragment opened by the back button.
    */
   private long equipmentId;

   /**
    * Compared with "pivot" and "drip"; any other value, null included, is handled as a lateral
    * type for navigation and as non-drip for the rows.
    */
   private String type;

   /**
    * With this constructor eventId and equipmentId stay 0 and type stays null, so event 0 is read
    * and the back button opens the lateral dashboard.
    */
   public EquipmentHistoryFragment(){}
   
   public EquipmentHistoryFragment(long eventId, long equipmentId, String type) {

      this.eventId     = eventId;
      this.equipmentId = equipmentId;
      this.type        = type;
   }

   /*
    * Return user back to previous screen based on the history type
    */

   private void goBackToEquipmentDashboard(){

      // Calling equals on the literal keeps a null type from throwing; null reaches the final else
      // branch.
      if ("pivot".equals(type)){

         // Goes back by pushing a new dashboard for equipmentId into R.id.realtabcontent, then
         // logs a page view matching that dashboard.
         AndroidUtils.getInstance().pushFragment(getFragmentManager(),
                         R.id.realtabcontent,
                         this,
                         new PivotDashboardFragment(equipmentId));

         Analytics.getAnalytics(getActivity()).
                 trackPageView("/equipment_tab/equipment_group/equipment_list/pivot_dashboard"); // Tracking

      }
      else if ("drip".equals(type)) {

         AndroidUtils.getInstance().pushFragment(getFragmentManager(),
                         R.id.realtabcontent,
                         this,
                         new DripControllDashboardFragment(equipmentId));

         Analytics.getAnalytics(getActivity()).
                 trackPageView("/equipment_tab/equipment_group/equipment_list/drip_dashboard"); // Tracking
      }
      else {

         AndroidUtils.getInstance().pushFragment(getFragmentManager(),
                         R.id.realtabcontent,
                         this,
                         new LateralDashboardFragment(equipmentId));

         Analytics.getAnalytics(getActivity()).
                 trackPageView("/equipment_tab/equipment_group/equipment_list/lateral_dashboard"); // Tracking
      }
   }

   /**
    * Kept in a final field so the same listener is given to the title bar each time the view is
    * recreated.
    */
   private final View.OnClickListener goBackListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         
         goBackToEquipmentDashboard();
      }
   };
   
   @Override
   public View onCreateView(LayoutInflater inflater,
                            ViewGroup container, 
                            Bundle savedInstanceState) {
      
      // attachToRoot is false because the fragment manager attaches the returned view to container
      // itself.
      View view = inflater.inflate(R.layout.equipment_history_detail, container, false);
      
      // Find the title bar
      titleBar = (TitleBar) view.findViewById(R.id.title_bar);
      // Labels the left button with the equipment string; tapping it runs
      // goBackToEquipmentDashboard.
      titleBar.setLeftButton(getText(R.string.equipment).toString(), goBackListener);
      
      // Create data row views
      dateView = View.inflate(getActivity(), R.layout.list_cell_labeled, null);
      ((TextView) dateView.findViewById(R.id.cellLabel)).setText(getText(R.string.timestamp));
      
      // Each cell is inflated with no parent and gets its label only here; its cellValue text is
      // written later by getCellView.
      statusView = View.inflate(getActivity(), R.layout.list_cell_labeled, null);
      ((TextView) statusView.findViewById(R.id.cellLabel)).setText(getText(R.string.status));
      
      durationView = View.inflate(getActivity(), R.layout.list_cell_labeled, null);
      ((TextView) durationView.findViewById(R.id.cellLabel)).setText(getText(R.string.duration));
      
      rateView = View.inflate(getActivity(), R.layout.list_cell_labeled, null);
      ((TextView) rateView.findViewById(R.id.cellLabel)).setText(getText(R.string.rate));
      
      planView = View.inflate(getActivity(), R.layout.list_cell_labeled, null);
      ((TextView) planView.findViewById(R.id.cellLabel)).setText(getText(R.string.plan));
      
      positionView = View.inflate(getActivity(), R.layout.list_cell_labeled, null);
      ((TextView) positionView.findViewById(R.id.cellLabel)).setText(getText(R.string.position));
      
      accessoryView = View.inflate(getActivity(), R.layout.list_cell_labeled, null);
      ((TextView) accessoryView.findViewById(R.id.cellLabel)).setText(getText(R.string.accessories_on));
      
      waterView = View.inflate(getActivity(), R.layout.list_cell_labeled, null);
      ((TextView) waterView.findViewById(R.id.cellLabel)).setText(getText(R.string.water));

      modeView = View.inflate(getActivity(), R.layout.list_cell_labeled, null);
      ((TextView) modeView.findViewById(R.id.cellLabel)).setText(getText(R.string.mode));

      planStepView = View.inflate(getActivity(), R.layout.list_cell_labeled, null);
      ((TextView) planStepView.findViewById(R.id.cellLabel)).setText(getText(R.string.plan_step));

      // Along with modeView, planStepView, chemicalView and depthView, this cell appears only for
      // the "drip" type; rate, position and accessory cells appear only for the other types.
      planStepDuration = View.inflate(getActivity(), R.layout.list_cell_labeled, null);
      ((TextView) planStepDuration.findViewById(R.id.cellLabel)).setText(getText(R.string.plan_step_duration));

      chemicalView = View.inflate(getActivity(), R.layout.list_cell_labeled, null);
      ((TextView) chemicalView.findViewById(R.id.cellLabel)).setText(getText(R.string.chemical));

      depthView = View.inflate(getActivity(), R.layout.list_cell_labeled, null);
      ((TextView) depthView.findViewById(R.id.cellLabel)).setText(getText(R.string.depth));


      return view;
   }

   @Override
   public void onResume() {
      super.onResume();

      // Reloads on every resume so the cells match the current database row; this needs getView()
      // and the cells, which exist once onCreateView has returned.
      initializeFromEquipmentHistory();

      // Tracking
      Analytics.getAnalytics(getActivity()).
		      trackPageView("/equipment_tab/equipment_group/equipment_list/pivot_dashboard/history_detail");
      
      // This header has no right view
      titleBar.setRightView(null);
   }
   
   @Override
   public void onPause() {
      super.onPause();
   }
   
   /**
    * Reads the event, then fills the container directly from the adapter instead of through a
    * ListView, so every header and cell is created up front.
    */
   public void initializeFromEquipmentHistory() {
      
      SQLiteDatabase database = DAO.getInstance().getDatabase(getActivity());

      equipmentHistory =
                      DAO.getInstance().getDAO(EquipmentHistoryDAO.class).read(eventId, database);

      /*
       * Show settings as grouped list
       */
      GroupedListAdapter adapter = new GroupedListAdapter(this);

      /* Add views from adapter to settings container */
      ViewGroup container = (ViewGroup) getView().findViewById(R.id.settingsContainer);

      // Removes the rows added on an earlier resume so they are not shown twice.
      container.removeAllViews();

      // Walks the adapter's positions in order and passes no convertView, so each item comes
      // straight from this data source.
      for (int i=0; i < adapter.getCount(); i++) {

         View item = adapter.getView(i, null, null);

         // The cells are reused fields and may still have a parent; addView throws
         // IllegalStateException for a child that already has one, so it is detached first.
         if (item.getParent() != null)
            ((ViewGroup)item.getParent()).removeView(item);

         // Rows fill the container's width and take their content's height.
         item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

         container.addView(item);
      }
   }
   
   /************************
    * 
    * GroupedListDataSource
    *
    ************************/
   @Override
   public int getNumberOfSections() {
      // One section, whose header text comes from getHeaderView.
      return 1;
   }

   /**
    * For "drip" there are 10 rows (0 to 9), so rows 8 and 9 show chemical and depth; for other
    * types there are 8 rows and row 7, water, is the last.
    */
   @Override
   public int getNumberOfRows(int section) {
      
      //for showing plan step duration and removing accessories - 10 cells

      return ( "drip".equals(type) ? 10 : 8);
   }

   @Override
   public View getHeaderView(int section, View convertView) {
      View view;

      // Reuses convertView when one is passed; the header text is set in both cases.
      if (convertView == null)
         view = View.inflate(getActivity(), R.layout.list_header, null);

      else
         view = convertView;

      ((TextView) view.findViewById(R.id.listHeaderText))
              .setText(getText(R.string.history_detail));
      
      return view;
   }

   @Override
   public View getCellView(int section, int row, View convertView) {
      
      // Stays null for any section other than 0 and for rows past 9.
      View view = null;
      
      if (section == 0) {
         
         switch (row) {
          
         case 0: // Date
            
            if (equipmentHistory != null) {
               
               // Short date and time styles in the default locale.
               DateFormat df = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
               ((TextView)dateView.findViewById(R.id.cellValue)).setText(df.format(equipmentHistory.getDate()));
            }
            else
               ((TextView)dateView.findViewById(R.id.cellValue)).setText("");
            
            view = dateView;
            break;

         case 1: // Status
            
            if (equipmentHistory != null)
               ((TextView)statusView.findViewById(R.id.cellValue)).setText(equipmentHistory.getStatusSummary());
            else
               ((TextView)statusView.findViewById(R.id.cellValue)).setText("");
            
            view = statusView;
            break;

         case 2: //Duration
            if (equipmentHistory != null)
               ((TextView)durationView.findViewById(R.id.cellValue)).setText(equipmentHistory.getDurationDescription(getActivity()));
            else
               ((TextView)durationView.findViewById(R.id.cellValue)).setText("");
            
            view = durationView;
            break;

         case 3: // Rate or Mode

            view = ( "drip".equals(type) ? getModeView() : getRateView() );
            break;

         case 4: // Plan
            						// A null or empty plan description shows "- - -", which
            						// differs from the empty text shown when no history is loaded.
            						if (equipmentHistory != null)
               						{
						               if(equipmentHistory.getPlanDescription() == null)
						               {
						                  ((TextView)planView.findViewById(R.id.cellValue)).setText("- - -");
						               }
						               else if (equipmentHistory.getPlanDescription().length() == 0)
										{						               	   
						               	  ((TextView)planView.findViewById(R.id.cellValue)).setText("- - -");
										}
						               else
						               {
						                  ((TextView)planView.findViewById(R.id.cellValue)).setText(equipmentHistory.getPlanDescription());
						               }
               						}
               						else
               						{
               							((TextView)planView.findViewById(R.id.cellValue)).setText("");
               						}

            view = planView;
            break;

         case 5: // Position or Plan Step

            // Drip rows show the plan step here; the other types show the position in degrees.
            view = ( "drip".equals(type) ? getPlanStepView() : getPositionView() );
            break;

         case 6: // Plan Step Duration or Accessories

            // Drip rows show the plan step duration here; the other types show the combined
            // accessories.
            view = ( "drip".equals(type) ? getPlanStepDurationView() : getAccesoryView() );
            break;

         case 7: //Water

            view = getWaterView();
            break;

         case 8: // Chemical

            view = getChemicalView();
            break;

         case 9: // Depth

            view = getDepthView();
            break;


         default:
            break;
         }
      }
      
      return view;
   }
   
   /**
    * Joins rate and rate depth with one space, each formatted by getNumericValueWithUnit; for
    * example rate 85.26 with unit "%" and depth 0.456 with unit "in" give "85.3% 0.46in". A null
    * value becomes an empty string, which leaves the space at one end.
    */
   private View getRateView() {
      
      if (equipmentHistory != null) {
         
         String rateValue = getNumericValueWithUnit(equipmentHistory.getRate(), equipmentHistory.getRateUOM(), 3, 1);
         String rateDepthValue = getNumericValueWithUnit(equipmentHistory.getRateDepth(), equipmentHistory.getRateDepthUOM(), 3, 2);

         ((TextView)rateView.findViewById(R.id.cellValue)).setText(String.format("%s %s", rateValue, rateDepthValue));               
      }
      else
        ((TextView)rateView.findViewById(R.id.cellValue)).setText("");

      return rateView;
   }

   private View getModeView() {

      if (equipmentHistory != null) {

         String modeValue = equipmentHistory.getMode();

         ((TextView)modeView.findViewById(R.id.cellValue)).setText(modeValue);
      }
      else
         ((TextView)modeView.findViewById(R.id.cellValue)).setText("");

      return modeView;
   }

   private View getPlanStepView() {

      if (equipmentHistory != null) {

         String planStep = equipmentHistory.getPlanStep();

         ((TextView)planStepView.findViewById(R.id.cellValue)).setText(planStep);
      }
      else
         ((TextView)planStepView.findViewById(R.id.cellValue)).setText("");

      return planStepView;
   }

   private View getPlanStepDurationView() {

      if (equipmentHistory != null) {

         String planStepDurat = equipmentHistory.getPlanStepDuration();

         ((TextView)planStepDuration.findViewById(R.id.cellValue)).setText(planStepDurat);
      }
      else
         ((TextView)planStepDuration.findViewById(R.id.cellValue)).setText("");

      return planStepDuration;
   }

   private View getChemicalView() {

      if (equipmentHistory != null) {

         ((TextView)chemicalView.findViewById(R.id.cellValue)).setText(equipmentHistory.getChemigation());
      }
      else
         ((TextView)chemicalView.findViewById(R.id.cellValue)).setText("");

      return chemicalView;
   }

   private View getDepthView() {

      // getRateDepth can be null and is checked before unboxing, which would otherwise throw.
      if (equipmentHistory != null && equipmentHistory.getRateDepth() != null) {

         // Formatted with %s, so the double prints as Double.toString with a space before the
         // unit, for example 0.5 and "in" give "0.5 in", unlike the rate cell.
         double rateValue = equipmentHistory.getRateDepth();
         String rateDepthValue = equipmentHistory.getRateDepthUOM();

         ((TextView)depthView.findViewById(R.id.cellValue)).setText(String.format("%s %s", rateValue, rateDepthValue));
      }
      else
         ((TextView)depthView.findViewById(R.id.cellValue)).setText("");

      return depthView;
   }

   private View getPositionView() {
      
      if (equipmentHistory != null && equipmentHistory.getPosition() != null) {
         
         // Default-locale DecimalFormat keeping up to one fractional digit, so 87.0 shows "87°"
         // and 123.46 shows "123.5°".
         NumberFormat nf = new DecimalFormat();
         nf.setMaximumFractionDigits(1);
         nf.setMinimumFractionDigits(0);
         
         ((TextView)positionView.findViewById(R.id.cellValue)).setText(String.format("%s\u00b0", nf.format(equipmentHistory.getPosition().doubleValue())));               
      }
      else
        ((TextView)positionView.findViewById(R.id.cellValue)).setText("");
      
      return positionView;
   }

   private View getWaterView() {
      
      if (equipmentHistory != null) {
         
         ((TextView)waterView.findViewById(R.id.cellValue)).setText(equipmentHistory.getWaterDescription());
      }
      else
         ((TextView)waterView.findViewById(R.id.cellValue)).setText("");
      
      return waterView;
   }
   
    private View getAccesoryView() {
      
       if (equipmentHistory != null){
         
          // Joins accessory1, accessory2 and chemigation with single spaces and skips nulls; for
          // example null, "A", "B" give "A B".
          StringBuilder accessoriesValue = new StringBuilder();
          
          if (equipmentHistory.getAccessory1() != null)
          {
             accessoriesValue.append(equipmentHistory.getAccessory1());
          }
          
          if (equipmentHistory.getAccessory2() != null)
          {
             // Adds a separator only when text is already present, so the result never starts with
             // a space.
             if (accessoriesValue.length() > 0)
                accessoriesValue.append(" ");
             
             accessoriesValue.append(equipmentHistory.getAccessory2());
          }

          if (equipmentHistory.getChemigation() != null)
          {
             if (accessoriesValue.length() > 0)
                accessoriesValue.append(" ");
             
             accessoriesValue.append(equipmentHistory.getChemigation());
          }
          
          if (accessoriesValue.length() > 0)
          {
             ((TextView)accessoryView.findViewById(R.id.cellValue)).setText(accessoriesValue);
          }
          else
          {
             ((TextView)accessoryView.findViewById(R.id.cellValue)).setText("");
          }          
       }
       else
         ((TextView)accessoryView.findViewById(R.id.cellValue)).setText("");
      
      return accessoryView;
   }
       
   /**
    * A null value gives an empty string. Otherwise a default-locale DecimalFormat with grouping
    * formats the value and the unit is appended with no space. Extra high-order integer digits are
    * dropped, so 1234.56 with limits 3 and 1 gives "234.6".
    */
   private String getNumericValueWithUnit(Double value, String unit, int maxIntDigits, int maxFracDigits){

      String uomString;

      if (value == null)
         uomString = "";

      /*
       * Create double in format: #.#X, where X is the UOM
       */
      else {

         DecimalFormat format = new DecimalFormat();

         format.setMaximumIntegerDigits    (maxIntDigits);
         format.setMaximumFractionDigits   (maxFracDigits);
         uomString = String.format         ("%s%s", format.format(value), unit);
      }

      return uomString;

   }

   /**
    * Every header uses view type 0.
    */
   @Override
   public int getItemViewType(int section) {

      // Header view
      return 0;
   }

   /**
    * Every cell uses view type 1.
    */
   @Override
   public int getItemViewType(int section, int row) {

      // Cell view
      return 1;
   }

   @Override
   public int getViewTypeCount() {

      // 0 = header view, 1 = cell view
      return 3;
   }

   /**
    * Every row maps to the same loaded history object.
    */
   @Override
   public Object getItem(int section, int row) {

      return equipmentHistory;
   }

   /**
    * Every row reports the id of the loaded history.
    */
   @Override
   public long getItemId(int section, int row) {

      return equipmentHistory.getId();
   }

   @Override
   public boolean hasStableIds() {

      return true;
   }

   /**
    * Rows are display-only, so none can be clicked.
    */
   @Override
   public boolean isEnabled(int section, int row) {

      return false;
   }

   /**
    * No row can be selected.
    */
   @Override
   public boolean isSelectable(int section, int row) {

      return false;
   }

}
