/*
 * Shows one location on a Mapbox map. The location comes from the first of four parcelable extras
 * that is present. onCreate sets up Mapbox with the access token, inflates the layout and reads
 * the extras into the latitude and longitude strings. If either string is missing it stops before
 * the map view is created. When the map and its style are ready, it registers a marker image,
 * flies the camera to the point and draws the point as a symbol layer. Each lifecycle callback
 * passes on to the map view only if the view was set.
 */
package meldarix.solutions.xobo.activities;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.models.Banner;
import meldarix.solutions.xobo.models.Offer;
import meldarix.solutions.xobo.models.OfferRealEstate;
import meldarix.solutions.xobo.models.Request;

public final class MapActivity extends AppCompatActivity {

    public Toolbar toolbar;

    private MapView mapView;
    private Offer offer;
    private Banner banner;
    private OfferRealEstate offerRealEstate;
    private Request request;
    /**
     * Coordinates are kept as strings and parsed to double only when the style loads; null means
     * no source object supplied them.
     */
    private String latitude;
    private String longitude;

    /**
     * Reads all four extras but takes coordinates from the first non-null one, in the order offer,
     * banner, offerRealEstate, request. For example, if both a banner and a request are passed,
     * the banner's position wins. With no extras bundle, or none of the four present, latitude and
     * longitude stay null, which onCreate treats as nothing to show.
     */
    private void loadIntentExtras() {
        if (getIntent().getExtras() != null) {
            offer = getIntent().getParcelableExtra("offer");
            banner = getIntent().getParcelableExtra("banner");
            offerRealEstate = getIntent().getParcelableExtra("offerRealEstate");
            request = getIntent().getParcelableExtra("request");
            if(offer != null) {
                latitude = offer.getLatitude();
                longitude = offer.getLongitude();
            } else if(banner != null) {
                latitude = banner.getLatitude();
                longitude = banner.getLongitude();
            } else if(offerRealEstate != null) {
                latitude = offerRealEstate.getLatitude();
                longitude = offerRealEstate.getLongitude();
            } else if(request != null) {
                latitude = request.getLatitude();
                longitude = request.getLongitude();
            }
        }
    }

    /**
     * Installs the layout's toolbar as the action bar and shows only a back arrow with no title;
     * presses on the arrow arrive in onOptionsItemSelected as android.R.id.home.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar aBar = getSupportActionBar();
        aBar.setDisplayHomeAsUpEnabled(true);
        aBar.setDisplayShowTitleEnabled(false);
        aBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_light);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mapbox is set up with the token before setContentView inflates the layout that holds the
        // MapView.
        Mapbox.getInstance(this, getString(R.string.mapbox_access_token));
        setContentView(R.layout.activity_map);

        setupToolbar();
        loadIntentExtras();

        // Returning here leaves mapView null, so the map is never created and every lifecycle
        // forward below does nothing.
        if (longitude == null || latitude == null)
            return;

        mapView = findViewById(R.id.mapView);
        // The MapView gets the saved state through its own onCreate before getMapAsync and the
        // other forwarded lifecycle calls.
        if (mapView != null)
            mapView.onCreate(savedInstanceState);

        if (mapView != null)
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(@NonNull MapboxMap mapBoxMap) {
                    // The marker image, source and layer are added inside the style-loaded
                    // callback, because they belong to the loaded style.
                    mapBoxMap.setStyle("mapbox://styles/mapbox/streets-v11", new Style.OnStyleLoaded() {
                        @Override
                        public final void onStyleLoaded(@NonNull Style it) {
                            // The bitmap is registered under "marker-icon-id", the same id the
                            // symbol layer's iconImage property names below, so the two strings
                            // must stay equal.
                            it.addImage("marker-icon-id",
                                    BitmapFactory.decodeResource(getResources(), R.drawable.mapbox_green_marker));

                            CameraPosition.Builder position = new CameraPosition.Builder();
                            // LatLng takes latitude first; Double.parseDouble throws
                            // NumberFormatException if either string is not a number.
                            position.target(new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude)));
                            position.zoom(14.0);
                            position.bearing(180.0);
                            position.tilt(30.0);
                            CameraPosition cameraPosition = position.build();
                            // The flight to the point lasts 7000 milliseconds and ends at zoom 14,
                            // bearing 180 and tilt 30 degrees.
                            mapBoxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 7000);

                            // A GeoJSON Point takes longitude first, the reverse of LatLng above,
                            // so the two parsed values appear here in swapped order.
                            Feature feature = Feature.fromGeometry(Point.fromLngLat(
                                    Double.parseDouble(longitude),
                                    Double.parseDouble(latitude)));

                            // "source-id" ties this GeoJSON source to the symbol layer created on
                            // the next line, which draws the registered marker at the feature.
                            it.addSource(new GeoJsonSource("source-id", feature));
                            SymbolLayer symbolLayer = new SymbolLayer("layer-id", "source-id");
                            symbolLayer.withProperties(PropertyFactory.iconImage("marker-icon-id"));
                            it.addLayer(symbolLayer);
                        }
                    });
                }
            });
    }

    /**
     * This and the callbacks below, through onDestroy, each pass the matching event to the MapView
     * when it exists, so the map starts, pauses, saves state and frees resources in step with the
     * activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    /**
     * The up arrow goes through onBackPressed, so it gets the same slide-down exit; the result
     * still falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
