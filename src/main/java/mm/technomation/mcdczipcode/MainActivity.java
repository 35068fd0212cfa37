/*
 * Shows a tiled map on which the user looks up a region by zip-code search, by long-pressing a
 * point, or from their current location, then draws the returned boundary polygon or a point
 * marker and fills a details panel. A typed query falls through three server lookups in turn (zip
 * code, then point of interest, then address), and the first "ok" response is drawn. Lookups keep
 * their result in the polygon and marker fields so that the next lookup or closeDialog can take it
 * off the map. A background thread wakes every 200 ms and, once scrolling has paused for more than
 * 500 ms, reloads the dot markers for the visible area on the UI thread; it shares the timestamp
 * and scrolled fields with the map listener. Location fixes are written into currentLocation from
 * the moment updates are requested in onResume until onPause removes them.
 */
package mm.technomation.mcdczipcode;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import com.aquery.AQuery;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Implements LocationListener so that the activity itself is the callback passed to
 * LocationManager in onCreate and onResume.
 */
public class MainActivity extends AppCompatActivity implements LocationListener {
    AQuery aq;
    /**
     * Latest fix from onLocationChanged; onResume resets it to null, so getCurrentLocation does
     * nothing until a fresh fix arrives.
     */
    Location currentLocation = null;
    MapView map;
    /**
     * Boundary overlay from the latest zip-code or region lookup, kept so that a later lookup or
     * closeDialog can remove it.
     */
    Polygon polygon = null;
    /**
     * Point overlay from the latest lookup; the same removal rule as for polygon applies.
     */
    Marker marker = null;
    EditText searchET;
    /**
     * Parsed from stored state in onCreate and sent with the zip-code, region and limit requests.
     */
    int userId = 0;
    /**
     * Dot markers currently on the map; loadRoadSign and loadPOI both fill this one collection and
     * clearRoadSign empties it.
     */
    Collection<Marker> roadSignMarker = new ArrayList<>();
    IMapController mapController;
    LocationManager locationManager;
    /**
     * Time of the last scroll; the sensor reloads only once more than 500 ms have passed since
     * this value.
     */
    long timestamp = 0;
    /**
     * Set by onScroll and cleared by the sensor after a reload, so each scroll triggers at most
     * one reload.
     */
    boolean scrolled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().setStatusBarColor(Color.BLACK);

        aq = new AQuery(this);
        // The stored value must parse as a decimal integer; otherwise parseInt throws and onCreate
        // fails.
        userId = Integer.parseInt(aq.grabString("userId"));

        map = findViewById(R.id.map);

        // Scales 256 px tiles to the screen density, e.g. a density of 2.0 gives 512 px.
        int tileSize = (int) (256 * getBaseContext().getResources().getDisplayMetrics().density);

        // Zoom levels 10 to 18, a single base URL taken from resources, and a source tile size of
        // 256 sent to the server.
        PSTileSource tileSource = new PSTileSource("PSXSRC",
                10, 18, tileSize, ".png", new String[]{
                getString(R.string.tile_server)
        }, "YOUR_TILE_API_KEY", 256);

        tileSource.setLanguage("en");
        map.setTileSource(tileSource);
        map.setTilesScaledToDpi(true);
        // Caps zooming at 17 even though the tile source allows 18, so loadPOI only runs at the
        // deepest zoom.
        map.setMaxZoomLevel(17d);

        mapController = map.getController();
        mapController.setZoom(14);
        // Starting view until the user moves the map or a lookup zooms it elsewhere.
        mapController.setCenter(new GeoPoint(21.990125, 96.092906));

        map.setBuiltInZoomControls(false);

        map.setMultiTouchControls(true);
        map.setFocusable(false);

        // Seeds the clock for the sensor; no reload happens until onScroll also sets scrolled.
        timestamp = System.currentTimeMillis();

