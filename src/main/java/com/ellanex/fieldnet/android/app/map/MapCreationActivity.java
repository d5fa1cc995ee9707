/*
 * Shows the field equipment of the selected group on a Google map and keeps its markers in step
 * with the database. onResume builds fresh overlays and calls runQuery, which reads the equipment
 * and passes each item to addEquipment; that method picks a marker, a flag bitmap and an optional
 * overlay view by type, and drip controllers also load their zones into a separate zone overlay.
 * Between onResume and onPause, NotificationCenter notifications either rerun the query for a new
 * group or patch the existing annotations in place. Title bar buttons post a group notification,
 * toggle satellite imagery or request a single location fix.
 */
package com.ellanex.fieldnet.android.app.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsarix.android.map.Annotation;
import com.pelsarix.android.map.AnnotationsOverlay;
import com.pelsarix.android.os.Notification;
import com.pelsarix.android.os.NotificationCenter;
import com.pelsarix.android.os.NotificationListener;
import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.EquipmentDAO;
import com.ellanex.fieldnet.android.dao.ZoneDAO;
import com.ellanex.fieldnet.android.model.Zone;
import com.ellanex.fieldnet.android.model.equipment.DripControll;
import com.ellanex.fieldnet.android.model.equipment.Equipment;
import com.ellanex.fieldnet.android.model.equipment.GeneralIO;
import com.ellanex.fieldnet.android.model.equipment.Lateral;
import com.ellanex.fieldnet.android.model.equipment.Pivot;
import com.ellanex.fieldnet.android.model.equipment.PumpStation;
import com.ellanex.fieldnet.android.view.widget.GroupTitle;
import com.ellanex.fieldnet.android.view.widget.ImageButton;
import com.ellanex.fieldnet.android.view.widget.LateralView;
import com.ellanex.fieldnet.android.view.widget.PivotView;
import com.ellanex.fieldnet.android.view.widget.PumpView;
import com.ellanex.fieldnet.android.view.widget.TitleBar;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The activity is its own notification listener and location listener, so onPause must detach it
 * from both sources; otherwise callbacks would reach a paused activity.
 */
public class MapCreationActivity extends MapActivity implements NotificationListener, LocationListener {
    /**
     * Carries a Long group id as its object; handled in onNotification by rerunning the query and
     * fitting the map to the result.
     */
    public final static String MAP_GROUP_SELECTED = "MAP_GROUP_SELECTED";
    /**
     * Posted by the Groups title button; this class only sends it and never handles it.
     */
    public final static String MAP_GROUP_BUTTON_CLICKED = "MAP_GROUP_BUTTON_CLICKED";
    /**
     * Triggers a full reconciliation of the annotations against the equipment list of the current
     * group.
     */
    public final static String MAP_EQUIPMENT_LIST_UPDATE = "MAP_EQUIPMENT_LIST_UPDATE";
    /**
     * Its object must be a Collection of Long equipment ids whose annotations are refreshed.
     */
    public final static String MAP_EQUIPMENT_DETAIL_UPDATE = "MAP_EQUIPMENT_DETAIL_UPDATE";
    /**
     * Holds custom overlay views keyed by equipment id, used for pivots and laterals, whose
     * annotations carry no drawable of their own.
     */
    private final EquipmentOverlay equipmentOverlay = new EquipmentOverlay();
    private AnnotationsOverlay annotationsOverlay;
    private UserAnnotation userAnnotation;
    private GroupTitle groupTitle;

    private Button layersButton;

    private Button locationButton;

    private Button btnGroups;

    /**
     * Zero selects every piece of equipment in getEquipmentList; any other value restricts the
     * query to that group.
     */
    private long equipmentGroupId;

    /**
     * Static, so the flag bitmaps are decoded once and shared by every instance of the activity;
     * getBitmap fills it lazily.
     */
    private static final Map<String, Bitmap> flags = new HashMap<String, Bitmap>();

