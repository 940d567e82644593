/*
 * Registers URL-like route patterns with the shared Router and turns a matched route into a screen
 * launch. registerRoutes binds each pattern, whose :name segments become named parameters, to an
 * activity class. dispatchRoute later gets a Router.RouteMatch, picks a branch by that class,
 * reads the parameters under the same names, normalizes them and calls the matching
 * ActivityLauncher method on the activity now on top. An id segment of "0" means absent and
 * becomes an empty string or zero. Creating an application first fetches approval templates over
 * the network and opens the screen from the callback.
 */
package com.jalvenix.base;

import android.content.Context;
import android.content.Intent;

import com.jalvenix.activity.AnnouncementDetailActivity;
import com.jalvenix.activity.AnnouncementListActivity;
import com.jalvenix.activity.ApplicationDetailActivity;
import com.jalvenix.activity.ChooseProjectTabActivity;
import com.jalvenix.activity.CompanyCheckInActivity;
import com.jalvenix.activity.CreateAnnouncementActivity;
import com.jalvenix.activity.CreateApplicationActivity;
import com.jalvenix.activity.CreateExcelActivity;
import com.jalvenix.activity.CreateProjectActivity;
import com.jalvenix.activity.CreateTaskActvityNew;
import com.jalvenix.activity.CreateWorkplanActivity;
import com.jalvenix.activity.ExcelDetailActivity;
import com.jalvenix.activity.ExcelTableActivity;
import com.jalvenix.activity.FlowListActivity;
import com.jalvenix.activity.GroupTaskListActivity;
import com.jalvenix.activity.JobDetaiActivity;
import com.jalvenix.activity.PlanDetailActivity;
import com.jalvenix.activity.ProjectDetailActivity;
import com.jalvenix.activity.TaskActivity;
import com.jalvenix.activity.UserLogDetailActivity;
import com.jalvenix.activity.WorkLogActivity;
import com.jalvenix.activity.WorkPlanListActivity;
import com.jalvenix.activity.crm.CrmCreateCustomerActivity;
import com.jalvenix.activity.crm.CrmCreateSaleTargetActivity;
import com.jalvenix.activity.crm.CrmCreateSalesOpportunityActivity;
import com.jalvenix.activity.crm.CrmCreateWorkRecordActivity;
import com.jalvenix.activity.crm.CrmCustomerDetailActivity;
import com.jalvenix.activity.crm.CrmCustomerListActivity;
import com.jalvenix.activity.crm.CrmSaleTargetDetailActivity;
import com.jalvenix.activity.crm.CrmSaleTargetListActivity;
import com.jalvenix.activity.crm.CrmSalesOpportunityDetailActivity;
import com.jalvenix.activity.crm.CrmSalesOpportunityListActivity;
import com.jalvenix.activity.crm.CrmWorkRecordDetailActivity;
import com.jalvenix.activity.crm.CrmWorkRecordListActivity;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ShenpiConfigItemContent;
import com.jalvenix.content.ShenpiConfigListContent;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.FixedQueryTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

public class RouteRegistry
{
    /**
     * An id segment equal to this counts as no id, so a pattern with a required segment can still
     * be used without a real value.
     */
    private static final String INVALID_ID_STR = "0";

    /**
     * Created lazily by getInstance; the constructor does nothing, and routes exist only after
     * registerRoutes runs.
     */
    private static RouteRegistry instance;

    private RouteRegistry()
    {

    }

    public static RouteRegistry getInstance()
    {
        if(instance == null)
        {
            instance = new RouteRegistry();
        }

        return instance;
    }

    /**
     * True for any non-null value other than "0"; dispatchRoute uses it as a flag, so "1" or
     * "true" gives true and "0" gives false.
     */
    private static boolean isValidId(String idStr)
    {
        return idStr != null && !idStr.equals(INVALID_ID_STR);
    }

