/*
 * Shows one point on a 2D AMap map at the latitude and longitude passed in the intent. The marker
 * icon is a bitmap captured from the check-in photo view when a check-in item is present, and from
 * the avatar layout otherwise. onCreate reads the extras, and initViews binds the views and may
 * start a photo download. The MapView then gets onCreate before initMap fetches the AMap and sets
 * the camera, the marker click handler and a delayed marker add. The lifecycle overrides forward
 * to the MapView, and the title-bar menu can hand the point to an external map app as a geo URI.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CheckinListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.custom.CheckWorkImageView;
import com.jalvenix.custom.DropDownMenu;
import com.jalvenix.task.ImageCacheTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.List;

public class UserAMapActivity extends GroupsBaseActivity implements AMapLocationListener {

    private GroupInfoContent.GroupUser groupUser;
    /**
     * Both coordinates default to 0 when the extras are missing, so the camera and marker then sit
     * at 0,0.
     */
    private double latitude;
    private double longitude;
    /**
     * Null when the screen was opened for a user rather than a check-in; it decides which view
     * becomes the marker icon and whether a marker click does anything.
     */
    private CheckinListContent.CheckinItemContent checkinItem;
    private MapView mapView;

    private ImageView avatarView;
    /**
     * Captured as the marker icon when there is no check-in item; its background turns into the
     * empty-portrait drawable when no user was passed.
     */
    private RelativeLayout avatarRoot;

    /**
     * Captured as the marker icon whenever a check-in item exists, even one without a file, in
     * which case no photo is ever loaded into it.
     */
    private CheckWorkImageView checkImageView;

    @Override
    public void onCurrentUserChanged(boolean isValidChange) {
        // A change of current user only resumes the map view; no marker or camera state is
        // rebuilt.
        mapView.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // groupUser may be null here, and initViews handles that case.
        groupUser = getIntent().getParcelableExtra("INTENT_USER_INFO_KEY");
        latitude = getIntent().getDoubleExtra("INTENT_LOCATION_LAT_KEY", 0);
        longitude = getIntent().getDoubleExtra("INTENT_LOCATION_LONG_KEY", 0);
        checkinItem = (CheckinListContent.CheckinItemContent) getIntent().getSerializableExtra("INTENT_CHECK_IN_ITEM_KEY");

        setContentView(R.layout.activity_user_amap);

        initViews();

        // Must follow initViews, because mapView is only assigned there and would still be null
        // before it.
        mapView.onCreate(savedInstanceState);

        // Runs after mapView.onCreate so that getMap is called on a created view.
        initMap();

    }

    private void initViews() {
        mapView = (MapView) findViewById(R.id.map);
        LinearLayout backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("返回");

        LinearLayout rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMenuDialog(v);
            }
        });

        avatarView = (ImageView) findViewById(R.id.user_avatar);
        avatarRoot = (RelativeLayout) findViewById(R.id.user_avatar_root);
        if (groupUser != null) {
            // The avatar is drawn into avatarView inside avatarRoot, so whatever has loaded by
            // capture time appears in the marker.
            ImageLoader.getInstance().displayDisk(groupUser.getAvatar(), avatarView, DefaultBitmaps.getAvatarNull(), imageCache);
        } else {
            // With no user, the avatar image is hidden and the root shows the empty-portrait
            // background, which is what gets captured.
            avatarView.setVisibility(View.INVISIBLE);
            avatarRoot.setBackgroundResource(R.drawable.icon_map_head_portrait_empty);
        }
        checkImageView = (CheckWorkImageView) findViewById(R.id.user_check_image);
        // With a check-in item that has a file, the marker is added only from this callback,
        // because the delayed add in setupMap skips that case.
        if (checkinItem != null && checkinItem.getFile() != null) {
            // Downloads the check-in photo by URL; the listener below only acts once the task
            // reports a result.
            NetTask task = new ImageCacheTask(checkinItem.getFile().getFile_url());
            task.setListener(new TaskListener() {

                @Override
                public void onStart() {

                }

                @Override
                public void onResult(BaseContent result) {
                    // The returned content is ignored; the bitmap is read back from ImageCache by
                    // the same URL.
                    Bitmap bitmap = ImageCache.loadBitmapFromUrl(checkinItem.getFile().getFile_url());
                    checkImageView.setImageBitmap(bitmap);
                    // The marker is added 300 ms after setImageBitmap, so the capture in
                    // getMarkerBitmap runs after the new image has been set on checkImageView.
                    mapView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            addMarker();
                        }
                    }, 300);
                }
            });
            task.executeTask();
        }

    }

    /**
     * Renders a view into a bitmap for the marker icon, picking checkImageView for any check-in
     * item and avatarRoot otherwise.
     */
    private Bitmap getMarkerBitmap() {
        Bitmap bitmap = null;
        if (checkinItem != null) {
            bitmap = GroupsHelper.captureViewBitmap(checkImageView, 0);
        } else {
            bitmap = GroupsHelper.captureViewBitmap(avatarRoot, 0);
        }
        return bitmap;
    }

    /**
     * Set once by initMap during onCreate; both marker paths run in posted callbacks, so it is
     * assigned before addMarker uses it.
     */
    private AMap aMap;

    private void openInMap() {
        // Builds a geo URI with zoom 14; for latitude 31.2 and longitude 121.5 it is
        // "geo:31.2,121.5?z=14".
        Uri mapUri = Uri.parse("geo:" + latitude + "," + longitude + "?z=14");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);

        // The intent is started only if at least one activity can handle it; with none, the menu
        // choice does nothing.
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(mapIntent, 0);
        boolean isIntentSafe = apps.size() > 0;
        if (isIntentSafe) {
            startActivity(mapIntent);
        }
    }

    private void setupMap() {
        // The my-location layer and all on-map controls are turned off, leaving only the fixed
        // point and its marker.
        aMap.setMyLocationEnabled(false);// 定位
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setCompassEnabled(false);
        aMap.getUiSettings().setScaleControlsEnabled(false);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);

        LatLng latLng = new LatLng(latitude, longitude);
        // Centers on the point at zoom level 16 with an animated move.
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                // Only a check-in item opens the check-in detail; returning true marks every
                // marker click as handled, even with no check-in item.
                if (checkinItem != null) {
                    ActivityLauncher.openCheckInWithPhoto(UserAMapActivity.this, "", checkinItem, null);
                }
                return true;
            }
        });
        mapView.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The avatar case, and a check-in item without a file, add their marker here. A
                // check-in item with a file adds its marker after the image loads, so the two
                // paths never both add one.
                if (checkinItem == null || checkinItem.getFile() == null) {
                    addMarker();
                }
            }
        }, 300);
    }

    /**
     * Builds a non-draggable marker at the stored coordinates, with the captured view bitmap as
     * its icon, and adds it to aMap.
     */
    private void addMarker() {
        MarkerOptions options = new MarkerOptions();
        options.position(new LatLng(latitude, longitude));
        options.draggable(false);
        options.icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmap()));
        aMap.addMarker(options);
    }

    /**
     * 初始化AMap对象
     */
    private void initMap() {
        // The null check makes setupMap run at most once for this activity instance.
        if (aMap == null) {
            aMap = mapView.getMap();
            setupMap();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because mapView is only set once initViews has run.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * The menu has a single entry, and the listener matches the picked item against the same label
     * string before opening the external map.
     */
    public void showMenuDialog(View v) {
        ArrayList<String> list = new ArrayList<String>();
        list.add("在地图中打开");
        new DropDownMenu(UserAMapActivity.this, list, new DropDownMenu.OnItemPickedListener() {

            @Override
            public void onItemPicked(Object item) {
                if (((String) item).equals("在地图中打开")) {
                    openInMap();
                }
            }
        }).show(v);
    }

}
