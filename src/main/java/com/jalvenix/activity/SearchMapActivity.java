/*
 * Shows a map on which the user picks a place from points of interest found around the map centre
 * or by keyword, then returns that place to the caller or opens work-record creation with it.
 * onCreate reads four intent flags, builds the views and sets up the map. Location fixes and
 * finished camera moves each start a nearby search, while text typed in the search bar fetches
 * input tips, and tapping a tip starts a keyword search. Both searches report to onPoiSearched,
 * which fills the place list and selects its first entry. cameraNeedSearchFlag stops the camera
 * move made for a keyword result from starting another nearby search.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GroupsHelper;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.List;

public class SearchMapActivity extends GroupsBaseActivity implements LocationSource,
        AMapLocationListener, AMap.OnCameraChangeListener, PoiSearch.OnPoiSearchListener {

    private MapView mapView;
    private AMap aMap;
    private LocationSource.OnLocationChangedListener onLocationChangedListener;
    private LocationManagerProxy mAMapLocationManager;
    private LinearLayout leftButton;
    private LinearLayout rightButton;
    private LinearLayout rightButton2;
    private LinearLayout searchTitleCancelBtn;
    private LinearLayout searchTitleClearBtn;
    private EditText searchEdit;
    private RelativeLayout searchTitle;
    private ImageView currentUserAvatar;
    private ListView searchResultList;
    private List<String> tips;
    private TipAdapter tipAdapter;

    /**
     * Latest text seen by onTextChanged; afterTextChanged reads it back to refresh the tips, so it
     * always holds the current search-bar contents.
     */
    private CharSequence s = "";

    /**
     * When false, the next onCameraChangeFinish skips its nearby search and sets this back to
     * true, so only one camera change is skipped.
     */
    private boolean cameraNeedSearchFlag = true;

    private ListView searchKeywordList;
    private List<PoiItem> pois;

    private PoiItem selectedPoi;
    /**
     * Last nearby query; onPoiSearched has no other use for it than telling results apart from
     * query2.
     */
    private PoiSearch.Query query;
    /**
     * Last keyword query; onPoiSearched compares a result's query against this to decide whether
     * to move the camera and whether to show the out-of-range toast.
     */
    private PoiSearch.Query query2;

    private PoiAdapter poiAdapter;

    /**
     * Set from the intent; in this mode map gestures are off, a header row for choosing no place
     * is added, and results farther than 500 metres from the current location are dropped.
     */
    private boolean searchMapMode = false;
    private boolean excelSearchFromTag = false;

    /**
     * Set from the intent; when true the confirm button opens work-record creation instead of
     * returning a result.
     */
    private boolean createRecordMode = false;

    /**
     * Last fix that was accepted; later fixes within 1000 metres of it are ignored. It survives
     * deactivate, so this also applies after the activity resumes.
     */
    private AMapLocation mLastLocation = null;

    /**
     * Defaults to true; when false the search button is hidden and, in the tag mode, map gestures
     * are disabled.
     */
    private boolean allowSearchMap = true;

    /**
     * Check mark of the header row; stays null unless the header was added, so every use is
     * null-checked.
     */
    private RelativeLayout selected_root;

    /**
     * Fixes received since the last activate; onLocationChanged stops updates once this reaches 2.
     */
    private int mapLocationCount = 0;

    /**
     * 对查询关键字进行提示
     * @param text
     */
    private void searchTips(final String text) {
        Inputtips inputTips = new Inputtips(SearchMapActivity.this, new Inputtips.InputtipsListener() {

            @Override
            public void onGetInputtips(List<Tip> tipList, int rCode) {
                // rCode 0 is the success code. The text check drops replies that arrive after the
                // user has typed on, so a slow reply for "ca" cannot overwrite the tips for "caf".
                if (rCode == 0 && text.equals(searchEdit.getText().toString())) {
                    List<String> listString = new ArrayList<String>();
                    for (int i = 0; i < tipList.size(); i++) {
                        listString.add(tipList.get(i).getName());
                    }
                    tips = listString;
                    tipAdapter.notifyDataSetChanged();
                    searchResultList.setSelection(0);
                }
            }
        });
        try {
            // The city code is used only when a place is selected in one of the two picker modes.
            inputTips.requestInputtips(text, selectedPoi != null && (searchMapMode || excelSearchFromTag) ? selectedPoi.getCityCode() : "");// 第一个参数表示提示关键字，第二个参数默认代表全国，也可以为城市区号
        } catch (AMapException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关键字少于两个字符时清空提示，否则请求提示
     */
    private void refreshTips(String text) {
        // A single character such as "a" clears the list without a request; "ab" starts one.
        if (text.length() < 2) {
            tips = null;
            tipAdapter.notifyDataSetChanged();
            searchResultList.setSelection(0);
        } else {
            searchTips(text);
        }
    }

    private void initViews() {
        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SearchMapActivity.this.finish();
            }
        });
        rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchTitle.setVisibility(View.VISIBLE);
                searchResultList.setVisibility(View.VISIBLE);
                searchEdit.requestFocus();
                GroupsHelper.focusAndShowKeyboard(SearchMapActivity.this, searchEdit);
            }
        });
        if (!allowSearchMap) {
            rightButton.setVisibility(View.GONE);
        }
        rightButton2 = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn2);
        rightButton2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both branches send the latitude and longitude as strings, built by concatenation
                // with "", and send empty strings when nothing is selected.
                if (createRecordMode) {
                    if (selectedPoi != null) {
                        ActivityLauncher.openCreateWorkRecord(SearchMapActivity.this, "", "", selectedPoi.getTitle(),
                                "" + selectedPoi.getLatLonPoint().getLatitude(),
                                "" + selectedPoi.getLatLonPoint().getLongitude());
                    } else {
                        ActivityLauncher.openCreateWorkRecord(SearchMapActivity.this, "", "", "", "", "");
                    }
                } else {
                    if (selectedPoi != null) {
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_LOCATION_LAT_KEY", "" + selectedPoi.getLatLonPoint().getLatitude());
                        intent.putExtra("INTENT_LOCATION_LONG_KEY", "" + selectedPoi.getLatLonPoint().getLongitude());
                        intent.putExtra("INTENT_LOCATION_NAME_KEY", selectedPoi.getTitle());
                        intent.putExtra("INTENT_LOCATION_ADRESS_KEY", selectedPoi.getSnippet());
                        // RESULT_OK is returned even with empty values, so a caller can tell "no
                        // place chosen" apart from the RESULT_CANCELED set in onCreate.
                        setResult(RESULT_OK, intent);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_LOCATION_LAT_KEY", "");
                        intent.putExtra("INTENT_LOCATION_LONG_KEY", "");
                        intent.putExtra("INTENT_LOCATION_NAME_KEY", "");
                        intent.putExtra("INTENT_LOCATION_ADRESS_KEY", "");
                        setResult(RESULT_OK, intent);
                    }
                }
                SearchMapActivity.this.finish();
            }
        });

        mapView = (MapView) findViewById(R.id.map);

        currentUserAvatar = (ImageView) findViewById(R.id.user_avatar);
        // The picker modes show the user's own avatar; the other mode shows the company logo.
        if (searchMapMode || excelSearchFromTag) {
            ImageLoader.getInstance().displayDisk(currentUser.getAvatar(), currentUserAvatar, DefaultBitmaps.getAvatarNull(), imageCache);
        } else {
            ImageLoader.getInstance().displayDisk(currentUser.getCom_info().getCompany_logo(), currentUserAvatar,
                    DefaultBitmaps.getCompanyIcon(), imageCache);
        }
        searchTitle = (RelativeLayout) findViewById(R.id.search_title);
        searchResultList = (ListView) findViewById(R.id.search_result_list);
        tipAdapter = new TipAdapter();
        searchResultList.setAdapter(tipAdapter);
        searchResultList.setOnItemClickListener(tipAdapter);
        // Returning false leaves the touch unconsumed, so the list still scrolls and reports item
        // clicks while the keyboard is hidden on touch-down.
        searchResultList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // 键盘隐藏
                        GroupsHelper.hideKeyboard(SearchMapActivity.this, searchEdit);
                        break;
                    }
                    default:
                        break;
                }
                return false;
            }
        });
        searchKeywordList = (ListView) findViewById(R.id.search_list);
        // In the picker modes a header row meaning "no place" is added at position 0, which shifts
        // every place row by one in PoiAdapter.onItemClick.
        if (searchMapMode || excelSearchFromTag) {
            View select_header = getLayoutInflater().inflate(R.layout.listarray_location, null);
            TextView detail = (TextView) select_header.findViewById(R.id.setting_location_detail);
            detail.setVisibility(View.GONE);
            TextView name = (TextView) select_header.findViewById(R.id.setting_location_name);
            name.setText("无位置信息");

            selected_root = (RelativeLayout) select_header.findViewById(R.id.setting_location_selected_root);
            // At this point onCreate has not run a search yet, so selectedPoi is null and the
            // header starts checked.
            if (selectedPoi == null) {
                selected_root.setVisibility(View.VISIBLE);
            } else {
                selected_root.setVisibility(View.INVISIBLE);
            }
            searchKeywordList.addHeaderView(select_header);
        }
        poiAdapter = new PoiAdapter();
        searchKeywordList.setAdapter(poiAdapter);
        searchKeywordList.setOnItemClickListener(poiAdapter);

        searchTitleClearBtn = (LinearLayout) findViewById(R.id.search_title_bar_clear_btn);
        searchTitleClearBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchEdit.setText("");
                refreshTips("");
            }
        });

        searchEdit = (EditText) findViewById(R.id.search_title_bar_search_edit);
        // setText("") from the clear and cancel buttons also fires this watcher, which already
        // clears the tips through refreshTips.
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                SearchMapActivity.this.s = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshTips(SearchMapActivity.this.s.toString());
            }
        });

        searchTitleCancelBtn = (LinearLayout) findViewById(R.id.search_titlebar_cancel_btn);
        // Besides clearing the text, this hides the search bar and tip list that the search button
        // showed; TipAdapter also triggers it after a tip is chosen.
        searchTitleCancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchEdit.setText("");
                refreshTips("");
                GroupsHelper.hideKeyboard(SearchMapActivity.this, searchEdit);
                searchTitle.setVisibility(View.GONE);
                searchResultList.setVisibility(View.GONE);
            }
        });
    }

    private void setupMap() {
        // Without either picker mode the gesture settings are left as they are.
        if (searchMapMode) {
            aMap.getUiSettings().setAllGesturesEnabled(false);
        } else if (excelSearchFromTag) {
            if (allowSearchMap) {
                aMap.getUiSettings().setAllGesturesEnabled(true);
            } else {
                aMap.getUiSettings().setAllGesturesEnabled(false);
            }
        }
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setCompassEnabled(false);
        aMap.getUiSettings().setScaleControlsEnabled(false);
        // Returning true consumes marker taps.
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
        myLocationStyle.strokeColor(Color.BLACK);
        myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));
        myLocationStyle.strokeWidth(1.0f);
        aMap.setMyLocationStyle(myLocationStyle);
        // With this activity as the location source and the location layer enabled, the map calls
        // activate and deactivate, and fixes reach it through onLocationChanged.
        aMap.setLocationSource(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.setMyLocationEnabled(true);
        // Zoom level 16, the same level selectPoi uses when it moves the camera.
        aMap.animateCamera(CameraUpdateFactory.zoomTo(16));
        aMap.setOnCameraChangeListener(this);
    }

    private void ensureMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
            setupMap();
        }
    }

    @Override
    public void onCameraChange(CameraPosition camera) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition camera) {
        // Example: after selectPoi(poi, true) the flag is false, so the camera stop caused by that
        // move searches nothing and resets the flag; the user's next drag searches around the new
        // centre.
        if (cameraNeedSearchFlag) {
            searchNearby(camera.target);
        }
        cameraNeedSearchFlag = true;
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        onLocationChangedListener = listener;
        // Resetting the count lets each activation receive two fixes before updates stop.
        mapLocationCount = 0;
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(SearchMapActivity.this);
            // Asks for fixes from the "lbs" provider at most every 1000 ms and 10 metres,
            // delivered to this listener.
            mAMapLocationManager.requestLocationData("lbs", 1000, 10, this);
        } else {
            mAMapLocationManager.requestLocationData("lbs", 1000, 10, this);
        }
    }

    @Override
    public void deactivate() {
        onLocationChangedListener = null;
        if (mAMapLocationManager != null) {
            mAMapLocationManager.removeUpdates(this);
            // The manager is destroyed and dropped here, so the next activate builds a fresh one.
            mAMapLocationManager.destroy();
        }
        mAMapLocationManager = null;
    }

    /**
     * 收到两次定位后停止定位；与上次位置相距不足1000米时忽略
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        // Updates are removed on the second fix. Because the check comes first, that second fix is
        // still processed below.
        if (++mapLocationCount >= 2) {
            mAMapLocationManager.removeUpdates(this);
        }
        // Example: a fix 300 metres from the last accepted one returns here, neither moving the
        // location dot nor searching. A fix 1200 metres away is accepted and starts a nearby
        // search around it.
        if (mLastLocation != null && location != null
                && GroupsHelper.calcDistance(mLastLocation.getLatitude(), mLastLocation.getLongitude(),
                        location.getLatitude(), location.getLongitude()) < 1000.0) {
            return;
        }
        mLastLocation = location;
        // Passing the fix on is what lets the map draw the location marker; the listener is null
        // after deactivate.
        if (onLocationChangedListener != null && location != null) {
            onLocationChangedListener.onLocationChanged(location);
        }
        if (location != null) {
            searchNearby(new LatLng(location.getLatitude(), location.getLongitude()));
        }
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both picker flags default to false and allowSearchMap defaults to true when the extras
        // are absent.
        searchMapMode = getIntent().getBooleanExtra("INTENT_SEARCH_MAP_KEY", false);
        createRecordMode = getIntent().getBooleanExtra("INTENT_CREATE_RECORD_KEY", false);
        allowSearchMap = getIntent().getBooleanExtra("INTENT_EXCEL_ALLOW_SEARCH_MAP_KEY", true);
        excelSearchFromTag = getIntent().getBooleanExtra("INTENT_EXCEL_SEARCH_MAP_KEY", false);
        // The content view must be set before initViews looks up the views, and initViews must run
        // before the flags are used by setupMap.
        setContentView(R.layout.activity_search_map);
        initViews();
        // The MapView must receive onCreate before ensureMap asks it for the map.
        mapView.onCreate(savedInstanceState);
        ensureMap();
        // Leaving without pressing the confirm button returns RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onCurrentUserChanged(boolean force) {
        mapView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapView != null)
            mapView.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Stopping location updates while paused; the map calls activate again when location is
        // needed.
        deactivate();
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

    private class PoiAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            // A null list, before any result arrives, shows as empty.
            return pois == null ? 0 : pois.size();
        }

        @Override
        public Object getItem(int position) {
            return pois.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listarray_location, null);
                holder = new ViewHolder();
                holder.detailText = (TextView) convertView.findViewById(R.id.setting_location_detail);
                holder.nameText = (TextView) convertView.findViewById(R.id.setting_location_name);
                holder.selectedIcon = (RelativeLayout) convertView.findViewById(R.id.setting_location_selected_root);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            PoiItem poi = (PoiItem) getItem(position);
            holder.nameText.setText(poi.getTitle());
            String detailString = poi.getSnippet();

            holder.detailText.setText(detailString);

            if (selectedPoi == null) {
                holder.selectedIcon.setVisibility(View.INVISIBLE);
            } else {
                // Rows are matched to the selection by title, so every row whose title equals the
                // selected title shows the check.
                if (selectedPoi.getTitle().equals(poi.getTitle())) {
                    holder.selectedIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.selectedIcon.setVisibility(View.INVISIBLE);
                }
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (searchMapMode || excelSearchFromTag) {
                // Position 0 is the "no place" header: the selection is cleared, its check shown
                // and the rows redrawn without their checks.
                if (position == 0) {
                    selectedPoi = null;
                    selected_root.setVisibility(View.VISIBLE);
                    notifyDataSetChanged();
                    return;
                } else {
                    // Removes the header offset; tapping list row 3 selects pois index 2.
                    position = position - 1;
                }
            }
            if (searchMapMode || excelSearchFromTag) {
                // The camera is not moved, so tapping a nearby place keeps the current map view
                // and starts no new search.
                selectPoi((PoiItem) this.getItem(position), false);
            } else {
                selectPoi((PoiItem) this.getItem(position), false);
            }
            notifyDataSetChanged();
        }

    }

    /**
     * Stores the selection and, when moveCamera is true, centres the map on it at zoom 16. The
     * check mark of the "no place" header follows whether a place is selected.
     */
    private void selectPoi(PoiItem poi, boolean moveCamera) {
        // This is cleared only when the camera is moved here, so that only that camera change
        // skips a nearby search.
        selectedPoi = poi;
        if (selectedPoi != null) {
            if (moveCamera) {
                cameraNeedSearchFlag = false;
                try {
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(selectedPoi.getLatLonPoint()
                            .getLatitude(), selectedPoi.getLatLonPoint().getLongitude()), 16));
                } catch (Exception e) {
                    // A failed camera move is only printed; the selection stays set and
                    // cameraNeedSearchFlag stays false until the next camera stop.
                    e.printStackTrace();
                }
            }
        }
        if (selected_root != null) {
            if (selectedPoi == null) {
                selected_root.setVisibility(View.VISIBLE);
            } else {
                selected_root.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shared by both adapters, which inflate the same row layout.
     */
    public class ViewHolder {
        private TextView nameText;
        private TextView detailText;
        private RelativeLayout selectedIcon;
    }

    private class TipAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return tips == null ? 0 : tips.size();
        }

        @Override
        public Object getItem(int position) {
            return tips.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listarray_location, null);
                holder = new ViewHolder();
                holder.detailText = (TextView) convertView.findViewById(R.id.setting_location_detail);
                holder.nameText = (TextView) convertView.findViewById(R.id.setting_location_name);
                // Tip rows show only a name, so the detail line and check mark are hidden once
                // when the row is created.
                holder.detailText.setVisibility(View.GONE);
                holder.selectedIcon = (RelativeLayout) convertView.findViewById(R.id.setting_location_selected_root);
                holder.selectedIcon.setVisibility(View.INVISIBLE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String tipName = (String) getItem(position);
            holder.nameText.setText(tipName);

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The keyword search starts first; then the cancel button's handler clears the text
            // and hides the search bar.
            String tipName = (String) this.getItem(position);
            searchKeyword(tipName);
            searchTitleCancelBtn.performClick();
        }

    }

    protected void searchKeyword(String name) {
        // An empty city code is used when nothing is selected.
        String cityCode = "";
        if (selectedPoi != null) {
            cityCode = selectedPoi.getCityCode();
        }
        query2 = new PoiSearch.Query(name, "公司|汽车|餐饮|购物|生活|体育|医疗|住宿|景点|商务|政府|交通|金融", cityCode);
        // Only the first page of up to 100 results is requested.
        query2.setPageSize(100);
        query2.setPageNum(0);
        PoiSearch poiSearch2 = new PoiSearch(this, query2);
        poiSearch2.setOnPoiSearchListener(this);
        poiSearch2.searchPOIAsyn();
    }

    protected void searchNearby(LatLng target) {
        // No keyword and no city; the area is limited instead by the search bound below.
        query = new PoiSearch.Query("", "公司|汽车|餐饮|购物|生活|体育|医疗|住宿|景点|商务|政府|交通|金融", "");
        query.setPageSize(100);
        query.setPageNum(0);
        query.setLimitDiscount(false);
        query.setLimitGroupbuy(false);
        LatLonPoint lp = new LatLonPoint(target.latitude, target.longitude);
        PoiSearch poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        // Limits results to a 500 metre circle around the given map point.
        poiSearch.setBound(new PoiSearch.SearchBound(lp, 500, true));
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void onPoiItemDetailSearched(PoiItemDetail detail, int rCode) {

    }

    @Override
    public void onPoiSearched(PoiResult poiResult, int rCode) {
        // Only rCode 0 updates the list; any other code leaves the list and selection unchanged.
        if (rCode == 0) {
            if (poiResult != null && poiResult.getQuery() != null) {
                ArrayList<PoiItem> posPois = poiResult.getPois();
                // Results are used only while the map has a current location fix; otherwise the
                // selection is cleared and the list is redrawn unchanged.
                if (posPois != null && aMap != null && aMap.getMyLocation() != null) {
                    if (excelSearchFromTag) {
                        pois = posPois;
                    } else if (searchMapMode) {
                        // Keeps only places within 500 metres of the user's location; a place 620
                        // metres away is dropped, and places with no coordinates are skipped.
                        ArrayList<PoiItem> calcPois = new ArrayList<PoiItem>();
                        for (PoiItem poi : posPois) {
                            if (poi.getLatLonPoint() == null)
                                continue;
                            double dis = GroupsHelper.calcDistance(poi.getLatLonPoint().getLatitude(), poi
                                    .getLatLonPoint().getLongitude(), aMap.getMyLocation().getLatitude(), aMap
                                    .getMyLocation().getLongitude());
                            if (dis < 500) {
                                calcPois.add(poi);
                            }
                        }
                        // When nothing is left, pois keeps its previous list; for a keyword search
                        // a toast is shown as well.
                        if (calcPois.size() > 0) {
                            pois = calcPois;
                        } else {
                            if (poiResult.getQuery().equals(query2)) {
                                GroupsHelper.showToast("选择地点超过当前位置500米，无法选择该位置", 10);
                            }
                        }
                    } else {
                        pois = posPois;
                    }
                    if (pois != null && pois.size() > 0) {
                        // Keyword results move the camera to their first place, and nearby results
                        // only select it, so a nearby search does not move the map.
                        if (poiResult.getQuery().equals(query2)) {
                            selectPoi(pois.get(0), true);
                        } else {
                            selectPoi(pois.get(0), false);
                        }
                    }
                } else {
                    selectPoi(null, false);
                }
                // Runs for every successful result, including the branch that clears the
                // selection, so the check marks stay in step with selectedPoi.
                poiAdapter.notifyDataSetChanged();
                searchKeywordList.setSelection(0);
            }
        }
    }

}
