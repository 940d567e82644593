/*
 * Groups app entries into six category lists, each holding ApplicationConfigItem from
 * ApplicationConfigContent. Every getter creates and stores an empty list when its field is null,
 * so reads never return null, and a read turns a missing category into an empty one.
 * isExistAlwaysList builds on that to test membership in the always list.
 */
package com.jalvenix.content;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;

public class ApplicationNewContent extends BaseContent implements Serializable {
    private ArrayList<ApplicationConfigContent.ApplicationConfigItem> always_app;
    private ArrayList<ApplicationConfigContent.ApplicationConfigItem> co_work_app;
    private ArrayList<ApplicationConfigContent.ApplicationConfigItem> crm_app;
    private ArrayList<ApplicationConfigContent.ApplicationConfigItem> custom_app;
    private ArrayList<ApplicationConfigContent.ApplicationConfigItem> ohter_app;
    private ArrayList<ApplicationConfigContent.ApplicationConfigItem> workflow_app;

    /**
     * isExistAlwaysList relies on this lazy creation, since it calls this getter twice and needs a
     * non-null list each time.
     */
    public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getAlways_app()
    {
        if(always_app == null)
        {
            always_app = new ArrayList<>();
        }
        return always_app;
    }

    /**
     * Returns true when some always-list entry has both the same app_id and the same name as item,
     * compared with equals; matching only one of the two is not enough. For example, an entry with
     * id "7" and name "Mail" matches an item with id "7" and name "Mail", but not one with id "7"
     * and name "Chat". An empty list returns false, and the annotation keeps fastjson from
     * serializing this method.
     */
    @JSONField(serialize=false)
    public boolean isExistAlwaysList(ApplicationConfigContent.ApplicationConfigItem item)
    {
        if(getAlways_app().size() > 0)
        {
            for(ApplicationConfigContent.ApplicationConfigItem app_item : getAlways_app())
            {
                if(app_item.getApp_id().equals(item.getApp_id()) && app_item.getName().equals(item.getName()))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getCo_work_app()
    {
        if(co_work_app == null)
        {
            co_work_app = new ArrayList<>();
        }
        return co_work_app;
    }

    public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getCrm_app()
    {
        if(crm_app == null)
        {
            crm_app = new ArrayList<>();
        }
        return crm_app;
    }

    public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getCustom_app()
    {
        if(custom_app == null)
        {
            custom_app = new ArrayList<>();
        }
        return custom_app;
    }

    public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getOhter_app()
    {
        if(ohter_app == null)
        {
            ohter_app = new ArrayList<>();
        }
        return ohter_app;
    }

    public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getWorkflow_app()
    {
        if(workflow_app == null)
        {
            workflow_app = new ArrayList<>();
        }
        return workflow_app;
    }
    
    /**
     * Setters store the list as given, null included, and the matching getter later replaces a
     * null with an empty list.
     */
    public void setAlways_app(ArrayList<ApplicationConfigContent.ApplicationConfigItem> always_app)
    {
        this.always_app = always_app;
    }
    
    public void setCo_work_app(ArrayList<ApplicationConfigContent.ApplicationConfigItem> co_work_app)
    {
        this.co_work_app = co_work_app;
    }
    
    public void setCrm_app(ArrayList<ApplicationConfigContent.ApplicationConfigItem> crm_app)
    {
        this.crm_app = crm_app;
    }
    
    public void setCustom_app(ArrayList<ApplicationConfigContent.ApplicationConfigItem> custom_app)
    {
        this.custom_app = custom_app;
    }
    
    public void setOhter_app(ArrayList<ApplicationConfigContent.ApplicationConfigItem> ohter_app)
    {
        this.ohter_app = ohter_app;
    }
    
    public void setWorkflow_app(ArrayList<ApplicationConfigContent.ApplicationConfigItem> workflow_app)
    {
        this.workflow_app = workflow_app;
    }

}
