/*
 * Builds a read-only, grouped help legend that pairs icons and sample equipment drawings with
 * explanatory text, and narrows it to matching rows as the user types in a filter box.
 * onCreateView installs a GroupedListAdapter backed by this fragment, wires the title-bar button
 * and filter view, and calls createSections, which empties allSections and refills it with seven
 * sections in display order. Every grouped-list callback reads the sections field, which points
 * either at allSections or at filteredSections, the latter rebuilt by onFilter. A receiver
 * registered in onResume and unregistered in onPause rebuilds the sections on a
 * CONFIGURATION_UPDATE broadcast, so the equipment rows read from the local database are read
 * again.
 */
package com.ellanex.fieldnet.android.app.help;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellanex.fieldnet.android.Analytics;
import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.GPIOTypeDAO;
import com.ellanex.fieldnet.android.model.CommStatus;
import com.ellanex.fieldnet.android.model.EquipmentDirection;
import com.ellanex.fieldnet.android.model.GPIOType;
import com.ellanex.fieldnet.android.model.PumpState;
import com.ellanex.fieldnet.android.view.GroupedListAdapter;
import com.ellanex.fieldnet.android.view.GroupedListDataSource;
import com.ellanex.fieldnet.android.view.Theme;
import com.ellanex.fieldnet.android.view.widget.EquipmentView;
import com.ellanex.fieldnet.android.view.widget.FilterView;
import com.ellanex.fieldnet.android.view.widget.ImageButton;
import com.ellanex.fieldnet.android.view.widget.LateralView;
import com.ellanex.fieldnet.android.view.widget.PivotView;
import com.ellanex.fieldnet.android.view.widget.PumpStationView;
import com.ellanex.fieldnet.android.view.widget.PumpView;
import com.ellanex.fieldnet.android.view.widget.TitleBar;

import java.util.LinkedList;
import java.util.List;

/**
 * The help fragment.
 */
