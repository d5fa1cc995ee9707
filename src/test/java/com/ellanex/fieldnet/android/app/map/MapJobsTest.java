/*
 * Tests the map tab: markers and shapes for each equipment item, the user's marker, a marker's
 * popup, the layers and location buttons, group filtering, the first-visit help panel and refresh.
 * Each test calls openMap, which sets the fields tabs, screen and map that every helper reads. The
 * helpers drive the UI the way a device would. draw measures, lays out and draws the whole window
 * so that projections and bounds are current, and tap sends a down and an up touch through the
 * window's root view.
 */
package com.ellanex.fieldnet.android.app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

import com.ellanex.fieldnet.android.Fn3Harness;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.app.TabsActivity;
import com.ellanex.fieldnet.android.app.equipment.DripControllDashboardFragment;
import com.ellanex.fieldnet.android.view.widget.ImageButton;
import com.ellanex.fieldnet.android.view.widget.LateralView;
import com.ellanex.fieldnet.android.view.widget.PivotView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.pelsarix.android.map.Annotation;
import com.pelsarix.android.map.AnnotationsOverlay;
import com.pelsarix.android.os.NotificationCenter;

public class MapJobsTest extends Fn3Harness {

	/**
	 * openMap sets all three fields, and a second openMap in the same test replaces them.
	 */
	private TabsActivity tabs;
	private MapView map;
	private View screen;

	/** The map's activities outlive the test in the app's NotificationCenter. */
	@After
	public void dropListeners() {
		((List<?>) ReflectionHelpers.getField(NotificationCenter.getInstance(), "listeners")).clear();
	}

	/**
	 * Each marker must sit at its item's latitude and longitude to within 1E-5 degrees. The bottom
	 * edge of its bounds must lie on the projected pixel of that point, so the marker is anchored
	 * at its base. Ids 101 and 102 must draw as pivot and lateral shapes, and annotation -1 must
	 * be the user's marker.
	 */
	@Test
	public void mapShowsEachEquipmentItsShapeAndTheUser() throws Exception {
		openMap();
		AnnotationsOverlay markers = overlay(AnnotationsOverlay.class);
		JSONArray all = server.data().getJSONArray("equipment");
		// Fixes zoom and centre first, and draws, so toPixels and the marker bounds come from the
		// same frame.
		lookAt(40.82, -96.71);
		for (int i = 0; i < all.length(); i++) {
			JSONObject g = all.getJSONObject(i).getJSONObject("geographical");
			Annotation marker = markers.getAnnotation(all.getJSONObject(i).getLong("id"));
			// E6 values are micro-degrees, so dividing by 1E6 gives degrees. For example, 40820000
			// becomes 40.82.
			assertEquals(g.getDouble("latitude"), marker.getPoint().getLatitudeE6() / 1E6, 1E-5);
			assertEquals(g.getDouble("longitude"), marker.getPoint().getLongitudeE6() / 1E6, 1E-5);
			Point p = map.getProjection().toPixels(marker.getPoint(), new Point());
			assertEquals(p.y, marker.getBounds().bottom, 0.5);
		}
		EquipmentOverlay shapes = overlay(EquipmentOverlay.class);
		assertTrue(shapes.getView(101L).getView() instanceof PivotView);
		assertTrue(shapes.getView(102L).getView() instanceof LateralView);
		assertTrue(markers.getAnnotation(-1L) instanceof UserAnnotation);
	}