    /**
     * Null or "0" gives 0 directly; other text goes through parseIntOr with 0 as fallback, so "3"
     * gives 3 and "abc" gives 0.
     */
    private static int parseIdOrZero(String idStr)
    {
        if(idStr == null || idStr.equals(INVALID_ID_STR))
            return 0;

        return GroupsHelper.parseIntOr(idStr, 0);
    }

    /**
     * Null or "0" becomes "", and any other value comes back unchanged; later checks compare with
     * "" to detect an absent id.
     */
    private static String normalizeId(String idStr)
    {
        if(idStr == null || idStr.equals(INVALID_ID_STR))
            return "";

        return idStr;
    }

    /**
     * Returns the first value that is not "", or "" when all are empty. Example: ("", "g7") gives
     * "g7", and ("c1", "g7") gives "c1", so earlier arguments take precedence.
     */
    private static String firstNonEmpty(String ...values)
    {
        if(values == null)
            return "";

        for (String value: values)
        {
            if(!value.equals(""))
                return value;
        }

        return "";
    }

    public void registerRoutes(Context context)
    {
        // The Router is initialized before any register call.
        Router.getInstance().init(context);


        // Placeholder names here must match the keys dispatchRoute reads from match.params;
        // renaming one on only one side yields null, which normalizeId turns into an empty id.
        Router.getInstance().register("project/create/:group_id/:is_transgroup", CreateProjectActivity.class);
        Router.getInstance().register("project/detail/:project_id", ProjectDetailActivity.class);

        // Patterns whose class has no branch in dispatchRoute, like this one, open their activity
        // with a bare Intent and no extras.
        Router.getInstance().register("project/list", ChooseProjectTabActivity.class);


        Router.getInstance().register("workrecord/create/:group_id/:customer_id",  CrmCreateWorkRecordActivity.class);
        Router.getInstance().register("workrecord/detail/:record_id", CrmWorkRecordDetailActivity.class);
        // The type segment is parsed as an int, and the customer id takes precedence over the
        // group id when dispatched.
        Router.getInstance().register("workrecord/list/:type/:customer_id/:group_id", CrmWorkRecordListActivity.class);

        Router.getInstance().register("shenpi/create/:type/:template_id", CreateApplicationActivity.class);
        Router.getInstance().register("shenpi/detail/:shenpi_id", ApplicationDetailActivity.class);


        Router.getInstance().register("shenpi/list", FlowListActivity.class);




        Router.getInstance().register("customer/create", CrmCreateCustomerActivity.class);
        Router.getInstance().register("customer/detail/:customer_id", CrmCustomerDetailActivity.class);
        Router.getInstance().register("customer/list/:type", CrmCustomerListActivity.class);


        Router.getInstance().register("opportunity/create/:customer_id", CrmCreateSalesOpportunityActivity.class);
        Router.getInstance().register("opportunity/detail/:id", CrmSalesOpportunityDetailActivity.class);
        Router.getInstance().register("opportunity/list/:customer_id/:salegoal_id", CrmSalesOpportunityListActivity.class);

        Router.getInstance().register("salegoal/create", CrmCreateSaleTargetActivity.class);
        Router.getInstance().register("salegoal/detail/:target_id", CrmSaleTargetDetailActivity.class);
        Router.getInstance().register("salegoal/list", CrmSaleTargetListActivity.class);

        Router.getInstance().register("table/detail/:app_id/:item_id", ExcelDetailActivity.class);
        Router.getInstance().register("table/create/:app_id", CreateExcelActivity.class);
        Router.getInstance().register("table/list/:app_id", ExcelTableActivity.class);

        Router.getInstance().register("task/create", CreateTaskActvityNew.class);
        Router.getInstance().register("task/detail/:id", JobDetaiActivity.class);

        // The two taks/list patterns differ in segment count: three id segments go to the group
        // task list, none to the task screen.
        Router.getInstance().register("taks/list/:group_id/:customer_id/:project_id", GroupTaskListActivity.class);
        Router.getInstance().register("taks/list", TaskActivity.class);


        Router.getInstance().register("annouce/create", CreateAnnouncementActivity.class);
        Router.getInstance().register("annouce/list", AnnouncementListActivity.class);
        Router.getInstance().register("annouce/detail/:announcement_id", AnnouncementDetailActivity.class);

        Router.getInstance().register("workplan/create", CreateWorkplanActivity.class);
        Router.getInstance().register("workplan/list", WorkPlanListActivity.class);
        Router.getInstance().register("workplan/detail/:workplan_id", PlanDetailActivity.class);

        // The data segment is parsed as a date in dispatchRoute, falling back to today.
        Router.getInstance().register("log/detail/:user_id/:group_id/:data", UserLogDetailActivity.class);
        Router.getInstance().register("log/list", WorkLogActivity.class);


        Router.getInstance().register("kaoqin/list", CompanyCheckInActivity.class);
    }