        // The my-location overlay takes its fixes from GPS only and draws the same bitmap for both
        // the standing and the moving icon.
        GpsMyLocationProvider provider = new GpsMyLocationProvider(this);
        provider.addLocationSource("gps");
        mLocationOverlay = new MyLocationNewOverlay(provider, map);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.current, null);
        Bitmap bitmap = null;
        // getDrawable can return null, which leaves bitmap null; the cast requires the resource to
        // be a bitmap image.
        if (drawable != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }

        mLocationOverlay.setDirectionArrow(bitmap, bitmap);
        mLocationOverlay.enableMyLocation();
        map.getOverlays().add(this.mLocationOverlay);


        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Requesting updates without either location permission throws SecurityException, so
        // network updates start here only when one permission is granted.
        if ((ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) ||
                (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10, this);
        }


        // A single tap drops focus from the search box, which through focusListener hides the
        // keyboard; a long press looks up the region at that point and marks it. Both return
        // false, so the events are reported as not handled.
        final MapEventsReceiver mReceive = new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                searchET.clearFocus();
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                checkRegion(p.getLatitude(), p.getLongitude(), true);
                return false;
            }
        };

        // Scrolls only record the time and the flag for the sensor; zooming below 16 removes the
        // dots at once instead of waiting for the sensor.
        map.setMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                timestamp = System.currentTimeMillis();
                scrolled = true;
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                if (event.getZoomLevel() < 16) {
                    clearRoadSign();
                }
                return false;
            }
        });

        // The events overlay is what routes taps and long presses on the map to mReceive.
        MapEventsOverlay OverlayEvents = new MapEventsOverlay(getBaseContext(), mReceive);
        map.getOverlayManager().add(OverlayEvents);
        map.invalidate();

        // The thread object is built as a field at construction time; it is started here and
        // interrupted in onDestroy.
        markerLoadingSensor.start();

        searchET = findViewById(R.id.search);
        searchET.setOnEditorActionListener(editorListener);
        searchET.setOnFocusChangeListener(focusListener);

    }


    /**
     * Handles only the keyboard's search action: focus is cleared first so the keyboard closes,
     * then the box text is looked up; returning true consumes the action.
     */
    TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH){
                searchET.clearFocus();
                searchZipcode(aq.id(R.id.search).text());
                return true;
            }
            return false;
        }
    };

    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // On losing focus the clear button is hidden and the soft keyboard is closed; on
            // gaining focus the button is shown.
            if (!hasFocus) {
                aq.id(R.id.clear).hide();
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
            } else {
                aq.id(R.id.clear).show();
            }
        }
    };


    /**
     * Clearing focus first also hides the clear button and keyboard through focusListener, then
     * the text is emptied.
     */
    public void clearText(View view) {
        searchET.clearFocus();

        searchET.getText().clear();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Logs out of the Facebook login, opens LoginActivity and finishes this activity so that
        // Back does not return to the map.
        if (id == R.id.logout) {
            LoginManager.getInstance().logOut();
            aq.toast("Logout successfully!!!");
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            aq.open(intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the panel and removes the previous overlays before requesting; a non-"ok" status hands
     * the same text on to searchPOI.
     */
    private void searchZipcode(String zipcode) {
        aq.id(R.id.layout).hide();

        if (polygon != null)
            map.getOverlayManager().remove(polygon);

        if (marker != null)
            map.getOverlayManager().remove(marker);

        aq.ajax(getString(R.string.api_server) + "api/search-zipcode?zipcode=" + zipcode + "&userId=" + userId).get().showLoading().response((response, e) -> {
            // A null response causes nothing to happen: no toast and no fallback.
            if (response != null) {

                try {

                    JSONObject resultObj = new JSONObject(response);

                    if (resultObj.optString("status").equals("ok")) {

                        // geojson and coordinates both arrive as JSON text and are parsed again;
                        // the two optJSONArray(0) steps go from polygons to rings to points, so
                        // [[[[lon,lat],…]]] becomes the first ring [[lon,lat],…].
                        JSONObject geojsonObj = new JSONObject(resultObj.optString("geojson"));
                        JSONArray coordinatesAry = new JSONArray(geojsonObj.optString("coordinates"));
                        coordinatesAry = coordinatesAry.optJSONArray(0);
                        coordinatesAry = coordinatesAry.optJSONArray(0);

                        List<GeoPoint> polyPoint = new ArrayList<>();
                        for (int i = 0; i < coordinatesAry.length(); i++) {
                            JSONArray p = coordinatesAry.optJSONArray(i);
                            // GeoJSON stores longitude first, so the pair is swapped into
                            // GeoPoint(lat, lon).
                            double lon = p.optDouble(0);
                            double lat = p.optDouble(1);

                            polyPoint.add(new GeoPoint(lat, lon));

                        }

                        polygon = new Polygon(map);
                        polygon.setPoints(polyPoint);
                        // Red outline 8 px wide with a red fill at alpha 75 of 255; the click
                        // listener returns false, reporting taps as not handled.
                        polygon.setStrokeColor(Color.rgb(255, 0, 0));
                        polygon.setStrokeWidth(8f);
                        polygon.setFillColor(Color.argb(75, 255, 0, 0));
                        polygon.setOnClickListener(new Polygon.OnClickListener() {
                            @Override
                            public boolean onClick(Polygon polygon, MapView mapView, GeoPoint eventPos) {
                                return false;
                            }
                        });
                        map.getOverlayManager().add(polygon);

                        BoundingBox bb = BoundingBox.fromGeoPoints(polyPoint);
                        // Scaling by 1.3 enlarges the box by 30% so the boundary is not drawn
                        // against the screen edge.
                        bb = bb.increaseByScale(1.3f);
                        map.zoomToBoundingBox(bb, true);

                        aq.id(R.id.limitText).text("Allowed Limit : " + resultObj.optInt("allowed_count"));

                        aq.id(R.id.title).text(resultObj.optString("township").toUpperCase());
                        aq.id(R.id.zipcode).text("Zip Code : " + resultObj.optString("zipcode"));
                        aq.id(R.id.block).text("Block : " + resultObj.optString("block") + " (" + resultObj.optString("b_code") + ")");
                        aq.id(R.id.ward).text("Ward : " + resultObj.optString("ward") + " (" + resultObj.optString("w_code") + ")");
                        aq.id(R.id.township).text("Township : " + resultObj.optString("township") + " (" + resultObj.optString("t_code") + ")");

                        aq.id(R.id.layout).show();


                    } else {
                        searchPOI(zipcode);
                    }

                } catch (Exception e2) {
                    aq.toast("Found Nothing");
                }
            }
        });
    }

    /**
     * The response's data field is JSON text whose own data field is JSON text holding a GeoJSON
     * point; coordinates are [lon, lat]. This method does not remove an earlier marker itself; it
     * is only called after searchZipcode has done so.
     */
    private void searchPOI(String name) {
        aq.ajax(getString(R.string.poi_server) + "?r=app/search-poi&name=" + name).get().showLoading().response((response, e) -> {
            if (response != null) {

                try {

                    JSONObject resultObj = new JSONObject(response);

                    if (resultObj.optString("status").equals("ok")) {

                        JSONObject dataObj = new JSONObject(resultObj.optString("data"));
                        JSONObject geojsonObj = new JSONObject(dataObj.optString("data"));
                        JSONArray coordinatesAry = new JSONArray(geojsonObj.optString("coordinates"));

                        // getDouble throws when a coordinate is missing, which ends in the catch
                        // block.
                        double lon = coordinatesAry.getDouble(0);
                        double lat = coordinatesAry.getDouble(1);

                        marker = new Marker(map);
                        GeoPoint startPoint = new GeoPoint(lat, lon);
                        marker.setPosition(startPoint);
                        marker.setIcon(getResources().getDrawable(R.drawable.point));
                        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                        marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker, MapView mapView) {
                                return false;
                            }
                        });

                        map.getOverlayManager().add(marker);
                        map.getController().animateTo(new GeoPoint(lat, lon));

                        // getString requires a name; if it is absent the catch block shows "Found
                        // Nothing".
                        aq.id(R.id.title).text(resultObj.optJSONObject("data").getString("name"));
                        aq.id(R.id.zipcode).text("Layer : " + resultObj.optJSONObject("data").optString("type"));

                        aq.id(R.id.layout).show();

                    } else {
                        // Last fallback: the same text is sent to the address search.
                        searchAddress(name);
                    }

                } catch (Exception e2) {
                    aq.toast("Found Nothing");
                }
            }
        });
    }

    /**
     * End of the lookup chain: data holds coordinates directly, and a non-"ok" status shows the
     * server's reason text instead of trying anything further.
     */
    private void searchAddress(String name) {
        aq.ajax(getString(R.string.poi_server) + "?r=app/search-address&name=" + name).get().showLoading().response((response, e) -> {
            if (response != null) {

                try {

                    JSONObject resultObj = new JSONObject(response);

                    if (resultObj.optString("status").equals("ok")) {

                        JSONObject dataObj = new JSONObject(resultObj.optString("data"));
                        JSONArray coordinatesAry = new JSONArray(dataObj.optString("coordinates"));

                        double lon = coordinatesAry.getDouble(0);
                        double lat = coordinatesAry.getDouble(1);

                        marker = new Marker(map);
                        GeoPoint startPoint = new GeoPoint(lat, lon);
                        marker.setPosition(startPoint);
                        marker.setIcon(getResources().getDrawable(R.drawable.point));
                        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                        marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker, MapView mapView) {
                                return false;
                            }
                        });
                        map.getOverlayManager().add(marker);
                        map.getController().animateTo(new GeoPoint(lat, lon));

                        aq.id(R.id.title).text(resultObj.optJSONObject("data").getString("name"));
                        aq.id(R.id.zipcode).text("Layer : " + resultObj.optJSONObject("data").optString("type"));

                        aq.id(R.id.layout).show();

                    } else {
                        aq.toast(resultObj.optString("reason"));

                    }

                } catch (Exception e2) {
                    aq.toast("Found Nothing");
                }
            }
        });
    }

    /**
     * Same polygon drawing and panel filling as searchZipcode, but the point is sent as lat/lon
     * with api=2; failures are only logged, with no toast.
     */
    private void checkRegion(double lat, double lon, boolean addMarker) {
        aq.id(R.id.layout).hide();
        if (polygon != null)
            map.getOverlayManager().remove(polygon);

        if (marker != null)
            map.getOverlayManager().remove(marker);


        // The current userId goes with the point, and the response also carries the allowed count
        // shown in the panel.
        aq.ajax(getString(R.string.api_server) + "api/check-all-regions?lat=" + lat + "&lon=" + lon + "&userId=" + userId + "&api=2").get().showLoading().response((response, e) -> {
            if (response != null) {

                try {

                    JSONObject resultObj = new JSONObject(response);

                    if (resultObj.optString("status").equals("ok")) {

                        JSONObject geojsonObj = new JSONObject(resultObj.optString("geojson"));
                        JSONArray coordinatesAry = new JSONArray(geojsonObj.optString("coordinates"));
                        coordinatesAry = coordinatesAry.optJSONArray(0);
                        coordinatesAry = coordinatesAry.optJSONArray(0);

                        List<GeoPoint> polyPoint = new ArrayList<>();
                        for (int i = 0; i < coordinatesAry.length(); i++) {
                            JSONArray p = coordinatesAry.optJSONArray(i);
                            double lon1 = p.optDouble(0);
                            double lat1 = p.optDouble(1);

                            polyPoint.add(new GeoPoint(lat1, lon1));

                        }

                        polygon = new Polygon(map);
                        polygon.setPoints(polyPoint);
                        polygon.setStrokeColor(Color.rgb(255, 0, 0));
                        polygon.setStrokeWidth(8f);
                        polygon.setFillColor(Color.argb(75, 255, 0, 0));
                        polygon.setOnClickListener(new Polygon.OnClickListener() {
                            @Override
                            public boolean onClick(Polygon polygon, MapView mapView, GeoPoint eventPos) {
                                return false;
                            }
                        });
                        map.getOverlayManager().add(polygon);

                        // Long presses pass true and place a marker at the pressed point; the
                        // current-location button passes false.
                        if (addMarker) {
                            //Show Maker
                            marker = new Marker(map);
                            GeoPoint startPoint = new GeoPoint(lat, lon);
                            marker.setPosition(startPoint);
                            marker.setIcon(getResources().getDrawable(R.drawable.point));
                            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                            marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(Marker marker, MapView mapView) {
                                    return false;
                                }
                            });
                            map.getOverlayManager().add(marker);
                        }

                        BoundingBox bb = BoundingBox.fromGeoPoints(polyPoint);
                        bb = bb.increaseByScale(1.3f);
                        map.zoomToBoundingBox(bb, true);

                        aq.id(R.id.limitText).text("Allowed Limit : " + resultObj.optInt("allowed_count"));

                        aq.id(R.id.title).text(resultObj.optString("township").toUpperCase());
                        aq.id(R.id.zipcode).text("Zip Code : " + resultObj.optString("zipcode"));
                        aq.id(R.id.block).text("Block : " + resultObj.optString("block") + " (" + resultObj.optString("b_code") + ")");
                        aq.id(R.id.ward).text("Ward : " + resultObj.optString("ward") + " (" + resultObj.optString("w_code") + ")");
                        aq.id(R.id.township).text("Township : " + resultObj.optString("township") + " (" + resultObj.optString("t_code") + ")");

                        aq.id(R.id.layout).show();

                    } else {
                        // A non-"ok" status shows the server's reason and leaves the map without a
                        // polygon.
                        aq.toast(resultObj.optString("reason"));
                    }

                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });
    }

    /**
     * Removing from the overlay before emptying the collection matters; emptied first, the markers
     * would stay drawn with nothing left to remove them.
     */
    public void clearRoadSign() {
        map.getOverlayManager().removeAll(roadSignMarker);
        roadSignMarker.clear();
    }


    /**
     * Clears the dots, then requests road signs inside the visible bounds; the response is a JSON
     * array of objects whose lat and lon are numeric strings.
     */
    public void loadRoadSign() {
        clearRoadSign();

        BoundingBox boundingBox = map.getProjection().getBoundingBox();

        String url = getString(R.string.api_server) + "api/get-road-sign?n=" + boundingBox.getLatNorth() + "&s=" + boundingBox.getLatSouth() + "&e=" + boundingBox.getLonEast() + "&w=" + boundingBox.getLonWest();

        Log.d("url", url);
        aq.ajax(url).get().response((response, e) -> {
            Log.d("response", "" + response);
            if (response != null) {

                try {

                    JSONArray resultArray = new JSONArray(response);

                    for (int i = 0; i < resultArray.length(); i++) {

                        JSONObject obj = resultArray.optJSONObject(i);

                        // parseDouble throws on a missing or non-numeric value, which stops the
                        // loop and goes to the catch block.
                        GeoPoint point = new GeoPoint(Double.parseDouble(obj.optString("lat")), Double.parseDouble(obj.optString("lon")));

                        Marker marker = new Marker(map);
                        marker.setPosition(point);
                        marker.setIcon(getResources().getDrawable(R.drawable.dot));
                        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                        marker.setTitle("Name: " + obj.optString("name") + "\nZipCode: " + obj.optString("zipcode") + "\nDonor: " + obj.optString("donor"));

                        roadSignMarker.add(marker);

                    }

                    // Removing before adding keeps markers that are already on the overlay from
                    // being added twice.
                    map.getOverlayManager().removeAll(roadSignMarker);
                    map.getOverlayManager().addAll(roadSignMarker);

                    map.invalidate();

                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });

    }


    /**
     * Works like loadRoadSign but against the POI server; each item's data is JSON text of a point
     * whose coordinates are [lon, lat]. The sensor calls both loaders in one pass, so both clears
     * run before either response arrives and both responses append to roadSignMarker.
     */
    public void loadPOI() {

        clearRoadSign();

        BoundingBox boundingBox = map.getProjection().getBoundingBox();

        String url = getString(R.string.poi_server) + "/?r=app/get-pois&top=" + boundingBox.getLatNorth() + "&bottom=" + boundingBox.getLatSouth() + "&left=" + boundingBox.getLonEast() + "&right=" + boundingBox.getLonWest();

        Log.d("url", url);
        aq.ajax(url).get().response((response, e) -> {
            Log.d("response", "" + response);
            if (response != null) {

                try {

                    JSONArray resultArray = new JSONArray(response);

                    for (int i = 0; i < resultArray.length(); i++) {

                        JSONObject obj = resultArray.optJSONObject(i);

                        JSONObject featureObj = new JSONObject(obj.optString("data"));
                        JSONArray arrayCoordinates = featureObj.optJSONArray("coordinates");

                        // Index 1 is latitude and index 0 is longitude, following GeoJSON order.
                        GeoPoint point = new GeoPoint(Double.parseDouble(arrayCoordinates.get(1).toString()), Double.parseDouble(arrayCoordinates.get(0).toString()));

                        Marker marker = new Marker(map);
                        marker.setPosition(point);
                        marker.setIcon(getResources().getDrawable(R.drawable.dot));
                        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                        marker.setTitle("Name: " + obj.optString("name") + "\nLayer: " + obj.optString("layer"));

                        roadSignMarker.add(marker);

                    }

                    map.getOverlayManager().removeAll(roadSignMarker);
                    map.getOverlayManager().addAll(roadSignMarker);

                    map.invalidate();

                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });
    }

    /**
     * Takes the lookup result off the map and hides the panel; the fields keep their references.
     */
    public void closeDialog(View view) {
        if (polygon != null)
            map.getOverlayManager().remove(polygon);

        if (marker != null)
            map.getOverlayManager().remove(marker);

        aq.id(R.id.layout).hide();
    }

    /**
     * Does nothing until a fix has arrived since the last onResume; no marker is added because the
     * my-location overlay already shows the position.
     */
    public void getCurrentLocation(View view) {
        if (currentLocation != null) {
            checkRegion(currentLocation.getLatitude(), currentLocation.getLongitude(), false);
        }
    }

    /**
     * Same steps as the logout menu item.
     */
    public void logout(View view) {
        LoginManager.getInstance().logOut();
        aq.toast("Logout successfully!!!");
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        aq.open(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Discards the fix from before the pause so that a stale position is not looked up.
        currentLocation = null;
        // Both providers report to this activity; any exception, such as a missing permission, is
        // swallowed and leaves location updates off.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10, this);
        } catch (Exception e) {
        }

        // Refreshes the allowed-limit text on each resume, because it may have changed since the
        // last lookup.
        aq.ajax(getString(R.string.api_server) + "api/check-user-allowed-limit?userId=" + userId).get().response((response, e) -> {
            if (response != null) {

                try {

                    JSONObject resultObj = new JSONObject(response);
                    aq.id(R.id.limitText).text("Allowed Limit : " + resultObj.optInt("allowed_count"));

                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // One call stops both providers because both were registered with this same listener.
        locationManager.removeUpdates(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ends the sensor loop, either through the InterruptedException thrown by sleep or through
        // the loop's interrupt check.
        markerLoadingSensor.interrupt();
    }


    MyLocationNewOverlay mLocationOverlay;

    /**
     * Only stores the fix; nothing reacts to it until the user asks for the current location.
     */
    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }


    // Polls every 200 ms and reloads the markers once scrolling has settled for 500 ms
    Thread markerLoadingSensor = new Thread() {
        @Override
        public void run() {
            try {
                // Each pass posts a Runnable to the UI thread, so the map and the timestamp and
                // scrolled fields are read there, the same thread on which the map listener writes
                // them.
                while (!markerLoadingSensor.isInterrupted()) {
                    Thread.sleep(200);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Example: with a scroll at 1000 ms, a pass at 1400 sees 400 and
                            // waits, and a pass at 1600 sees 600 and reloads.
                            if ((System.currentTimeMillis() - timestamp) > 500 && scrolled) {
                                // At zoom 16 and up road signs are loaded; at 17 (the map's
                                // maximum) POIs are loaded as well.
                                if (map.getZoomLevel() >= 16) {
                                    loadRoadSign();
                                } else {
                                    clearRoadSign();
                                }
                                if (map.getZoomLevel() >= 17) {
                                    loadPOI();
                                } else {
                                    clearRoadSign();
                                }
                                // Reset so that the next reload waits for another scroll.
                                scrolled =false;
                            }
                        }
                    });
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

}
