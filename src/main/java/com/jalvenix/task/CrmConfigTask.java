/*
 * Supplies CRM configuration lists (customer sources, sale phases, customer statuses) to a
 * callback in two stages. load first answers from the values cached in GroupDataService, then, at
 * most once every two minutes across all types, starts an AsyncTask that fetches the whole
 * configuration for the current user. On a good response, onPostExecute writes each non-null list
 * back into GroupDataService and calls the callback again with the fresh list of the requested
 * type. A caller can therefore get the callback twice, first with cached data and then with server
 * data.
 */
package com.jalvenix.task;

import android.os.AsyncTask;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.CrmConfigContent;
import com.jalvenix.content.SaleStepContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;

import java.util.ArrayList;

public class CrmConfigTask extends AsyncTask<Void, Void, Void>
{
    public static int TYPE_SOURCE = 0;
    public static int TYPE_PHASE = 1;
    public static int TYPE_CUSTOMER_STATUS = 2;

    public interface ConfigCallback
    {
        public void onConfigResult(boolean result, Object data);
    }

    private ConfigCallback callback;
    private CrmConfigContent crmConfig;
    private int configType;
    /**
     * Static and shared by every type, so a load of one type within two minutes of a fetch started
     * by another type gets only cached data.
     */
    private static long lastLoadTime;

    private CrmConfigTask(int configType, ConfigCallback callback) {
        this.callback = callback;
        this.configType = configType;
    }

    /**
     * A type value other than the three constants gets no cached callback but can still start a
     * fetch, whose result updates the cache without calling back.
     */
    public static void load(int configType, ConfigCallback callback) {
        if (configType == TYPE_PHASE) {
            ArrayList<SaleStepContent.SaleStep> saleSteps = GroupDataService.getInstance().getSaleSteps();
            if (callback != null) {
                callback.onConfigResult(true, saleSteps);
            }
        } else if (configType == TYPE_SOURCE) {
            ArrayList<String> customerSources = GroupDataService.getInstance().getCustomerSources();
            if (callback != null) {
                callback.onConfigResult(true, customerSources);
            }
        } else if (configType == TYPE_CUSTOMER_STATUS) {
            ArrayList<String> customerStatuses = GroupDataService.getInstance().getContactStatuses();
            if (callback != null) {
                callback.onConfigResult(true, customerStatuses);
            }
        }

        // 两分钟内不重复从服务器刷新配置
        long curTime = System.currentTimeMillis();
        // Example: with lastLoadTime starting at 0, the first call fetches; a call 90000 ms later
        // is within 120000 ms and is skipped, and one 130000 ms later fetches again. lastLoadTime
        // is set before the fetch runs, so a failed fetch also holds off the next one for two
        // minutes.
        if ((curTime - lastLoadTime) > 1000 * 60 * 2) {
            lastLoadTime = curTime;
            new CrmConfigTask(configType, callback).executeOnExecutor(NetTask.executor);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserProfile user = UserSession.getCurrentUser();
        // With no signed-in user no request is made and crmConfig stays null.
        if (user != null) {
            crmConfig = GroupApi.getCrmConfig(user.getId(), user.getToken());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Every list the server returns updates the cache, whatever configType is; only the list
        // matching configType reaches the callback.
        if (GroupsHelper.checkResponse(crmConfig, null, false)) {
            if (crmConfig.getData() != null) {
                if (crmConfig.getData().getSource_config() != null) {
                    GroupDataService.getInstance().setCustomerSources(crmConfig.getData().getSource_config());
                    // Second callback call for this type, now with server data.
                    if (callback != null && configType == TYPE_SOURCE) {
                        callback.onConfigResult(true, crmConfig.getData().getSource_config());
                    }
                }

                if (crmConfig.getData().getPhase_config() != null) {
                    GroupDataService.getInstance().setSaleSteps(crmConfig.getData().getPhase_config());
                    if (callback != null && configType == TYPE_PHASE) {
                        callback.onConfigResult(true, crmConfig.getData().getPhase_config());
                    }
                }

                if (crmConfig.getData().getCustomer_status_config() != null) {
                    GroupDataService.getInstance().setContactStatuses(crmConfig.getData().getCustomer_status_config());
                    if (callback != null && configType == TYPE_CUSTOMER_STATUS) {
                        callback.onConfigResult(true, crmConfig.getData().getCustomer_status_config());
                    }
                }
            }
        }
    }
}