    public void dispatchRoute(Router.RouteMatch match)
    {
        // With no activity on top there is nothing to launch from, so the match is dropped
        // silently.
        if(GroupsBaseActivity.topActivity == null)
            return;

        // Branches compare class identity, so each class has at most one branch here and any class
        // without one reaches the final else.
        Class targetActivityClass = match.route.getTargetClass();

        if(targetActivityClass == CreateProjectActivity.class)
        {
            String group_id = match.params.get("group_id");
            String is_trans_str = match.params.get("is_transgroup");

            group_id = normalizeId(group_id);
            // Any is_transgroup value other than "0" counts as true.
            boolean isTrans = isValidId(is_trans_str);

            ActivityLauncher.openCreateProject(GroupsBaseActivity.topActivity, group_id, isTrans);

        }
        else if(targetActivityClass == ProjectDetailActivity.class)
        {
            String project_id = match.params.get("project_id");
            project_id = normalizeId(project_id);

            ActivityLauncher.openProjectDetail(GroupsBaseActivity.topActivity, project_id);

        }
        else if(targetActivityClass ==  CrmCreateWorkRecordActivity.class)
        {
            String group_id = match.params.get("group_id");
            group_id = normalizeId(group_id);

            String customer_id = match.params.get("customer_id");
            customer_id = normalizeId(customer_id);

            ActivityLauncher.openCreateWorkRecord(GroupsBaseActivity.topActivity, group_id, customer_id, "", "", "");

        }
        else if(targetActivityClass ==  CrmWorkRecordDetailActivity.class)
        {
            String record_id = match.params.get("record_id");
            record_id = normalizeId(record_id);

            ActivityLauncher.openCrmWorkRecordDetail(GroupsBaseActivity.topActivity, record_id);

        }
        else if(targetActivityClass ==  CrmWorkRecordListActivity.class)
        {
            String type_str = match.params.get("type");
            // "0" or non-numeric text gives record type 0. If customer and group ids are both
            // absent, the list gets an empty id.
            int record_type = parseIdOrZero(type_str);

            String customer_id = match.params.get("customer_id");
            customer_id = normalizeId(customer_id);

            String group_id = match.params.get("group_id");
            group_id = normalizeId(group_id);


            ActivityLauncher.openCrmWorkRecordList(GroupsBaseActivity.topActivity, record_type, firstNonEmpty(customer_id, group_id));

        }
        else if(targetActivityClass ==  CreateApplicationActivity.class)
        {
            String shenpi_type = match.params.get("type");
            shenpi_type = normalizeId(shenpi_type);

            String template_id = match.params.get("template_id");
            template_id = normalizeId(template_id);

            // opens the screen once the templates have loaded, so a template not kept yet has its name and value
            loadShenpiConfig(shenpi_type, template_id);

        }
        else if(targetActivityClass ==  ApplicationDetailActivity.class)
        {
            String shenpi_id = match.params.get("shenpi_id");
            shenpi_id = normalizeId(shenpi_id);

            ActivityLauncher.openApplicationDetail(GroupsBaseActivity.topActivity, shenpi_id);

        }
        else if(targetActivityClass ==  CrmCustomerDetailActivity.class)
        {
            String customer_id = match.params.get("customer_id");
            customer_id = normalizeId(customer_id);

            ActivityLauncher.openCrmCustomerDetail(GroupsBaseActivity.topActivity, customer_id);

        }
        else if(targetActivityClass ==  CrmCustomerListActivity.class)
        {
            String type_id = match.params.get("type");
            type_id = normalizeId(type_id);

            ActivityLauncher.openCrmCustomerList(GroupsBaseActivity.topActivity, type_id);

        }
        else if(targetActivityClass ==  CrmCreateSalesOpportunityActivity.class)
        {
            String customer_id = match.params.get("customer_id");
            customer_id = normalizeId(customer_id);

            ActivityLauncher.createSalesOpportunityForCustomer(GroupsBaseActivity.topActivity, customer_id);

        }
        else if(targetActivityClass ==  CrmSalesOpportunityDetailActivity.class)
        {
            String opportunity_id = match.params.get("id");
            opportunity_id = normalizeId(opportunity_id);

            ActivityLauncher.openCrmSalesOpportunityDetail(GroupsBaseActivity.topActivity, opportunity_id);

        }
        else if(targetActivityClass ==  CrmSalesOpportunityListActivity.class)
        {
            String customer_id = match.params.get("customer_id");
            customer_id = normalizeId(customer_id);

            String salegoal_id = match.params.get("salegoal_id");
            salegoal_id = normalizeId(salegoal_id);

            // The customer id wins over the salegoal id; with neither, the list opens as TYPE_ALL
            // with an empty id. Example: customer segment "0" and salegoal "s9" normalize to ""
            // and "s9", giving TYPE_OTHER with "s9".
            int list_type = CrmSalesOpportunityListActivity.TYPE_ALL;
            String list_id = "";
            if(!customer_id.equals(""))
            {
                list_type = CrmSalesOpportunityListActivity.TYPE_CUSTOMER;
                list_id = customer_id;
            }
            else if(!salegoal_id.equals(""))
            {
                list_type = CrmSalesOpportunityListActivity.TYPE_OTHER;
                list_id = salegoal_id;
            }

            ActivityLauncher.openCrmSalesOpportunityList(GroupsBaseActivity.topActivity, list_id, list_type);

        }
        else if(targetActivityClass ==  CrmSaleTargetDetailActivity.class)
        {
            String salegoal_id = match.params.get("target_id");
            salegoal_id = normalizeId(salegoal_id);


            ActivityLauncher.openCrmSaleTargetDetail(GroupsBaseActivity.topActivity, salegoal_id);

        }
        else if(targetActivityClass ==  ExcelDetailActivity.class)
        {
            String app_id = match.params.get("app_id");
            app_id = normalizeId(app_id);

            String item_id = match.params.get("item_id");
            item_id = normalizeId(item_id);


            ActivityLauncher.openExcelDetail(GroupsBaseActivity.topActivity, app_id, item_id);

        }
        else if(targetActivityClass ==  CreateExcelActivity.class)
        {
            String app_id = match.params.get("app_id");
            app_id = normalizeId(app_id);

            ActivityLauncher.openCreateExcel(GroupsBaseActivity.topActivity, app_id, null, false);

        }
        else if(targetActivityClass ==  ExcelTableActivity.class)
        {
            String app_id = match.params.get("app_id");
            app_id = normalizeId(app_id);

            ActivityLauncher.openExcelTable(GroupsBaseActivity.topActivity, app_id, "", "");

        }
        else if(targetActivityClass ==  JobDetaiActivity.class)
        {
            String job_id = match.params.get("id");
            job_id = normalizeId(job_id);

            ActivityLauncher.openJobDetailWithId(GroupsBaseActivity.topActivity, job_id);

        }
        else if(targetActivityClass ==  GroupTaskListActivity.class)
        {
            String group_id = match.params.get("group_id");
            group_id = normalizeId(group_id);

            String customer_id = match.params.get("customer_id");
            customer_id = normalizeId(customer_id);

            String project_id = match.params.get("project_id");
            project_id = normalizeId(project_id);

            // Only the first present id is used, checked in the order customer, group, project;
            // customer and project ids get a customer_ or project_ prefix. With all three absent,
            // nothing opens.
            if(!customer_id.equals(""))
            {
                ActivityLauncher.openGroupTaskList(GroupsBaseActivity.topActivity, "customer_" + customer_id, "", "");

            }
            else if(!group_id.equals(""))
            {
                ActivityLauncher.openGroupTaskList(GroupsBaseActivity.topActivity, group_id, "", "");

            }
            else if(!project_id.equals(""))
            {
                // group_id is always empty here, since the branch above takes any non-empty one.
                ActivityLauncher.openGroupTaskListWithTab(GroupsBaseActivity.topActivity, group_id, "project_" + project_id, "", "", false);

            }

        }
        else if(targetActivityClass ==  AnnouncementDetailActivity.class)
        {
            String announcemnt_id = match.params.get("announcement_id");
            announcemnt_id = normalizeId(announcemnt_id);

            ActivityLauncher.openAnnouncementDetail(GroupsBaseActivity.topActivity, announcemnt_id);

        }
        else if(targetActivityClass ==  PlanDetailActivity.class)
        {
            String workplan_id = match.params.get("workplan_id");
            workplan_id = normalizeId(workplan_id);

            ActivityLauncher.openPlanDetail(GroupsBaseActivity.topActivity, workplan_id);

        }
        else if(targetActivityClass ==  UserLogDetailActivity.class)
        {
            String user_id = match.params.get("user_id");
            user_id = normalizeId(user_id);

            String group_id = match.params.get("group_id");
            group_id = normalizeId(group_id);

            String data_str = match.params.get("data");

            DateTime logDate = null;
            // If building the date from the segment throws, today's date in the device time zone
            // is used instead.
            try
            {
                logDate = new DateTime(data_str);
            }
            catch (Exception e)
            {
                logDate = DateTime.today(TimeZone.getDefault());
            }

            // The user id takes precedence over the group id.
            ActivityLauncher.openUserLogDetail(GroupsBaseActivity.topActivity, firstNonEmpty(user_id, group_id), logDate);

        }
        else
        {
            // Routes without parameters open their screen as it is.
            GroupsBaseActivity.topActivity.startActivity(new Intent(GroupsBaseActivity.topActivity, targetActivityClass));
        }
    }

