/*
 * Drives a check-in tab: it loads one day's check-in records in the background, caches them per
 * "YYYY-MM-DD" string and shows them in the check-in view. A tap on the check-in control starts
 * location fixes and arms a seven-second timeout. A fix reported inside the check-in area submits
 * at once; otherwise the timeout path tries the company Wi-Fi and then opens a failure dialog
 * offering relocate, check in here, or photo. Each successful submission, direct or returned from
 * the photo flow, is merged into today's cached list and pushed to the view and the host activity,
 * while a repeating handler redraws the view every minute between onResume and onPause.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvenix.activity.CompanyCheckInActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.LocationBase;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CheckinContent;
import com.jalvenix.content.CheckinListContent;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.custom.CheckInFailDialog;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.MyCheckInView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.CheckinTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class CheckInFragment extends TabBaseFragment
{
    /**
     * Values of the view's check-in state; toCheckinType maps "on" to type "1" and any other state
     * to "2".
     */
    public static final String STATE_ON = "on";
    public static final String STATE_OFF = "off";

    private LayoutInflater inflater = null;
    private View mineView;
    private MyCheckInView checkInView = null;

    private LoadingView loadingView;
    private CheckinListContent checkinList;
    private CheckinListContent.CheckinItemContent checkinItem; // 上一次打卡记录
    private LocationBase.LocationContent validLocation = null; // 最优的，合格的位置
    private LocationBase.LocationContent bestLocation = null; // 最优的位置，不一定是合格的

    private LocationBase locationHelper = null;
    private CheckinSettingContent checkinSetting = null;
    private CheckInFailDialog locationDialog = null;

    /**
     * Keys for submitCheckin; only the Wi-Fi key makes it attach the connected network's SSID and
     * BSSID to the item.
     */
    private static final String CHECK_IN_TYPE_WIFI_KEY = "CHECK_IN_TYPE_WIFI";
    private static final String CHECK_IN_TYPE_LOCATION_KEY = "CHECK_IN_TYPE_LOCATION";

    private CheckinLoadTask loadTask = null;
    private CheckinTask submitTask = null;
    /**
     * Set only by isOnCompanyWifi and read by submitCheckin, so a Wi-Fi submission relies on
     * isOnCompanyWifi having run first, as it does in the timeout handler.
     */
    private WifiInfo wifiInfo = null;

    /**
     * Per-day cache keyed by the same "YYYY-MM-DD" strings used everywhere here; entries come only
     * from successful loads and addCheckinItem.
     */
    private HashMap<String, CheckinListContent> checkinListMap = new HashMap<String, CheckinListContent>();

    private DateTime currentDate = null;
    /**
     * Turns true after the first successful check-in and never resets; it is passed along with
     * every setCheckinData call.
     */
    private boolean dataChanged = false;

    /**
     * Fires either 7000 ms after a tap or at once from the location callback when no in-area fix
     * exists; both routes end here in a Wi-Fi check-in or the failure dialog.
     */
    private Handler locationTimeoutHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (isOnCompanyWifi())
            {
                submitCheckin(CHECK_IN_TYPE_WIFI_KEY);
            } else
            {
                showLocationDialog();
            }

        }

        ;
    };

    /**
     * Each message re-posts itself 60,000 ms later, so one message from onResume starts a
     * once-a-minute redraw chain that onPause breaks by removing the pending message.
     */
    private Handler refreshHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (checkInView != null && checkinList != null)
            {
                checkInView.setCheckinData(checkinList.getData(), dataChanged);
            }
            refreshHandler.sendEmptyMessageDelayed(0, 1000 * 60);
        }

        ;
    };

    @Override
    public void refreshData(boolean loadMore)
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;
        // Restores the camera target path so a photo result delivered after the fragment was
        // recreated still finds its file.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("photo_path", "");
        }

        mineView = inflater.inflate(R.layout.fragment_check_in_mine, container, false);

        if (GroupsBaseActivity.currentUser.getCom_info() != null
                && GroupsBaseActivity.currentUser.getCom_info().getAtd_config() != null)
        {
            checkinSetting = GroupsBaseActivity.currentUser.getCom_info().getAtd_config();
        }
        // Without an attendance config the bare layout is returned: initViews and the first load
        // are skipped and checkInView stays null, which the refresh handler's null check
        // tolerates.
        if (checkinSetting == null)
        {
            return mineView;
        }
        initViews(mineView);
        // The view starts on the host activity's shared today value and loads that day's records.
        currentDate = CompanyCheckInActivity.today;
        loadCheckinList(currentDate.format("YYYY-MM-DD"));
        return mineView;
    }

    /**
     * Builds a fresh record from the view's current state, the current user and device, and
     * replaces checkinItem each call. is_force is "0" only when an in-area fix exists; coordinates
     * come from bestLocation even when it lies outside the area.
     */
    private void buildCheckinItem()
    {
        checkinItem = new CheckinListContent.CheckinItemContent();
        checkinItem.setType(toCheckinType(checkInView.getCheckinState()));
        checkinItem.setUpload_type(checkInView.getCheckinState());
        checkinItem.setUser_id(GroupsBaseActivity.currentUser.getId());
        checkinItem.setCompany_id(GroupsBaseActivity.currentUser.getCom_info().getId());
        // This timestamp format is the one getDutyRange is later given for the current time in
        // addCheckinItem, so both sides of that comparison use the same layout.
        checkinItem.setTime(DateTime.now(TimeZone.getDefault()).format("YYYY-MM-DD hh:mm:ss"));
        checkinItem.setDevice_name(GroupsHelper.getDeviceModel());
        checkinItem.setDevice_no(GroupsHelper.getAndroidId());
        if (validLocation != null)
        {
            checkinItem.setIs_force("0");
        } else
        {
            checkinItem.setIs_force("1");
        }

        if (bestLocation != null)
        {
            checkinItem.setLng(bestLocation.getLongitude() + "");
            checkinItem.setLat(bestLocation.getLatitude() + "");
            checkinItem.setLocation(bestLocation.getAddress());
        }
    }

    private void initViews(View view)
    {
        checkInView = (MyCheckInView) view.findViewById(R.id.my_check_in_root);
        loadingView = (LoadingView) view.findViewById(R.id.wait_loading);
        checkInView.setLayoutInflater(activity);

        checkInView.setListener(new MyCheckInView.OnCheckInListener()
        {
            @Override
            public void onCheckInClick()
            {
                // When the upgrade check returns false, the view's loading state is undone and no
                // location request or timeout is started.
                if (!GroupsHelper.showProfessionalUpgradeDialog(activity, ""))
                {
                    checkInView.hideLoading();
                    return;
                }

                requestLocation();
                // 7 * 1000 = 7000 ms; if a fix arrives earlier the location callback removes this
                // message before it fires.
                locationTimeoutHandler.sendEmptyMessageDelayed(0, 7 * 1000);
            }
        });

        checkInView.setDutyData(checkinSetting.getDuty_list());
    }

    /**
     * Fetches one date's records off the main thread; onPreExecute hides the check-in view behind
     * the loading indicator and onPostExecute swaps them back.
     */
    public class CheckinLoadTask extends AsyncTask<Void, Void, Void>
    {
        private String requestDate;
        private CheckinListContent checkinResult;

        public CheckinLoadTask(String date)
        {
            requestDate = date;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            loadingView.setVisibility(View.INVISIBLE);
            checkInView.setVisibility(View.VISIBLE);
            loadTask = null;
            // On success the result is shown, cached under the date this task requested and made
            // the current list.
            if (GroupsHelper.checkResponse(checkinResult, activity, false) && checkinResult != null)
            {
                checkInView.setCheckinData(checkinResult.getData(), dataChanged);
                checkinListMap.put(requestDate, checkinResult);
                checkinList = checkinResult;
            } else
            {
                // A failed load closes the host activity only while nothing has ever been cached
                // and today is the date on screen; later failures leave the current display
                // untouched.
                if (checkinListMap.isEmpty())
                {
                    if (currentDate.isSameDayAs(CompanyCheckInActivity.today))
                    {
                        activity.finish();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            loadingView.setVisibility(View.VISIBLE);
            checkInView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            checkinResult = GroupApi.fetchTodayDutyInfo(requestDate);
            return null;
        }
    }

    private CheckinListContent getCheckinList(String date)
    {
        return checkinListMap.get(date);
    }

    private void loadCheckinList(String date)
    {
        // cancel(true) stops an older load from reaching onPostExecute, so only the latest
        // requested date can update the view and the cache.
        if (loadTask != null)
        {
            loadTask.cancel(true);
        }
        loadTask = new CheckinLoadTask(date);
        // Runs on the shared NetTask executor rather than AsyncTask's default one.
        loadTask.executeOnExecutor(NetTask.executor);
    }

    private String toCheckinType(String status)
    {
        if (status.equals(STATE_ON))
        {
            return "1";
        } else
        {
            return "2";
        }
    }

    /**
     * Both fixes are cleared so each attempt judges only fixes from this request, and a new
     * LocationBase is created for every attempt.
     */
    private void requestLocation()
    {
        validLocation = null;
        bestLocation = null;
        locationHelper = new LocationBase(activity, true, true, true, new LocationBase.LocationCallback()
        {
            @Override
            public void onLocationResult(LocationBase.LocationContent location, boolean inBlock)
            {
                if (location == null)
                {
                    return;
                }

                // Keeps whichever fix is nearer its closest office: with a best fix at 250 m and a
                // new one at 120 m the new one wins; an equal distance keeps the old fix.
                if (bestLocation == null)
                {
                    bestLocation = location;

                } else
                {
                    int distance = GroupsHelper.getNearestCheckinDistance(bestLocation.getLatitude() + "",
                            bestLocation.getLongitude() + "");
                    int distance2 = GroupsHelper.getNearestCheckinDistance(location.getLatitude() + "",
                            location.getLongitude() + "");
                    if (distance2 < distance)
                    {
                        bestLocation = location;
                    }
                }

                // The in-area flag copies bestLocation, which after the comparison above is
                // whichever of the old and new fixes is nearer.
                if (inBlock)
                {
                    validLocation = bestLocation;
                }

                // Any usable fix cancels the pending seven-second timeout, since this callback now
                // decides what happens next.
                locationTimeoutHandler.removeMessages(0);

                // While the failure dialog is open, fixes still update both fields but nothing is
                // submitted; the dialog's buttons read the updated values. Otherwise an in-area
                // fix submits, and anything else triggers the timeout path immediately.
                if (locationDialog == null)
                {
                    if (validLocation != null)
                    {
                        submitCheckin(CHECK_IN_TYPE_LOCATION_KEY);
                    } else
                    {
                        locationTimeoutHandler.sendEmptyMessage(0);
                    }
                }
            }
        });
    }

    /**
     * Location updates are released first; at most one dialog exists, because the field is cleared
     * only by the dismiss listener. The check-in-here button is enabled only when some fix exists.
     */
    private void showLocationDialog()
    {
        locationHelper.release();
        if (locationDialog != null)
        {
            return;
        }
        String content;
        boolean enableConfirm = (bestLocation != null);
        // The message depends on whether any check-in addresses are configured and, if so, on
        // whether a fix exists; with a fix it quotes the nearest-office distance in meters.
        if (checkinSetting.getCompany_address_list() == null || checkinSetting.getCompany_address_list().isEmpty())
        {
            content = "还没有设置考勤地点，请尝试拍照说明。";
        } else
        {
            if (bestLocation != null)
            {
                content = "当前位置距离办公室"
                        + GroupsHelper.getNearestCheckinDistance(bestLocation.getLatitude() + "",
                                bestLocation.getLongitude() + "") + "米，可能是由于系统造成的位置误差，请尝试重新定位或拍照说明。";
            } else
            {
                content = "定位失败，请尝试重新定位或拍照说明。";
            }
        }

        locationDialog = new CheckInFailDialog(activity, new CheckInFailDialog.CheckInFailCallback()
        {
            @Override
            public void onTakePhoto()
            {
                takePhoto();
            }

            @Override
            public void onRelocate()
            {
                // An in-area fix that arrived while the dialog was open is submitted directly;
                // otherwise the view is asked to start the check-in again.
                if (validLocation != null)
                {
                    submitCheckin(CHECK_IN_TYPE_LOCATION_KEY);
                } else
                {
                    checkInView.triggerCheckIn();
                }
            }

            @Override
            public void onCheckAtPosition()
            {
                // Submits with the best fix even though it is outside the area; buildCheckinItem
                // then marks the record with is_force "1" when no in-area fix exists.
                if (bestLocation != null)
                {
                    checkInView.showLoading();
                    submitCheckin(CHECK_IN_TYPE_LOCATION_KEY);
                }
            }
        }, content, enableConfirm);
        locationDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                locationDialog = null;
            }
        });
        checkInView.hideLoading();

        // An exception from show is printed instead of propagating out of this method.
        try
        {
            locationDialog.show();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The record is rebuilt on every call, but only one CheckinTask runs at a time: while
     * submitTask is non-null, a later call changes checkinItem and sends nothing.
     */
    private void submitCheckin(String type)
    {
        buildCheckinItem();
        if (type.equals(CHECK_IN_TYPE_WIFI_KEY) && wifiInfo != null)
        {
            CheckinSettingContent.WifiContent wifiInfoObj = new CheckinSettingContent.WifiContent();
            wifiInfoObj.setSsid(wifiInfo.getSSID());
            wifiInfoObj.setBssid(wifiInfo.getBSSID());
            checkinItem.setWifi(wifiInfoObj);
            checkinItem.setWifi_mac(wifiInfoObj.getBssid());
            checkinItem.setWifi_name(wifiInfoObj.getSsid());
        }
        if (submitTask == null)
        {
            submitTask = new CheckinTask(checkinItem);
            submitTask.setListener(new TaskListener()
            {
                @Override
                public void onStart()
                {
                }

                @Override
                public void onResult(BaseContent result)
                {
                    // Every result releases location updates, frees the task slot and hides
                    // loading; on success the server's returned record replaces checkinItem before
                    // it is merged into the cache and handed to GroupDataService.
                    locationHelper.release();
                    submitTask = null;
                    checkInView.hideLoading();
                    if (GroupsHelper.checkResponse(result, activity, false))
                    {
                        dataChanged = true;
                        checkinItem = ((CheckinContent) result).getData();
                        addCheckinItem(checkinItem);
                        GroupDataService.getInstance().setCheckinItem(checkinItem);
                        GroupsHelper.showToast("打卡成功", 10);
                    } else
                    {
                        GroupsHelper.showToast("打卡失败", 10);
                    }
                }
            });
            submitTask.executeTask();
        }
    }

    /**
     * Today's list is updated only when it is already in checkinListMap; only a successful load
     * puts it there, and a later load of today fetches it otherwise. The list is changed in place.
     */
    private void addCheckinItem(CheckinListContent.CheckinItemContent checkinItem)
    {
        CheckinListContent todayListContent = getCheckinList(CompanyCheckInActivity.today.format("YYYY-MM-DD"));
        if (todayListContent == null)
        {
            return;
        }
        if (todayListContent.getData() == null)
        {
            ArrayList<CheckinListContent.CheckinItemContent> item = new ArrayList<CheckinListContent.CheckinItemContent>();
            item.add(checkinItem);
            todayListContent.setData(item);

        } else
        {
            if (todayListContent.getData().isEmpty())
            {
                todayListContent.getData().add(checkinItem);
            } else
            {
                // An on-duty record (type "1") is always appended.
                if (checkinItem.getType().equals("1"))
                {
                    todayListContent.getData().add(checkinItem);
                } else
                {
                    // 下班卡，同一时段内上一条也是下班卡时替换上一条记录
                    CheckinSettingContent.DutyContent currentRange = CheckinSettingContent.getDutyRange(DateTime.now(TimeZone.getDefault())
                            .format("YYYY-MM-DD hh:mm:ss"));
                    CheckinListContent.CheckinItemContent preCheckinItem = todayListContent.getData().get(
                            todayListContent.getData().size() - 1);
                    CheckinSettingContent.DutyContent preRange = CheckinSettingContent.getDutyRange(preCheckinItem.getTime());
                    // Example: an off-duty record at 18:05 after an off-duty record at 18:00 in
                    // the same duty range replaces it, so the list keeps its size; after an
                    // on-duty record it is appended instead.
                    if (preRange.equals(currentRange) && preCheckinItem.getType().equals("2"))
                    {
                        todayListContent.getData().remove(todayListContent.getData().size() - 1);
                        todayListContent.getData().add(checkinItem);
                    } else
                    {
                        todayListContent.getData().add(checkinItem);
                    }
                }
            }
        }
        // When the screen is showing today, setDate redraws it straight from this cached entry
        // without a network load.
        checkinListMap.put(CompanyCheckInActivity.today.format("YYYY-MM-DD"), todayListContent);
        if (currentDate.isSameDayAs(CompanyCheckInActivity.today))
        {
            setDate(CompanyCheckInActivity.today);
        }

        ((CompanyCheckInActivity) activity).refreshCheckinList(todayListContent);
    }

    /**
     * Only consulted while Wi-Fi is enabled; it stores the connection info for submitCheckin and
     * matches the SSID and BSSID pair against the configured networks with hasWifi.
     */
    protected boolean isOnCompanyWifi()
    {
        android.net.wifi.WifiManager manager = (WifiManager) activity.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        if (manager.isWifiEnabled())
        {
            // 获取已连接的wifi的信息
            wifiInfo = manager.getConnectionInfo();
            CheckinSettingContent.WifiContent currentWifi = new CheckinSettingContent.WifiContent();
            currentWifi.setBssid(wifiInfo.getBSSID());
            currentWifi.setSsid(wifiInfo.getSSID());
            return checkinSetting != null && checkinSetting.hasWifi(currentWifi);
        }
        return false;
    }

    /**
     * A cached date redraws at once; an uncached one starts a load, which replaces any load still
     * running.
     */
    public void setDate(DateTime date)
    {
        currentDate = date;
        checkinList = checkinListMap.get(date.format("YYYY-MM-DD"));
        if (checkinList == null)
        {
            loadCheckinList(currentDate.format("YYYY-MM-DD"));
        } else
        {
            checkInView.setCheckinData(checkinList.getData(), dataChanged);
        }
    }

    /**
     * The setting is stored even when null; the view is redrawn only when both a setting and a
     * loaded list exist.
     */
    public void setCheckinSetting(CheckinSettingContent checkinSetting)
    {
        this.checkinSetting = checkinSetting;
        if (checkinSetting == null || checkinList == null)
        {
            return;
        }
        checkInView.setDutyData(checkinSetting.getDuty_list());
        checkInView.setCheckinData(checkinList.getData(), dataChanged);
    }

    /**
     * Saved in onSaveInstanceState and restored in onCreateView, so it outlives fragment
     * recreation while the camera is open.
     */
    private String photoPath = "";

    @Override
    public void bind(GroupsBaseActivity activity, Object data, int position, TabPagerAdapter adapter)
    {
        super.attachHost(activity, position, adapter);
    }

    public void takePhoto()
    {
        // The file name is the current time in milliseconds under the image directory, and the
        // camera writes the photo there through EXTRA_OUTPUT.
        photoPath = GlobalDefine.imageDir + System.currentTimeMillis();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        startActivityForResult(intent, 8);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 8 is the camera call from takePhoto: the photo is copied for upload and,
        // when that yields a non-empty path, a freshly built record opens the photo check-in
        // screen. Request code 77 returns a submitted record under the named extra, which is
        // merged like a direct check-in.
        if (requestCode == 8 && resultCode == Activity.RESULT_OK)
        {
            String uploadPath = GroupsHelper.saveTempUpload(photoPath);
            if (uploadPath != null && !uploadPath.equals(""))
            {
                buildCheckinItem();
                ActivityLauncher.openCheckInWithPhoto(activity, uploadPath, null, checkinItem);
            }
        } else if (requestCode == 77 && resultCode == Activity.RESULT_OK)
        {
            checkinItem = (CheckinListContent.CheckinItemContent) data
                    .getSerializableExtra("INTENT_CHECK_IN_SUBMIT_DATA_KEY");
            dataChanged = true;
            addCheckinItem(checkinItem);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removing the pending timeout keeps it from running the Wi-Fi check or opening a dialog
        // after the fragment is destroyed.
        locationTimeoutHandler.removeMessages(0);
        if (locationHelper != null)
        {
            locationHelper.release();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("photo_path", photoPath);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Removing the pending message stops the once-a-minute redraw chain while the fragment is
        // not visible.
        refreshHandler.removeMessages(0);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Sends one message at once, which redraws immediately and restarts the once-a-minute
        // chain.
        refreshHandler.sendEmptyMessage(0);
    }
}