public class HelpFragment extends ListFragment implements
    GroupedListDataSource,
    FilterView.FilterListener {
  
  /** All help sections. */
  private final List<HelpSection> allSections = new LinkedList<HelpSection>();

  /** The help sections matching the current filter. */
  private final List<HelpSection> filteredSections = new LinkedList<HelpSection>();

  /** The sections. */
  private List<HelpSection> sections = allSections;

  /** The configuration update. */
  private BroadcastReceiver configurationUpdate = new BroadcastReceiver() {
    // Runs only while the receiver is registered, that is between onResume and onPause.
    @Override
    public void onReceive(Context context, Intent intent) {
      // Skips the rebuild when the fragment is detached, because getString and getActivity, used
      // throughout createSections, need an attached activity.
      if((isAdded()) && (getActivity() != null)) {
        // Handing the list the adapter it already has makes the ListView reset and query the
        // counts again; the sections are rebuilt right after this call.
        setListAdapter(getListAdapter());
        createSections();
      }
    }
  };
  
  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The adapter reads its data from this fragment through the GroupedListDataSource callbacks,
    // so it works from whatever list the sections field points at when it draws.
    setListAdapter(new GroupedListAdapter(this));
    
    final View view = inflater.inflate(R.layout.nav_list, container, false);
    final ListView list = (ListView) view.findViewById(android.R.id.list);
    // A transparent cache colour hint and drawing-cache background keep the list from painting a
    // solid colour behind rows while it scrolls.
    list.setCacheColorHint(getResources().getColor(android.R.color.transparent));
    list.setDrawingCacheBackgroundColor(getResources().getColor(android.R.color.transparent));

    // setup the title bar
    TitleBar titleBar = (TitleBar) view.findViewById(R.id.title_bar);
    // The only title-bar action opens the full website in whatever app handles an ACTION_VIEW
    // intent for that URI.
    Button fullSiteButton = new ImageButton(R.drawable.full_site, getActivity());
    fullSiteButton.setBackgroundDrawable(Theme.createTitleBarButtonDrawable(getActivity()));
    fullSiteButton.setOnClickListener(new android.view.View.OnClickListener() {
      public void onClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.irrigation.example")));
      }
    });
    titleBar.setRightView(fullSiteButton);

    // setup the filter view
    FilterView filterView = (FilterView) view.findViewById(R.id.filter);
    // Typing in the filter view calls onFilter on this fragment.
    filterView.setListener(this);
    
    // Sections are built after the adapter is set but before the view is returned, so they are in
    // place when the list first asks for its counts.
    createSections();
    return view;
  }
  
  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onResume()
   */
  public void onResume() {
    super.onResume();
    // Registered here and unregistered in onPause so the broadcast is received only while the
    // fragment is in the foreground; each pause follows a resume, so unregisterReceiver never sees
    // a receiver that isn't registered.
    getActivity().registerReceiver(configurationUpdate, new IntentFilter("CONFIGURATION_UPDATE"));
    Analytics.getAnalytics(this.getActivity()).trackPageView("/help_tab/help");
  }

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onPause()
   */
  public void onPause() {
    super.onPause();
    // Hides the soft keyboard, which the filter field may have opened, before the fragment leaves
    // the screen; if no view has focus there is no window token, and the step is skipped.
    InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
    View focus = getActivity().getWindow().getCurrentFocus();
    if(focus != null) {
      mgr.hideSoftInputFromWindow(focus.getWindowToken(), 0); 
    }
    getActivity().unregisterReceiver(configurationUpdate);
  }
  
  /**
   * Creates the sections.
   */
  private void createSections() {
    // Clearing first keeps a rebuild from a configuration broadcast from appending a second copy
    // of every section. The calls below run in display order: menu, map, equipment, pivot,
    // lateral, drip and pumps.
    allSections.clear();
    
    // create the menu help section
    createMenuSections();
    
    // create the map section
    createMapSection();

    // create the equipment section
    createEqipmentSection();
    
    // create the pivot help section
    createPivotSection();

    // create the lateral help section
    createLateralSection();
    
    // create the drip control section
    createDripControllSection();
    
    // create the pump sections
    createPumpSection();
  }

  /**
   * Creates the drip controll section.
   */
  private void createDripControllSection() {
    HelpSection dripController = new HelpSection(getString(R.string.irrigation_system_drip));
    
    // images and strings are parallel arrays matched by index, for example index 2 pairs the
    // stopped drawable with the Off_or_Offline text. The loop runs over images.length, so strings
    // needs at least as many entries, or the loop throws ArrayIndexOutOfBoundsException.
    int[] images = new int[] {
        R.drawable.help_drip_controller_running,
        R.drawable.help_drip_controller_chem,
        R.drawable.help_drip_controller_stopped,
        R.drawable.help_drip_controller_alert,
        R.drawable.help_action_stop,
        R.drawable.help_action_pause,
        R.drawable.help_action_run
    };
    
    int[] strings = new int[] {
        R.string.irrigating,
        R.string.irrigating_with_chemical,
        R.string.Off_or_Offline,
        R.string.drip_has_alert,
        R.string.stop_the_current_plan,
        R.string.pause_the_current_plan,
        R.string.run_the_current_plan
    };
    
    for(int i = 0; i < images.length; i++) {
      dripController.getCells().add(new ImageCell(images[i], getString(strings[i])));
    }
    
    // Each create method builds its section fully and only then appends it, so the section shows
    // up in allSections complete.
    allSections.add(dripController);
  }

  /**
   * Creates the pump section.
   */
  private void createPumpSection() {
    // Each cell is an anonymous subclass whose configure method styles the sample view it draws;
    // an empty body leaves the view as constructed. The first four cells show a whole pump station
    // and the last five a single pump.
    HelpSection pumps = new HelpSection(getString(R.string.pump_station));
    
    pumps.getCells().add(new PumpStationCell(getString(R.string.pump_station_running)) {
      public void configurePump(PumpStationView pump) {
      }
    });
    
    pumps.getCells().add(new PumpStationCell(getString(R.string.pump_station_alert)) {
      public void configurePump(PumpStationView pump) {
        pump.setColor(getActivity().getResources().getColor(R.color.red));
      }
    });
    
    pumps.getCells().add(new PumpStationCell(getString(R.string.pump_station_chemical)) {
      public void configurePump(PumpStationView pump) {
        pump.setColor(getActivity().getResources().getColor(R.color.orange));
      }
    });
    
    pumps.getCells().add(new PumpStationCell(getString(R.string.pump_station_off)) {
      public void configurePump(PumpStationView pump) {
        pump.setColor(getActivity().getResources().getColor(R.color.gray));
      }
    });

    pumps.getCells().add(new PumpCell(getString(R.string.specific_pump_running)) {
      public void configurePump(PumpView pump) {
      }
    });

    pumps.getCells().add(new PumpCell(getString(R.string.specific_pump_alert)) {
      public void configurePump(PumpView pump) {
        pump.setColor(getActivity().getResources().getColor(R.color.red));
      }
    });

    pumps.getCells().add(new PumpCell(getString(R.string.specific_pump_off)) {
      public void configurePump(PumpView pump) {
        pump.setColor(getActivity().getResources().getColor(R.color.gray));
      }
    });

    pumps.getCells().add(new PumpCell(getString(R.string.specific_pump_regulate_pump)) {
      public void configurePump(PumpView pump) {
        // Regulating and locked-out are shown through the pump state; the locked sample is also
        // greyed.
        pump.setPumpState(PumpState.REGULATING);
      }
    });

    pumps.getCells().add(new PumpCell(getString(R.string.specific_pump_locked_out)) {
      public void configurePump(PumpView pump) {
        pump.setPumpState(PumpState.LOCKED);
        pump.setColor(getActivity().getResources().getColor(R.color.gray));
      }
    });

    allSections.add(pumps);
  }

  /**
   * Creates the lateral section.
   */
  private void createLateralSection() {
    HelpSection lateral = new HelpSection(getString(R.string.lateral_irrigation_system));
    // The first two images use CENTER scaling and the rest use the two-argument ImageCell
    // constructor.
    lateral.getCells().add(new ImageCell(R.drawable.lateral_position, getString(R.string.current_position), ImageView.ScaleType.CENTER));
    lateral.getCells().add(new ImageCell(R.drawable.lateral_duration, getString(R.string.full_run_time), ImageView.ScaleType.CENTER));
    lateral.getCells().add(new ImageCell(R.drawable.lateral_forward_black, getString(R.string.forward_direction_status_or_control)));
    lateral.getCells().add(new ImageCell(R.drawable.lateral_reverse_black, getString(R.string.reverse_direction_status_or_control)));
    lateral.getCells().add(new ImageCell(R.drawable.stop_black, getString(R.string.stop_status_or_control)));
    lateral.getCells().add(new ImageCell(R.drawable.flow_black, getString(R.string.wet_or_dry_status_or_control)));
    lateral.getCells().add(new ImageCell(R.drawable.lateral_pump_black, getString(R.string.pump_engine_status)));
    lateral.getCells().add(new ImageCell(R.drawable.lateral_service_stop_black, getString(R.string.service_stop_based_on_position)));
    lateral.getCells().add(new ImageCell(R.drawable.auto_repeat_stop_black, getString(R.string.repeat_service_stop)));
  
    // All five lateral samples share the same size, position (0.5), service stop (0.95) and trail
    // (0 to 0.5). They differ only in body colour and, for the stopped sample, direction.
    lateral.getCells().add(new LateralCell(getString(R.string.running_dry)) {
      public void configureLateral(LateralView view) {
        view.setColor(Color.argb(255, 138, 196, 61));
        view.setDetailLevel(EquipmentView.EquipmentDetailLevel.LIST);
        view.setWidth(787);
        view.setHeight(386);
        view.setPositionPercent(.5f);
        view.setPositionColor(getActivity().getResources().getColor(android.R.color.black));
        view.setServiceStopPercent(.95f);
        view.setTrailStartPercent(0);
        view.setTrailStopPercent(.5f);
        // darker reads view.getColor(), so this line has to stay after setColor, otherwise the
        // border is derived from the previous colour.
        view.setBorderColor(AndroidUtils.getInstance().darker(view.getColor()));
        view.setDirection(EquipmentDirection.FORWARD);
      }
    });
    
    lateral.getCells().add(new LateralCell(getString(R.string.running_wet)) {
      public void configureLateral(LateralView view) {
        view.setColor(Color.argb(255, 36, 153, 245));
        view.setDetailLevel(EquipmentView.EquipmentDetailLevel.LIST);
        view.setWidth(787);
        view.setHeight(386);
        view.setPositionPercent(.5f);
        view.setPositionColor(getActivity().getResources().getColor(android.R.color.black));
        view.setServiceStopPercent(.95f);
        view.setTrailStartPercent(0);
        view.setTrailStopPercent(.5f);
        view.setBorderColor(AndroidUtils.getInstance().darker(view.getColor()));
        view.setDirection(EquipmentDirection.FORWARD);
      }
    });
    
    lateral.getCells().add(new LateralCell(getString(R.string.running_with_accessory_or_chemical)) {
      public void configureLateral(LateralView view) {
        view.setColor(Color.argb(255, 255, 102, 0));
        view.setDetailLevel(EquipmentView.EquipmentDetailLevel.LIST);
        view.setWidth(787);
        view.setHeight(386);
        view.setPositionPercent(.5f);
        view.setPositionColor(getActivity().getResources().getColor(android.R.color.black));
        view.setServiceStopPercent(.95f);
        view.setTrailStartPercent(0);
        view.setTrailStopPercent(.5f);
        view.setBorderColor(AndroidUtils.getInstance().darker(view.getColor()));
        view.setDirection(EquipmentDirection.FORWARD);
      }
    });

    lateral.getCells().add(new LateralCell(getString(R.string.has_alert)) {
      public void configureLateral(LateralView view) {
        view.setColor(Color.argb(255, 191, 38, 43));
        view.setDetailLevel(EquipmentView.EquipmentDetailLevel.LIST);
        view.setWidth(787);
        view.setHeight(386);
        view.setPositionPercent(.5f);
        view.setPositionColor(getActivity().getResources().getColor(android.R.color.black));
        view.setServiceStopPercent(.95f);
        view.setTrailStartPercent(0);
        view.setTrailStopPercent(.5f);
        view.setBorderColor(AndroidUtils.getInstance().darker(view.getColor()));
        view.setDirection(EquipmentDirection.FORWARD);
      }
    });
    
    lateral.getCells().add(new LateralCell(getString(R.string.stopped)) {
      public void configureLateral(LateralView view) {
        view.setColor(getActivity().getResources().getColor(R.color.gray));
        view.setDetailLevel(EquipmentView.EquipmentDetailLevel.LIST);
        view.setWidth(787);
        view.setHeight(386);
        view.setPositionPercent(.5f);
        view.setPositionColor(getActivity().getResources().getColor(android.R.color.black));
        view.setServiceStopPercent(.95f);
        view.setTrailStartPercent(0);
        view.setTrailStopPercent(.5f);
        view.setBorderColor(AndroidUtils.getInstance().darker(view.getColor()));
        // The only lateral sample whose direction is STOPPED; the other four are FORWARD.
        view.setDirection(EquipmentDirection.STOPPED);
      }
    });

    allSections.add(lateral);
  }

  /**
   * Creates the pivot section.
   */
  private void createPivotSection() {
    HelpSection pivot = new HelpSection(getString(R.string.pivot_irrigation_system));
    // The current-position image uses MATRIX scaling and the circle-time image CENTER, unlike the
    // lateral section, which centres both.
    pivot.getCells().add(new ImageCell(R.drawable.angle, getString(R.string.current_position), ImageView.ScaleType.MATRIX));
    pivot.getCells().add(new ImageCell(R.drawable.duration, getString(R.string.circle_time), ImageView.ScaleType.CENTER));
    pivot.getCells().add(new ImageCell(R.drawable.forward_black, getString(R.string.forward_direction_status_or_control)));
    pivot.getCells().add(new ImageCell(R.drawable.reverse_black, getString(R.string.reverse_direction_status_or_control)));
    pivot.getCells().add(new ImageCell(R.drawable.started_black, getString(R.string.started_status_or_control)));
    pivot.getCells().add(new ImageCell(R.drawable.stop_black, getString(R.string.stop_status_or_control)));
    pivot.getCells().add(new ImageCell(R.drawable.flow_black, getString(R.string.wet_or_dry_status_or_control)));
    pivot.getCells().add(new ImageCell(R.drawable.direction_black, getString(R.string.service_stop_based_on_position)));
    pivot.getCells().add(new ImageCell(R.drawable.auto_repeat_stop_black, getString(R.string.repeat_service_stop)));

    // All five pivot samples have direction STOPPED and differ in colour, service angle and
    // current and trail angles. Running-wet is the only one given a service angle other than -1,
    // namely 270.
    pivot.getCells().add(new PivotCell(getString(R.string.running_dry)) {
      public void configurePivot(PivotView view) {
        view.setColor(Color.argb(255, 138, 196, 61));
        view.setDetailLevel(EquipmentView.EquipmentDetailLevel.LIST);
        view.setServiceAngle(-1);
        view.setCurrentAngle(45);
        view.setTrailStartAngle(45);
        view.setTrailStopAngle(135);
        view.setBorderColor(AndroidUtils.getInstance().darker(view.getColor()));
        view.setDirection(EquipmentDirection.STOPPED);
      }
    });
    
    pivot.getCells().add(new PivotCell(getString(R.string.running_wet)) {
      public void configurePivot(PivotView view) {
        view.setColor(Color.argb(255, 36, 153, 245));
        view.setDetailLevel(EquipmentView.EquipmentDetailLevel.LIST);
        view.setServiceAngle(270);
        view.setCurrentAngle(225);
        view.setTrailStartAngle(90);
        view.setTrailStopAngle(135);
        view.setBorderColor(AndroidUtils.getInstance().darker(view.getColor()));
        view.setDirection(EquipmentDirection.STOPPED);
      }
    });
    
    pivot.getCells().add(new PivotCell(getString(R.string.running_with_accessory_or_chemical)) {
      public void configurePivot(PivotView view) {
        view.setColor(Color.argb(255, 255, 102, 0));
        view.setDetailLevel(EquipmentView.EquipmentDetailLevel.LIST);
        view.setServiceAngle(-1);
        view.setCurrentAngle(315);
        view.setTrailStartAngle(90);
        // The only pivot sample given a negative trail stop angle, -135.
        view.setTrailStopAngle(-135);
        view.setBorderColor(AndroidUtils.getInstance().darker(view.getColor()));
        view.setDirection(EquipmentDirection.STOPPED);
      }
    });

    pivot.getCells().add(new PivotCell(getString(R.string.has_alert)) {
      public void configurePivot(PivotView view) {
        view.setColor(Color.argb(255, 191, 38, 43));
        view.setDetailLevel(EquipmentView.EquipmentDetailLevel.LIST);
        view.setServiceAngle(-1);
        view.setCurrentAngle(135);
        view.setTrailStartAngle(225);
        view.setTrailStopAngle(270);
        view.setBorderColor(AndroidUtils.getInstance().darker(view.getColor()));
        view.setDirection(EquipmentDirection.STOPPED);
      }
    });
    
    // The stopped sample uses a fixed black border, not one derived through darker, and a trail
    // from 0 to 361.
    pivot.getCells().add(new PivotCell(getString(R.string.stopped)) {
      public void configurePivot(PivotView view) {
        view.setColor(getActivity().getResources().getColor(R.color.gray));
        view.setDetailLevel(EquipmentView.EquipmentDetailLevel.LIST);
        view.setServiceAngle(-1);
        view.setCurrentAngle(0);
        view.setTrailStartAngle(0);
        view.setTrailStopAngle(361);
        view.setBorderColor(getActivity().getResources().getColor(android.R.color.black));
        view.setDirection(EquipmentDirection.STOPPED);
      }
    });

    // The end-gun images come after the pivot drawings, so a filter that keeps the whole pivot
    // section still shows them last.
    pivot.getCells().add(new ImageCell(R.drawable.help_endgun_dry, getString(R.string.help_end_gun_dry)));
    pivot.getCells().add(new ImageCell(R.drawable.help_endgun_wet, getString(R.string.help_end_gun_wet)));
    
    allSections.add(pivot);
  }

  /**
   * Creates the eqipment section.
   */
  private void createEqipmentSection() {
    // Fixed rows come first, one per equipment kind, then one row for each GPIO type stored in the
    // local database.
    HelpSection equipment = new HelpSection(getString(R.string.equipment));
    
    // Both samples are grey with a black border. The lateral sample passes -1 for service stop and
    // both trail bounds, which the pivot and lateral sections never do.
    equipment.getCells().add(new PivotCell(getString(R.string.pivot_irrigation_system)) {
      public void configurePivot(PivotView view) {
        view.setColor(getActivity().getResources().getColor(R.color.gray));
        view.setDetailLevel(EquipmentView.EquipmentDetailLevel.LIST);
        view.setServiceAngle(-1);
        view.setCurrentAngle(135);
        view.setTrailStartAngle(135);
        view.setTrailStopAngle(361);
        view.setBorderColor(getActivity().getResources().getColor(android.R.color.black));
        view.setDirection(EquipmentDirection.STOPPED);
      }
    });
    
    equipment.getCells().add(new LateralCell(getString(R.string.lateral_irrigation_system)) {
      public void configureLateral(LateralView view) {
        view.setColor(getActivity().getResources().getColor(R.color.gray));
        view.setDetailLevel(EquipmentView.EquipmentDetailLevel.LIST);
        view.setWidth(787);
        view.setHeight(386);
        view.setPositionPercent(.8f);
        view.setPositionColor(getActivity().getResources().getColor(android.R.color.black));
        view.setServiceStopPercent(-1);
        view.setTrailStartPercent(-1);
        view.setTrailStopPercent(-1);
        view.setBorderColor(getActivity().getResources().getColor(android.R.color.black));
        view.setDirection(EquipmentDirection.STOPPED);
      }
    });
    
    equipment.getCells().add(new ImageCell(R.drawable.help_drip_controller, getString(R.string.irrigation_system_drip)));
    
    equipment.getCells().add(new PumpStationCell(getString(R.string.pump_station)) {
      public void configurePump(PumpStationView pump) {
        pump.setColor(getActivity().getResources().getColor(android.R.color.black));
      }
    });

    equipment.getCells().add(new ImageCell(R.drawable.help_soil, getString(R.string.soil_water_station)));
    equipment.getCells().add(new ImageCell(R.drawable.help_weather, getString(R.string.climate_station_or_weather_underground)));
    equipment.getCells().add(new ImageCell(R.drawable.help_rainfall, getString(R.string.rainfall_station_or_rain_bucket)));
    equipment.getCells().add(new ImageCell(R.drawable.io_help, getString(R.string.sensor_and_relays)));

    // The database is read on the calling thread, both from onCreateView and from the broadcast
    // receiver.
    SQLiteDatabase db = DAO.getInstance().getDatabase(getActivity());
    List<GPIOType> gpioTypes = DAO.getInstance().getDAO(GPIOTypeDAO.class).read(db);
    // Rows follow the order in which read returns the types; an empty result adds no rows.
    for(GPIOType gpioType : gpioTypes) {
      Drawable icon = gpioType.getIcon(getActivity());
      // A type whose icon getIcon cannot supply still gets a row, drawn with the generic
      // sensor-and-relay drawable, and a warning with its icon path is logged.
      if(icon == null) {
        Log.w(getClass().getName(), "Help GPIO icon not cached: " + gpioType.getIconPath());
        equipment.getCells().add(new ImageCell(R.drawable.io_help, gpioType.getDescription()));
      } else {
        // This ImageCell constructor takes a Drawable instead of a resource id, since the icon
        // comes from the type and not from the app's resources.
        equipment.getCells().add(new ImageCell(icon, gpioType.getDescription()));
      }
    }
    
    allSections.add(equipment);
  }

  /**
   * Creates the map section.
   */
  private void createMapSection() {
    // Eight image rows, for the map controls, the three flag colours and the three zone states.
    HelpSection map = new HelpSection(getString(R.string.map));
    map.getCells().add(new ImageCell(R.drawable.layers_black, getString(R.string.map_change_map_layer_type)));
    map.getCells().add(new ImageCell(R.drawable.pointer_black, getString(R.string.map_current_location_description)));
    map.getCells().add(new ImageCell(R.drawable.flag_red, getString(R.string.pivot_and_lateral_irrigation_system)));
    map.getCells().add(new ImageCell(R.drawable.flag_green, getString(R.string.pump_station)));
    map.getCells().add(new ImageCell(R.drawable.flag_purple, getString(R.string.sensor_and_relays)));
    map.getCells().add(new ImageCell(R.drawable.help_zone_on, getString(R.string.zone_is_irrigating_or_has_already_Irrigated)));
    map.getCells().add(new ImageCell(R.drawable.help_zone_off, getString(R.string.zone_has_not_yet_irrigated_or_will_not_irrigate)));
    map.getCells().add(new ImageCell(R.drawable.help_zone_alert, getString(R.string.zone_has_an_alert)));
    
    allSections.add(map);
  }

  /**
   * Creates the menu sections.
   */
  private void createMenuSections() {
    // The first seven rows match the app's navigation icons, including the full-site icon the
    // title bar uses.
    HelpSection menu = new HelpSection(getString(R.string.menu));
    menu.getCells().add(new ImageCell(R.drawable.help_black, getString(R.string.displays_this_help_screen)));
    menu.getCells().add(new ImageCell(R.drawable.full_site, getString(R.string.view_full_website)));
    menu.getCells().add(new ImageCell(R.drawable.list_black, getString(R.string.shows_a_list_of_equipment)));
    menu.getCells().add(new ImageCell(R.drawable.map_black, getString(R.string.shows_map_view_of_equipment)));
    menu.getCells().add(new ImageCell(R.drawable.alert_black, getString(R.string.shows_a_list_of_alerts)));
    menu.getCells().add(new ImageCell(R.drawable.settings_black, getString(R.string.shows_profile_for_updating)));
    menu.getCells().add(new ImageCell(R.drawable.logout, getString(R.string.log_out_of_application)));
    // Connection rows draw an indicator for a CommStatus rather than an image; all four statuses
    // appear, in green, yellow, red and gray order.
    menu.getCells().add(new ConnectionCell(CommStatus.GREEN, getString(R.string.comm_status_green_description)));
    menu.getCells().add(new ConnectionCell(CommStatus.YELLOW, getString(R.string.comm_status_yellow_description)));
    menu.getCells().add(new ConnectionCell(CommStatus.RED, getString(R.string.comm_status_red_description)));
    menu.getCells().add(new ConnectionCell(CommStatus.GRAY, getString(R.string.comm_status_gray_description)));
    menu.getCells().add(new ImageCell(R.drawable.poll_black, getString(R.string.poll_button_description)));
    allSections.add(menu);
  }

  /**
   * {@inheritDoc}
   */
  public void onFilter(String f) {
    String filter;
    
    // A null, empty or whitespace-only filter restores the full list and leaves filteredSections
    // as it was.
    if((f == null) || f.trim().length() == 0) {
      sections = allSections;
    } else {
      // Only the emptiness test trims; the text is matched as typed, so a leading or trailing
      // space has to match too. Both sides are lower-cased, so matching ignores case.
      filter = f.toLowerCase();
      // filteredSections is reused on every keystroke, so it is cleared before it is refilled from
      // allSections.
      filteredSections.clear();
      for(HelpSection section : allSections) {
        // A section whose title contains the filter is kept whole, as the same object with every
        // cell, even those whose text does not match.
        if(section.getTitle().toLowerCase().contains(filter)) {
          filteredSections.add(section);
        } else {
          // Otherwise a new section with the same title gets only the matching cells; the cell
          // objects are shared with allSections, not copied. For example, the filter "alert" keeps
          // just the rows whose text contains "alert".
          HelpSection filteredSection = new HelpSection(section.getTitle());
          for(HelpCell cell : section.getCells()) {
            if(cell.getText().toLowerCase().contains(filter)) {
              filteredSection.getCells().add(cell);
            }
          }
          // Sections with no matching cells are dropped, so the list shows no empty headers.
          if(!filteredSection.getCells().isEmpty()) {
            filteredSections.add(filteredSection);
          }
        }
      }
      // From here on every data-source callback reads the filtered list, until a blank filter
      // switches back.
      sections = filteredSections;
    }
    
    // Handing the list the adapter it already has makes the ListView reset and query the new
    // counts from the sections field.
    setListAdapter(getListAdapter());
  }
  
  /**
   * The Class HelpSection.
   */
  private class HelpSection {
    
    /** The title. */
    private final String title;
    
    /** The cells. */
    private final List<HelpCell> cells = new LinkedList<HelpCell>();
    
    /**
     * Instantiates a new help section.
     *
     * @param title the title
     */
    private HelpSection(String title) {
      // The title is fixed; the cells are added later through getCells.
      this.title = title;
    }
    
    /**
     * Gets the title.
     *
     * @return the title
     */
    public String getTitle() {
      return title;
    }
    
    /**
     * Gets the cells.
     *
     * @return the cells
     */
    public List<HelpCell> getCells() {
      // Returns the live list, not a copy; builders and onFilter add cells through it.
      return cells;
    }
  }

  /* (non-Javadoc)
   * @see com.ellanex.fieldnet.android.view.GroupedListDataSource#getNumberOfSections()
   */
  public int getNumberOfSections() {
    // Reads whichever list sections points at, so counts follow the current filter.
    return(sections.size());
  }

  /* (non-Javadoc)
   * @see com.ellanex.fieldnet.android.view.GroupedListDataSource#getNumberOfRows(int)
   */
  public int getNumberOfRows(int section) {
    // The section index must be below getNumberOfSections for the current list, or get throws.
    return(sections.get(section).getCells().size());
  }

  /* (non-Javadoc)
   * @see com.ellanex.fieldnet.android.view.GroupedListDataSource#getHeaderView(int, android.view.View)
   */
  public View getHeaderView(int section, View view) {
    // A recycled header view is reused and only its text is replaced; a new one is inflated only
    // when none is given.
    if(view == null) {
      view = View.inflate(getActivity(), R.layout.list_header, null);
    }

    TextView label = (TextView) view.findViewById(R.id.listHeaderText);
    HelpSection helpSection = sections.get(section);
    label.setText(helpSection.getTitle());

    return(view);
  }

  /* (non-Javadoc)
   * @see com.ellanex.fieldnet.android.view.GroupedListDataSource#getCellView(int, int, android.view.View)
   */
  public View getCellView(int section, int row, View view) {
    // The recycled view is ignored; each cell builds its view anew from the activity.
    HelpCell cell = sections.get(section).getCells().get(row);
    return(cell.getCellView(getActivity()));
  }
  
  /* (non-Javadoc)
   * @see com.ellanex.fieldnet.android.view.GroupedListDataSource#getItemViewType(int)
   */
  public int getItemViewType(int section) {
    // Headers use view type 0 and cells type 1, so the count below is 2.
    return(0);
  }

  /* (non-Javadoc)
   * @see com.ellanex.fieldnet.android.view.GroupedListDataSource#getItemViewType(int, int)
   */
  public int getItemViewType(int section, int row) {
    return(1);
  }

  /* (non-Javadoc)
   * @see com.ellanex.fieldnet.android.view.GroupedListDataSource#getViewTypeCount()
   */
  public int getViewTypeCount() {
    return(2);
  }

  /* (non-Javadoc)
   * @see com.ellanex.fieldnet.android.view.GroupedListDataSource#getItem(int, int)
   */
  public Object getItem(int section, int row) {
    // No row carries a model object; everything a row needs is in its HelpCell.
    return(null);
  }

  /* (non-Javadoc)
   * @see com.ellanex.fieldnet.android.view.GroupedListDataSource#getItemId(int, int)
   */
  public long getItemId(int section, int row) {
    // Every row has id 0, which is why hasStableIds returns false.
    return(0);
  }

  /* (non-Javadoc)
   * @see com.ellanex.fieldnet.android.view.GroupedListDataSource#hasStableIds()
   */
  public boolean hasStableIds() {
    return(false);
  }

  /* (non-Javadoc)
   * @see com.ellanex.fieldnet.android.view.GroupedListDataSource#isEnabled(int, int)
   */
  public boolean isEnabled(int section, int row) {
    // No row reacts to taps, since the list is only a legend.
    return(false);
  }

  /* (non-Javadoc)
   * @see com.ellanex.fieldnet.android.view.GroupedListDataSource#isSelectable(int, int)
   */
  public boolean isSelectable(int section, int row) {
    return(false);
  }

}
