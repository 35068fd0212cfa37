/*
 * Robolectric tests that drive LoginActivity and MainActivity the way a user would, against the
 * server named by api_server. Server answers arrive on the main looper from a background thread,
 * so every step that waits on the server goes through waitFor, which sleeps and idles that looper
 * until a condition holds. openMap chains loginScreen, click and the permission answer into the
 * same path that LoginActivity takes; search and longPress then feed input to MainActivity and
 * wait for its panel or a toast. Tests share the LoginManager singleton, the static current
 * AccessToken and the default preferences, which is why loginScreen logs out first.
 */
package mm.technomation.mcdczipcode;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** The jobs of shared/JOBS.md, through the app's activities, against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Polls up to 250 times with a 20 ms sleep, so about five seconds plus idling time. Each round
     * idles the paused main looper so that posted callbacks run. If the condition is still false,
     * the final assertTrue fails the test.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The cast throws ClassCastException if the id is not a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Both GONE and INVISIBLE count as not shown.
     */
    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks the button that shows this word, as a user would. */
    static void click(Activity activity, String word) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches a case-insensitive substring of each view's text, so "Log
        // in" also matches longer labels that contain it.
        activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        // The first match in traversal order is clicked; an empty list throws
        // IndexOutOfBoundsException.
        found.get(0).performClick();
    }

    static LoginActivity loginScreen() {
        // This clears the static token left by an earlier test, so that onCreate does not sign in
        // on its own and start MainActivity.
        LoginManager.getInstance().logOut();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Signs in, grants or denies the location permission and opens MainActivity, as LoginActivity does. */
    static ActivityController<MainActivity> openMap(boolean allowLocation) throws InterruptedException {
        // With the permission granted beforehand, LoginActivity's check passes and it opens the
        // map without asking.
        if (allowLocation) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        }
        LoginActivity login = loginScreen();
        click(login, "Log in");
        if (!allowLocation) {
            // Robolectric records the request but never answers it, so the test waits for the
            // request and then delivers a denial (-1, PERMISSION_DENIED) by hand.
            waitFor(() -> shadowOf(login).getLastRequestedPermission() != null);
            login.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{-1});
        }
        // isFinishing turns true only once openMain has run.
        waitFor(login::isFinishing);
        // MainActivity is built from the intent that LoginActivity actually started.
        ActivityController<MainActivity> map = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        // A non-empty limitText marks the map screen as loaded, so callers start from a filled
        // screen.
        waitFor(() -> !text(map.get(), R.id.limitText).isEmpty());
        return map;
    }

    static MainActivity signedIn() throws InterruptedException {
        return openMap(true).get();
    }

    static void search(MainActivity main, String text) throws InterruptedException {
        // The IME_ACTION_SEARCH editor action runs the same path as the keyboard's search key.
        main.searchET.setText(text);
        main.searchET.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The wait ends on either outcome: a shown panel for a match, or a toast for no match.
        waitFor(() -> shown(main, R.id.layout) || ShadowToast.getTextOfLatestToast() != null);
    }

    static void longPress(MainActivity main, double lat, double lon) throws InterruptedException {
        // This turns the coordinate into a screen pixel of the current view, so the press lands at
        // that place whatever the zoom and centre are.
        Point pixel = main.map.getProjection().toPixels(new GeoPoint(lat, lon), null);
        for (Overlay overlay : main.map.getOverlays()) {
            if (overlay instanceof MapEventsOverlay) {
                // A synthetic ACTION_DOWN at that pixel (down and event time 0, no meta state) is
                // handed to each MapEventsOverlay's onLongPress directly, which skips the gesture
                // detector's timing.
                overlay.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pixel.x, pixel.y, 0), main.map);
            }
        }
        waitFor(() -> shown(main, R.id.layout) || ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void signInStoresTheServersUserIdAsksForLocationAndOpensTheMap() throws Exception {
        LoginActivity login = loginScreen();
        assertNull(shadowOf(login).getNextStartedActivity());
        click(login, "Log in");
        waitFor(() -> shadowOf(login).getLastRequestedPermission() != null);

        String account = AccessToken.getCurrentAccessToken().getUserId();
        // The same login URL is requested again outside the app; this assumes the server gives the
        // same userId for the same fbId.
        String answer = new Scanner(new URL(login.getString(R.string.api_server) + "api/login?fbId=" + account).openStream()).nextLine();
        assertEquals(String.valueOf(new JSONObject(answer).getInt("userId")),
                PreferenceManager.getDefaultSharedPreferences(login).getString("userId", null));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // Grant result 0 is PERMISSION_GRANTED; it is set on the shadow application first so that
        // later checks agree with the result.
        login.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{0});
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void mapOpensOnMandalayWithTilesAndTheAllowedLimit() throws Exception {
        MainActivity main = signedIn();
        assertEquals(14, main.map.getZoomLevelDouble(), 0.001);
        assertEquals(21.990125, main.map.getMapCenter().getLatitude(), 0.0001);
        assertEquals(96.092906, main.map.getMapCenter().getLongitude(), 0.0001);
        // This checks the URL built for tile zoom 14, x 1, y 2 against the tile_server resource.
        assertEquals(main.getString(R.string.tile_server) + "?z=14&x=1&y=2&apikey=YOUR_TILE_API_KEY&size=256&lang=en",
                ((PSTileSource) main.map.getTileProvider().getTileSource()).getTileURLString(MapTileIndex.getTileIndex(14, 1, 2)));
        assertEquals("Allowed Limit : 10", text(main, R.id.limitText));
        assertFalse(shown(main, R.id.layout));
    }

    @Test
    public void zipCodeSearchDrawsTheRegionAndFillsThePanel() throws Exception {
        MainActivity main = signedIn();
        search(main, "05022");
        assertEquals("MAHAAUNGMYAY", text(main, R.id.title));
        assertEquals("Zip Code : 05022", text(main, R.id.zipcode));
        assertEquals("Block : Block 4 (B-0304)", text(main, R.id.block));
        assertEquals("Ward : Thiri Hay Mar (W-03)", text(main, R.id.ward));
        assertEquals("Township : Mahaaungmyay (MDY-MAM)", text(main, R.id.township));
        // One zip code search lowers the limit from 10 to 9.
        assertEquals("Allowed Limit : 9", text(main, R.id.limitText));
        assertTrue(main.map.getOverlays().contains(main.polygon));
        // This advances the main looper's clock by two seconds, so that delayed work posted by the
        // search has run before the centre is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(main.polygon.getBounds().contains(main.map.getMapCenter()));
    }

    @Test
    public void searchAndLongPressWorkWhenTheLocationPermissionIsDenied() throws Exception {
        // The denied path: searching and long pressing must still work.
        MainActivity main = openMap(false).get();
        search(main, "05022");
        assertEquals("Zip Code : 05022", text(main, R.id.zipcode));
        longPress(main, 21.99, 96.08);
        assertEquals("Zip Code : 05021", text(main, R.id.zipcode));
    }

    @Test
    public void placeSearchFallsBackToSearchPoi() throws Exception {
        MainActivity main = signedIn();
        // The text is not a zip code, so the result comes from the place search.
        search(main, "mandalay palace");
        assertEquals("Mandalay Palace", text(main, R.id.title));
        assertEquals("Layer : Landmark", text(main, R.id.zipcode));
        assertTrue(main.map.getOverlays().contains(main.marker));
        assertEquals(21.9903, main.marker.getPosition().getLatitude(), 1e-6);
    }

    @Test
    public void addressSearchFallsBackToSearchAddressAndToastsWhenNothingMatches() throws Exception {
        MainActivity main = signedIn();
        search(main, "78th Street");
        assertEquals("No. 12, 78th Street", text(main, R.id.title));
        assertEquals("Layer : Address", text(main, R.id.zipcode));
        assertEquals(96.084, main.marker.getPosition().getLongitude(), 1e-6);

        // The panel is hidden first; otherwise the still-visible panel would end the next search's
        // wait before the toast arrives.
        main.closeDialog(null);
        search(main, "nowhere at all");
        assertEquals("Found no zip code, place or address for this search", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(main, R.id.layout));
    }

    @Test
    public void longPressShowsTheRegionThereOrTheReasonOutside() throws Exception {
        MainActivity main = signedIn();
        longPress(main, 21.99, 96.08);
        assertEquals("Zip Code : 05021", text(main, R.id.zipcode));
        assertTrue(main.map.getOverlays().contains(main.polygon));
        assertEquals(96.08, main.marker.getPosition().getLongitude(), 1e-3);

        // Latitude 21.90 lies outside every region the server knows, so the polygon from the
        // previous press must be removed.
        longPress(main, 21.90, 96.08);
        assertEquals("This place is outside every zip code region", ShadowToast.getTextOfLatestToast());
        assertFalse(main.map.getOverlays().contains(main.polygon));
    }

    @Test
    public void myLocationShowsTheRegionWhereTheDeviceIs() throws Exception {
        MainActivity main = signedIn();
        click(main, "My location");
        // No location fix exists yet. The sleep and idle give any background work time to finish
        // before checking that no panel appeared.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(main, R.id.layout));

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(21.96);
        location.setLongitude(96.10);
        // The simulated GPS fix goes to the activity's own LocationManager, and the idle delivers
        // it to its listeners.
        shadowOf(main.locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        click(main, "My location");
        waitFor(() -> shown(main, R.id.layout));
        assertEquals("Zip Code : 05023", text(main, R.id.zipcode));
        assertTrue(main.map.getOverlays().contains(main.polygon));
        // A region found from the device's location is drawn without a marker.
        assertNull(main.marker);
    }

    @Test
    public void roadSignsAndPlacesLoadWhenZoomedInAndClearBelowSixteen() throws Exception {
        MainActivity main = signedIn();
        main.map.getController().setZoom(16.0);
        // A one-pixel scroll after each zoom change lets the map's scroll and zoom listeners run,
        // and those listeners load the markers.
        main.map.scrollBy(1, 1);
        // At zoom 16 the server supplies two road signs; at 17 a place is added, making three.
        waitFor(() -> main.roadSignMarker.size() == 2);
        assertTrue(main.map.getOverlays().containsAll(main.roadSignMarker));
        assertTrue(main.roadSignMarker.stream().anyMatch(m -> m.getTitle().equals("Name: 26th Street\nZipCode: 05021\nDonor: Ward Office")));

        main.map.getController().setZoom(17.0);
        main.map.scrollBy(1, 1);
        waitFor(() -> main.roadSignMarker.size() == 3);
        assertTrue(main.roadSignMarker.stream().anyMatch(m -> m.getTitle().equals("Name: Mandalay Palace\nLayer: Landmark")));

        Marker shown = main.roadSignMarker.iterator().next();
        // Zooming below 16 clears the markers at once, so no waitFor is needed before the asserts.
        main.map.getController().setZoom(15.0);
        assertTrue(main.roadSignMarker.isEmpty());
        assertFalse(main.map.getOverlays().contains(shown));
    }

    @Test
    public void closeRemovesPolygonAndMarkerAndHidesThePanel() throws Exception {
        MainActivity main = signedIn();
        longPress(main, 21.99, 96.08);
        click(main, "Close");
        assertFalse(shown(main, R.id.layout));
        assertFalse(main.map.getOverlays().contains(main.polygon));
        assertFalse(main.map.getOverlays().contains(main.marker));
    }

    @Test
    public void focusShowsClearAndClearEmptiesTheField() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a user touches the screen
        MainActivity main = signedIn();
        assertFalse(shown(main, R.id.clear));
        main.searchET.requestFocus();
        assertTrue(shown(main, R.id.clear));
        main.searchET.setText("05021");
        click(main, "Clear");
        assertEquals("", main.searchET.getText().toString());
        assertFalse(shown(main, R.id.clear));
    }

    @Test
    public void logoutFromTheMenuAndTheButtonReturnsToTheLoginButton() throws Exception {
        // Pass 0 logs out from the options menu, pass 1 from the button, each from a fresh
        // sign-in.
        for (int way = 0; way < 2; way++) {
            ActivityController<MainActivity> map = openMap(true);
            MainActivity main = map.get();
            if (way == 0) {
                shadowOf(main).clickMenuItem(R.id.logout);
            } else {
                click(main, "Logout");
            }
            assertNull(AccessToken.getCurrentAccessToken());
            assertEquals("Logout successfully!!!", ShadowToast.getTextOfLatestToast());
            assertTrue(main.isFinishing());
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            // After the activity is destroyed, the markerLoadingSensor thread must end within two
            // seconds.
            map.pause().stop().destroy();
            main.markerLoadingSensor.join(2000);
            assertFalse(main.markerLoadingSensor.isAlive());

            // The token is now null, so the new login screen neither signs in on its own nor
            // finishes.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
            assertNull(shadowOf(login).getNextStartedActivity());
            assertFalse(login.isFinishing());
        }
    }
}