    /**
     * Fetches approval templates, then opens the create-application screen from the result
     * callback, so the screen opens after the request finishes whether it succeeded or not.
     */
    public void loadShenpiConfig(final String shenpi_type, final String template_id)
    {
        NetTask task = new FixedQueryTask();

        task.setListener(new TaskListener() {
            @Override
            public void onStart() {
                GroupsBaseActivity.topActivity.dismissProgressDialog();
            }

            @Override
            public void onResult(BaseContent result) {


                // topActivity is read when the result arrives, which may be a different activity
                // from the one on top at dispatch.
                GroupsBaseActivity.topActivity.dismissProgressDialog();

                // On a good response the fetched templates are saved first; otherwise the list
                // stored earlier is searched.
                if(GroupsHelper.checkResponse(result, null, false)) {
                    ShenpiConfigListContent s = (ShenpiConfigListContent) result;
                    GroupDataService.getInstance().saveShenpiConfigItems(s.getData());
                }

                // Starts as a new empty item, so a template id with no match still opens the
                // screen with that item's name and value.
                ShenpiConfigItemContent configItem = new ShenpiConfigItemContent();
                for (ShenpiConfigItemContent item: GroupDataService.getInstance().getShenpiConfigItems())
                {
                    // No break, so if several items share the id, the last one wins.
                    if(item != null && item.getId().equals(template_id))
                    {
                        configItem = item;
                    }
                }

                ActivityLauncher.openCreateApplicationWithTemplate(GroupsBaseActivity.topActivity, shenpi_type, template_id, configItem.getName(), configItem.getValue());
            }



        });

        task.executeTask();
    }


}