	@Test
	public void tappingMarkerThenPopupOpensDashboardAndDripZones() throws Exception {
		openMap();
		// While the help panel is shown it blocks map taps (see the help test below), so it is
		// dismissed first.
		dismissHelp();
		lookAt(40.82, -96.71);
		Annotation drip = overlay(AnnotationsOverlay.class).getAnnotation(104L);
		// Tapping the centre of the drip controller marker (id 104) must show its two zones, each
		// visible and with computed bounds.
		tap(map, drip.getBounds().centerX(), drip.getBounds().centerY());
		draw();
		List<Annotation> zones = new ArrayList<Annotation>(overlay(ZoneOverLay.class).getAnnotations());
		assertEquals(2, zones.size());
		for (Annotation zone : zones) {
			assertTrue(zone.getVisibility());
			assertNotNull(zone.getBounds());
		}
		Point p = map.getProjection().toPixels(drip.getPoint(), new Point());
		// The popup sits above the marker. The test taps 15 density-independent pixels above the
		// top of the bounds, at the marker's own x; on a density of 2 that is 30 pixels. The tap
		// must put the drip dashboard fragment in the tab content.
		tap(map, p.x, drip.getBounds().top - 15 * map.getResources().getDisplayMetrics().density);
		assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof DripControllDashboardFragment);
	}

	@Test
	public void layersToggleSatelliteAndLocationCentresUser() throws Exception {
		openMap();
		dismissHelp();
		List<View> buttons = buttons();
		boolean satellite = map.isSatellite();
		// Index 1 is the layers button, and one tap must flip satellite mode.
		tap(buttons.get(1));
		assertEquals(!satellite, map.isSatellite());
		ShadowLocationManager locations = shadowOf((LocationManager) map.getContext().getSystemService(Context.LOCATION_SERVICE));
		// GPS has to be enabled in the shadow manager before the location button is tapped, so the
		// simulated fix can be delivered.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		tap(buttons.get(0));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.5);
		fix.setLongitude(-96.5);
		locations.simulateLocation(fix);
		// idle runs the queued work from the fix, which moves the user marker and recentres the
		// map to within one pixel.
		idle();
		GeoPoint user = overlay(AnnotationsOverlay.class).getAnnotation(-1L).getPoint();
		assertEquals(40.5, user.getLatitudeE6() / 1E6, 1E-5);
		Point p = map.getProjection().toPixels(user, new Point());
		assertEquals(map.getWidth() / 2f, p.x, 1);
		assertEquals(map.getHeight() / 2f, p.y, 1);
		// With all three providers off, the location button must open a dialog titled with the
		// location_services string.
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
			locations.setProviderEnabled(provider, false);
		}
		tap(buttons.get(0));
		assertEquals(tabs.getString(R.string.location_services), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void choosingGroupNarrowsMarkersAndFitsMap() throws Exception {
		// The group, holding equipment 101 and 103, is added to the server data before sign-in so
		// that it loads with everything else.
		server.data().getJSONArray("groups").put(new JSONObject("{\"id\": 2, \"title\": \"South Farm\", \"equipment\": [101, 103]}"));
		openMap();
		dismissHelp();
		ArrayList<View> groups = new ArrayList<View>();
		// The groups button is found by its label text, not by its position.
		screen.findViewsWithText(groups, tabs.getString(R.string.groups), View.FIND_VIEWS_WITH_TEXT);
		tap(groups.get(0));
		draw();
		ListView list = (ListView) tabs.findViewById(android.R.id.list);
		int row = 0;
		while (!"South Farm".equals(list.getItemAtPosition(row))) {
			row++;
		}
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		final AnnotationsOverlay markers = overlay(AnnotationsOverlay.class);
		// Choosing the group must drop the overlay from six annotations to three.
		waitFor("the group's markers", new Condition() {
			public boolean holds() {
				return markers.getAnnotations().size() == 3;
			}
		});
		draw();
		// Both markers must project strictly inside the map view, and a zoom above 10 shows the
		// map was fitted to the group.
		for (long id : new long[] {101L, 103L}) {
			Point p = map.getProjection().toPixels(markers.getAnnotation(id).getPoint(), new Point());
			assertTrue(p.x > 0 && p.x < map.getWidth() && p.y > 0 && p.y < map.getHeight());
		}
		assertTrue(map.getZoomLevel() > 10);
	}

	/**
	 * A layers tap must leave satellite mode unchanged while the help panel is visible. OK hides
	 * the panel, and a second openMap, which signs in again, must still find it gone.
	 */
	@Test
	public void helpShowsOnFirstVisitOnlyAndOkHidesIt() throws Exception {
		openMap();
		View help = screen.findViewById(R.id.llMapHelper);
		assertEquals(View.VISIBLE, help.getVisibility());
		boolean satellite = map.isSatellite();
		tap(buttons().get(1));
		assertEquals(satellite, map.isSatellite());
		tap(screen.findViewById(R.id.btnHelpOk));
		assertEquals(View.GONE, help.getVisibility());
		openMap();
		assertEquals(View.GONE, screen.findViewById(R.id.llMapHelper).getVisibility());
	}

	@Test
	public void refreshRedrawsMapWithNewData() throws Exception {
		openMap();
		JSONArray all = server.data().getJSONArray("equipment");
		// The test expects equipment 0 to be marker 101 and the first zone of equipment 3 to be
		// zone 1. The refresh broadcast must move both markers.
		all.getJSONObject(0).getJSONObject("geographical").put("latitude", 41.5);
		all.getJSONObject(3).getJSONObject("icon").getJSONObject("data").getJSONArray("zones").getJSONObject(0).getJSONObject("geographical").put("latitude", 41.6);
		tabs.sendBroadcast(new Intent(TabsActivity.REFRESH_TIMER_FIRE));
		final AnnotationsOverlay markers = overlay(AnnotationsOverlay.class);
		waitFor("the pivot's and the zone's new places", new Condition() {
			public boolean holds() {
				// Divides micro-degrees by 1E5 and rounds, so latitude is compared to one decimal.
				// For example, 41500000 / 1E5 = 415.
				return Math.round(markers.getAnnotation(101L).getPoint().getLatitudeE6() / 1E5) == 415
						&& Math.round(overlay(ZoneOverLay.class).getAnnotation(1L).getPoint().getLatitudeE6() / 1E5) == 416;
			}
		});
	}

	/**
	 * Signs in, opens the map tab and has host start the map activity; screen is that activity's
	 * decor view. It waits for six annotations, then settles and draws so that bounds and
	 * projections are ready.
	 */
	private void openMap() throws Exception {
		tabs = signIn();
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag("map");
		screen = host(tabs.getSupportFragmentManager().findFragmentByTag("map")).getWindow().getDecorView();
		map = (MapView) screen.findViewById(R.id.mapview);
		waitFor("the equipment's markers", new Condition() {
			public boolean holds() {
				return overlay(AnnotationsOverlay.class).getAnnotations().size() == 6;
			}
		});
		settle();
		draw();
	}

	/** Starts the map tab's activity as the platform's TabHost would: Robolectric's TabHost starts none, and its ActivityThread lacks a system context. */
	private Activity host(Fragment fragment) throws Exception {
		Context base = tabs.getApplication().getBaseContext();
		// Replaces the package manager's inner object with a proxy. The proxy answers
		// getSdkSandboxPackageName itself and forwards every other call, with its arguments, to
		// the real object.
		final Object pm = ReflectionHelpers.getField(base.getPackageManager(), "mPM");
		ReflectionHelpers.setField(base.getPackageManager(), "mPM", Proxy.newProxyInstance(pm.getClass().getClassLoader(), pm.getClass().getInterfaces(), new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				return method.getName().equals("getSdkSandboxPackageName") ? "" : method.invoke(pm, args);
			}
		}));
		// This must happen before startActivity below, which starts the activity through that
		// thread.
		ReflectionHelpers.setField(ReflectionHelpers.callStaticMethod(Class.forName("android.app.ActivityThread"), "currentActivityThread"), "mSystemContext", base);
		LocalActivityManager manager = ReflectionHelpers.getField(fragment, "mLocalActivityManager");
		((TabHost) fragment.getView().findViewById(android.R.id.tabhost)).getTabContentView().addView(manager.startActivity("map", new Intent(tabs, MapCreationActivity.class)).getDecorView());
		return manager.getActivity("map");
	}

	private void dismissHelp() {
		tap(screen.findViewById(R.id.btnHelpOk));
	}

	/**
	 * Converts degrees to E6 integers by truncation; for example, -96.71 becomes -96710000. The
	 * zoom is set before centring, and draw applies both.
	 */
	private void lookAt(double latitude, double longitude) {
		map.getController().setZoom(14);
		map.getController().animateTo(new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6)));
		draw();
	}

	/**
	 * Returns the first overlay of the given class in the map's list, or null if there is none.
	 */
	private <T> T overlay(Class<T> type) {
		for (Object o : map.getOverlays()) {
			if (type.isInstance(o)) {
				return type.cast(o);
			}
		}
		return null;
	}

	/** The title bar's location and layers buttons. */
	private List<View> buttons() {
		List<View> buttons = new ArrayList<View>();
		find(screen, ImageButton.class, buttons);
		return buttons;
	}

	/**
	 * Walks the tree depth first, parent before children, so buttons come back in view-tree order.
	 * The tests rely on index 0 being location and index 1 being layers.
	 */
	private static void find(View view, Class<?> type, List<View> out) {
		if (type.isInstance(view)) {
			out.add(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			find(((ViewGroup) view).getChildAt(i), type, out);
		}
	}

	/**
	 * Runs pending work first, then measures and lays out the root at exactly the display's size
	 * and draws it to a bare Canvas. This refreshes each annotation's bounds.
	 */
	private void draw() {
		idle();
		View root = tabs.getWindow().getDecorView();
		int w = root.getResources().getDisplayMetrics().widthPixels, h = root.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		root.draw(new Canvas());
	}

	private void tap(View view) {
		tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	/** Touches down and up at (x, y) in the view, through the window as a finger would. */
	private void tap(View view, float x, float y) {
		// getLocationInWindow converts view coordinates into the window coordinates that the
		// root's dispatchTouchEvent expects. Down and up share one timestamp, so they form a tap,
		// and idle then runs whatever the click posted.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		View root = tabs.getWindow().getDecorView();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
		idle();
	}
}