    /**
     * Set in a field initializer, so it runs during construction and before onCreate; getDripZones
     * reads zones through this handle.
     */
    private SQLiteDatabase db = DAO.getInstance().getDatabase(this);
    /**
     * Assigned in onResume, so the location button and onPause depend on onResume having run
     * first.
     */
    private LocationManager locationManager;
    private RelativeLayout llMapHelper;
    private Button btnHelpOk;
    private TextView tvHelp;
    private MapView mapView;
    /**
     * Zone markers for drip controllers; it is emptied only at the start of runQuery.
     */
    private ZoneOverLay zoneOverLay = new ZoneOverLay();
    private ZoneDAO zoneDAO = new ZoneDAO();

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated before any findViewById call below, or those lookups would
        // find no views.
        setContentView(R.layout.map_view);
        final TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        groupTitle = new GroupTitle(this);
        titleBar.setCenterView(groupTitle);
        // The button is kept in a field so the showcase overlay can disable it while the help is
        // on screen.
        btnGroups = titleBar.setLeftButton(getString(R.string.groups), new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                NotificationCenter.getInstance().postNotification(MAP_GROUP_BUTTON_CLICKED);
            }
        });

        // create layers button
        final StateListDrawable layersDrawable = new StateListDrawable();
        // The pressed state is added before the empty state set because a StateListDrawable uses
        // the first state that matches, and the empty set matches every state.
        layersDrawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(
                Color.parseColor("#393939")));
        layersDrawable
                .addState(new int[] {}, new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        layersButton = new ImageButton(R.drawable.layers, this);
        layersButton.setBackgroundDrawable(layersDrawable);
        layersButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Flips between satellite and map imagery; it starts as satellite, as set further
                // down in onCreate.
                mapView.setSatellite(!mapView.isSatellite());
            }
        });

        // create location buttons
        final StateListDrawable locationDrawable = new StateListDrawable();
        locationDrawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(
                Color.parseColor("#393939")));
        locationDrawable.addState(new int[] {}, new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        locationButton = new ImageButton(R.drawable.pointer, this);
        locationButton.setBackgroundDrawable(locationDrawable);
        locationButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Criteria criteria = new Criteria();
                // With empty criteria and enabledOnly true, a null result means no location
                // provider is enabled, so the user is shown the settings alert instead.
                if (locationManager.getBestProvider(criteria, true) != null) {
                    // Requests updates at most every 60000 ms or 100 m; onLocationChanged removes
                    // them after the first fix, so each click yields a single update.
                    locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 60000,
                            100.0f, MapCreationActivity.this);
                } else {
                    showLocationSettingsAlertToUser();
                }
            }
        });

        // Both buttons get weight 1 inside this row, so they share the right side of the title bar
        // equally.
        final LinearLayout rightViews = new LinearLayout(this);
        rightViews.setOrientation(LinearLayout.HORIZONTAL);
        rightViews.setLayoutParams(titleBar.newLayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT, Gravity.CENTER));
        locationButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) locationButton.getLayoutParams()).weight = 1;
        rightViews.addView(locationButton);
        layersButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) layersButton.getLayoutParams()).weight = 1;
        rightViews.addView(layersButton);
        titleBar.setRightView(rightViews);

        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        mapView.setSatellite(true);

        llMapHelper = (RelativeLayout) findViewById(R.id.llMapHelper);
        btnHelpOk = (Button) findViewById(R.id.btnHelpOk);
        tvHelp = (TextView) findViewById(R.id.tvHelp);

        // The help overlay is shown until the user confirms it once; confirming stores MAP_VISIT
        // so later visits skip it.
        if (!AndroidUtils.getInstance().hasMapVisited(this)) {
            displayShowCaseView();

        }
        btnHelpOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AndroidUtils.getInstance().savePreferences(MapCreationActivity.this, "MAP_VISIT", true);
                hideShowCaseView();
            }
        });

    }

    private void displayShowCaseView() {

        // Only tablets get these margins: the overlay is shifted by -80 and the help text is
        // placed above the OK button, with the converted values used as pixel margins.
        if (isTablet()) {
            FrameLayout.LayoutParams rlparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT);
            rlparams.setMargins((int) AndroidUtils.getInstance().convertPixelsToDp(-80, this), 0, 0, 0);
            llMapHelper.setLayoutParams(rlparams);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins((int) AndroidUtils.getInstance().convertPixelsToDp(-140, this), 0, 0,
                    (int) AndroidUtils.getInstance().convertPixelsToDp(330, this));
            params.addRule(RelativeLayout.ABOVE, R.id.btnHelpOk);
            params.addRule(RelativeLayout.ALIGN_LEFT, R.id.btnHelpOk);
            tvHelp.setLayoutParams(params);
        }
        // While the help is visible, the map and all three title buttons stop taking clicks;
        // hideShowCaseView restores exactly these four.
        llMapHelper.setVisibility(View.VISIBLE);
        mapView.setClickable(false);
        btnGroups.setClickable(false);
        locationButton.setClickable(false);
        layersButton.setClickable(false);
    }

    private void hideShowCaseView() {
        llMapHelper.setVisibility(View.GONE);
        mapView.setClickable(true);
        btnGroups.setClickable(true);
        locationButton.setClickable(true);
        layersButton.setClickable(true);
    }

    private boolean isTablet() {
        // The string resource is parsed with Boolean.parseBoolean, so only the text "true" in any
        // case counts as a tablet.
        return Boolean.parseBoolean(getResources().getString(R.string.IsTablet));
    }

    private void showLocationSettingsAlertToUser() {
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(getString(R.string.location_services_off_message));
        // A non-cancelable dialog can only be closed with its OK button.
        adb.setCancelable(false);
        adb.setTitle(getString(R.string.location_services));
        adb.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = adb.create();
        alert.show();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The user marker and the annotations overlay are rebuilt on each resume, before runQuery,
        // which clears and fills them.
        userAnnotation = new UserAnnotation(MapCreationActivity.this);
        annotationsOverlay = new AnnotationsOverlay(MapCreationActivity.this);
        runQuery(false);
        // The listener is registered after the first query, so list and detail updates apply to
        // overlays that are already filled.
        NotificationCenter.getInstance().addListener(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelsarix.android.os.NotificationListener#onNotification(com.pelsarix.android.os.Notification )
     */
    @Override
    public void onNotification(final Notification notification) {
        if (MAP_GROUP_SELECTED.equals(notification.getName())) {
            // The cast assumes the notification carries a Long; any other object type throws a
            // ClassCastException here.
            equipmentGroupId = (Long) notification.getObject();
            groupTitle.setGroup(equipmentGroupId, this);
            // Passing true makes the query fit the zoom and centre to the new group's equipment.
            runQuery(true);
        } else if (MAP_EQUIPMENT_LIST_UPDATE.equals(notification.getName())) {
            onEquipmentListUpdate(notification);
        } else if (MAP_EQUIPMENT_DETAIL_UPDATE.equals(notification.getName())) {
            onEquipmentDetailUpdate(notification);
        }
    }

    private void onEquipmentListUpdate(final Notification notification) {
        // Empty overlays mean runQuery has not yet installed them, so the update is ignored until
        // then.
        if (!mapView.getOverlays().isEmpty()) {
            final SQLiteDatabase db = DAO.getInstance().getDatabase(this);
            final Set<Long> foundIdentifiers = new HashSet<Long>();
            // Reconciles in three ways: existing annotations are updated, unknown equipment is
            // added, and afterwards annotations missing from the list are removed.
            for (final Equipment equipment : getEquipmentList(db)) {
                final EquipmentAnnotation annotation = (EquipmentAnnotation) annotationsOverlay.getAnnotation(equipment
                        .getId());
                if (annotation != null) {
                    annotation.updateFromEquipment(equipment);
                    if (equipment instanceof DripControll) {
                        getDripZones((DripControll) equipment);
                    }
                    // Only pivots and laterals have an overlay view, so for the other types this
                    // lookup returns null and is skipped.
                    final EquipmentOverlayView overlayView = equipmentOverlay.getView(equipment.getId());
                    if (overlayView != null) {
                        overlayView.getView().configureFromEquipment(equipment);
                    }
                } else {
                    addEquipment(equipment);
                }
                // Every id from the fresh list is recorded, whether updated or newly added, so the
                // removal pass keeps it.
                foundIdentifiers.add(equipment.getId());
            }
            // Only EquipmentAnnotation entries are considered, and each removal drops both the
            // annotation and any overlay view with the same id.
            for (final Annotation annotation : annotationsOverlay.getAnnotations()) {
                if (annotation instanceof EquipmentAnnotation) {
                    final EquipmentAnnotation equipmentAnnotation = (EquipmentAnnotation) annotation;
                    if (!foundIdentifiers.contains(equipmentAnnotation.getEquipment().getId())) {
                        annotationsOverlay.removeAnnotation(equipmentAnnotation.getEquipment().getId());
                        equipmentOverlay.removeView(equipmentAnnotation.getEquipment().getId());
                    }
                }
            }
            // Forces a redraw so updated markers show at once.
            mapView.invalidate();
        }
    }

    private void onEquipmentDetailUpdate(final Notification notification) {
        final SQLiteDatabase db = DAO.getInstance().getDatabase(this);
        // Unlike a list update, this only refreshes equipment that already has an annotation; ids
        // not on the map are read but never added.
        for (final long identifier : (Collection<Long>) notification.getObject()) {
            final Equipment equipment = DAO.getInstance().getDAO(EquipmentDAO.class).read(identifier, db);
            final EquipmentAnnotation annotation = (EquipmentAnnotation) annotationsOverlay.getAnnotation(equipment
                    .getId());
            if (annotation != null) {
                annotation.updateFromEquipment(equipment);
                if (equipment instanceof DripControll) {
                    getDripZones((DripControll) equipment);
                }
                final EquipmentOverlayView view = equipmentOverlay.getView(equipment.getId());
                if (view != null) {
                    view.getView().configureFromEquipment(equipment);
                }
            }
        }
        mapView.invalidate();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.location.LocationListener#onLocationChanged(android.location.Location)
     */
    @Override
    public void onLocationChanged(final Location location) {
        // Updates are removed first, so the location request started by the button delivers one
        // fix.
        locationManager.removeUpdates(this);
        // Degrees are turned into integer microdegrees, the unit GeoPoint expects; for example
        // 48.858 becomes 48858000.
        userAnnotation.setPoint(new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6)));
        int minlatitude = (int) (location.getLatitude() * 1E6);
        int maxlatitude = (int) (location.getLatitude() * 1E6);
        int minlongitude = (int) (location.getLongitude() * 1E6);
        int maxlongitude = (int) (location.getLongitude() * 1E6);

        double multiplier = 1.5;

        // The minimum and maximum values all come from this one fix, and the centre passed to
        // animateTo works out to the fix itself.
        mapView.getController().zoomToSpan(
                (int) (Math.abs(maxlatitude - minlatitude) * multiplier),
                (int) (Math.abs(maxlongitude - minlongitude) * multiplier));
        mapView.getController().animateTo(
                new GeoPoint((maxlatitude + minlatitude) / 2, (maxlongitude + minlongitude) / 2));
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
     */
    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
     */
    @Override
    public void onProviderEnabled(final String provider) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
     */
    @Override
    public void onProviderDisabled(final String provider) {
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // remove previous listeners
        NotificationCenter.getInstance().removeListener(this);
        // locationManager was obtained in onResume, so it is set whenever onPause runs.
        locationManager.removeUpdates(this);

    }

    private List<Equipment> getEquipmentList(final SQLiteDatabase db) {
        final EquipmentDAO dao = new EquipmentDAO();
        // dao.read returns all equipment; readByGroup filters by the selected id.
        return (equipmentGroupId == 0) ? dao.read(db) : dao.readByGroup(equipmentGroupId, db);

    }

    private void runQuery(final boolean fitToScreen) {

        // Bounds start at the opposite extremes so the first placed item sets all four; they are
        // kept as doubles but hold microdegree values.
        double minLatitude = Integer.MAX_VALUE;
        double maxLatitude = Integer.MIN_VALUE;
        double minLongitude = Integer.MAX_VALUE;
        double maxLongitude = Integer.MIN_VALUE;
        // Double.MIN_VALUE is the smallest positive double, so any positive width or height
        // replaces it.
        double maxSize = Double.MIN_VALUE;
        double maxHeight = Double.MIN_VALUE;

        // The overlays are emptied first so the map shows only the current group's equipment.
        equipmentOverlay.clear();
        annotationsOverlay.clear();
        zoneOverLay.clear();
        for (final Equipment equipment : getEquipmentList(DAO.getInstance().getDatabase(this))) {

            // Equipment without both coordinates is not placed and does not affect the bounds.
            if ((equipment.getLatitude() != null) && (equipment.getLongitude() != null)) {

                // Reads the point from the returned annotation, so this relies on addEquipment
                // having built one for the equipment's type.
                final Annotation annotation = addEquipment(equipment);
                final int latitudeE6 = annotation.getPoint().getLatitudeE6();
                final int longitudeE6 = annotation.getPoint().getLongitudeE6();

                maxSize = Math.max(equipment.getWidth(), maxSize);
                maxHeight = Math.max(equipment.getHeight(), maxHeight);
                maxLatitude = Math.max(latitudeE6, maxLatitude);
                minLatitude = Math.min(latitudeE6, minLatitude);
                maxLongitude = Math.max(longitudeE6, maxLongitude);
                minLongitude = Math.min(longitudeE6, minLongitude);

            }

        }

        // The user marker is added under key -1 after the equipment, in the same overlay.
        annotationsOverlay.addAnnotation(-1L, userAnnotation);

        // The overlays are reinstalled in order: equipment views, then zones, then annotations, so
        // annotations are drawn last and sit on top.
        mapView.getOverlays().clear();
        mapView.getOverlays().add(equipmentOverlay);
        if(zoneOverLay!=null){
            mapView.getOverlays().add(zoneOverLay);
        }
        mapView.getOverlays().add(annotationsOverlay);

        if (fitToScreen) {

            double multiplier = 1.3;

            final int centerLatitude;
            final int centerLongitude;

            // A zero span on both axes means all placed equipment shares one point, so the zoom
            // comes from the equipment size instead of from a span.
            if (((maxLatitude - minLatitude) == 0) && ((maxLongitude - minLongitude) == 0)) {
                centerLatitude = (int) maxLatitude;
                centerLongitude = (int) maxLongitude;

                // The larger of the widest width and tallest height is handed to zoomLevel; for
                // example, 1000 gives zoom 16.
                mapView.getController().setZoom(zoomLevel(Math.max(maxHeight, maxSize)));
                mapView.getController().animateTo(new GeoPoint(centerLatitude, centerLongitude));
            } else {

                // The span is widened by 30 percent to leave a margin. For example, latitudes
                // 10000000 and 10020000 give a span of 26000 and a centre of 10010000.
                mapView.getController().zoomToSpan((int) (Math.abs(maxLatitude - minLatitude) * multiplier),
                        (int) (Math.abs(maxLongitude - minLongitude) * multiplier));

                mapView.getController().animateTo(
                        new GeoPoint(((int) (maxLatitude + minLatitude) / 2), ((int) (maxLongitude + minLongitude) / 2)));

            }

        }

        Log.e(this.getClass().getName(), "zoomLevel=" + mapView.getZoomLevel());
        // Whatever the path taken above, the zoom is raised to at least 4.
        if (mapView.getZoomLevel() < 4) {
            mapView.getController().setZoom(4);
        }

    }

    /**
     * Computes log2(40075000 / value) + 1, rounds it and clamps it to 1 to 21. For example, 1000
     * gives log2(40075) ≈ 15.29, plus 1 is 16.29, which rounds to 16. Zero gives infinity, which
     * rounds to Long.MAX_VALUE and clamps to 21; a negative value gives NaN, which rounds to 0 and
     * clamps to 1.
     */
    public static byte zoomLevel(final double metersPerSquareTile) {
        final double val = 40075000;
        Log.i("Astrology", "result: " + (((Math.log(val / metersPerSquareTile)) / Math.log(2)) + 1));
        // Math.round returns a long that is clamped below before it is narrowed to byte.
        long newZoom = Math.round(((Math.log(val / metersPerSquareTile)) / Math.log(2)) + 1);
        // The bounds check runs on the long before the narrowing cast, so large values cannot wrap
        // around as a byte.
        if (newZoom > 21) {
            newZoom = 21;
        }
        if (newZoom < 1) {
            newZoom = 1;
        }
        return (byte) newZoom;
    }

    private Annotation addEquipment(final Equipment equipment) {
        Annotation annotation = null;
        // Pivots and laterals get no marker drawable because their EquipmentOverlayView draws
        // them; the other types carry their own drawable.
        if (equipment instanceof Pivot) {// The overlay overrides the pivot icon
            annotation = new EquipmentAnnotation(null, equipment, getBitmap(equipment));
            equipmentOverlay.addView(equipment.getId(), new EquipmentOverlayView(equipment, new PivotView(this)));
        } else if (equipment instanceof PumpStation) {
            // The pump marker is a bitmap snapshot of a PumpView. The view is never attached to a
            // window, so layout gives it a 32 by 32 size before the drawing cache is built.
            final PumpView pump = new PumpView(this);
            pump.configureFromEquipment(equipment);
            pump.setDrawingCacheEnabled(true);
            pump.layout(0, 0, 32, 32);
            pump.buildDrawingCache();
            annotation = new EquipmentAnnotation(new BitmapDrawable(pump.getDrawingCache()), equipment,
                    getBitmap(equipment));
        } else if (equipment instanceof Lateral) {
            annotation = new EquipmentAnnotation(null, equipment, getBitmap(equipment));
            equipmentOverlay.addView(equipment.getId(), new EquipmentOverlayView(equipment, new LateralView(this)));
        } else if (equipment instanceof GeneralIO) {
            // GeneralIO supplies its own icon, and its flag comes from the OTHER entry because its
            // class is not a key in the cache.
            annotation = new EquipmentAnnotation(((GeneralIO) equipment).getIcon(this), equipment, getBitmap(equipment));
        } else if (equipment instanceof DripControll) {
            annotation = new EquipmentAnnotation(((DripControll) equipment).getDripControll(this, equipment), equipment,
                    getBitmap(equipment));
            // Zones are loaded only for drip controllers, and their markers go into the zone
            // overlay, not the annotations overlay.
            getDripZones((DripControll) equipment);

        }
        // For a type that matches none of the branches, annotation is still null, and that null is
        // stored under the id and returned.
        annotationsOverlay.addAnnotation(equipment.getId(), annotation);
        return annotation;
    }

    /**
     * Synchronized because it fills a static map shared by every instance; the fill happens only
     * while the map is empty.
     */
    private synchronized Bitmap getBitmap(Equipment equipment) {
        // Pivots, laterals and drip controllers map to the red flag, pump stations to the green
        // one, and everything else to the purple OTHER entry.
        if (flags.isEmpty()) {
            flags.put(Lateral.class.getName(), BitmapFactory.decodeResource(getResources(), R.drawable.flag_red));
            flags.put(Pivot.class.getName(), BitmapFactory.decodeResource(getResources(), R.drawable.flag_red));
            flags.put(DripControll.class.getName(), BitmapFactory.decodeResource(getResources(), R.drawable.flag_red));
            flags.put(PumpStation.class.getName(), BitmapFactory.decodeResource(getResources(), R.drawable.flag_green));
            flags.put("OTHER", BitmapFactory.decodeResource(getResources(), R.drawable.flag_purple));

        }
        // The lookup matches exact class names, so a subclass of a listed type gets the OTHER
        // flag.
        return flags.containsKey(equipment.getClass().getName()) ? flags.get(equipment.getClass().getName()) : flags
                .get("OTHER");
    }

    private void getDripZones(DripControll dripControll) {
        // Replaces the controller's zones with those stored under its id, then adds a marker keyed
        // by zone id for each zone that has coordinates.
        dripControll.setZones(zoneDAO.read(dripControll.getId(), db));
        if (dripControll.getZones() != null) {
            for (Zone zone : dripControll.getZones()) {
                if (zone.getLatitude() != null && zone.getLongitude() != null) {
                    // Zone coordinates are converted to microdegrees in the same way as in
                    // onLocationChanged before building the GeoPoint.
                    GeoPoint gp = new GeoPoint((int) (zone.getLatitude() * 1E6), (int) (zone.getLongitude() * 1E6));
                    Annotation zoneAnnotation = new ZoneAnnotation(gp, zone.getBitmap(mapView.getContext()));
                    zoneOverLay.addAnnotation(zone.getZoneId(), zoneAnnotation);
                }
            }
        }

    }
}
