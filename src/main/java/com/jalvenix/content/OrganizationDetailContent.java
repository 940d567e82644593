/*
 * Wraps a DataWrapper that pairs groups_tree with company_info, and the wrapper is null until
 * setData runs. Both the outer class and DataWrapper are Serializable, so serializing an instance
 * also serializes both nested values, whose types must then be Serializable as well.
 */
package com.jalvenix.content;

import java.io.Serializable;

/**
* 用于获取群组的详细信息
*
*/
public class OrganizationDetailContent extends BaseContent implements Serializable
{

    private static final long serialVersionUID = -2464333692884049002L;
    
    private DataWrapper data = null;


    public DataWrapper getData()
    {
        return data;
    }

    public void setData(DataWrapper data)
    {
        this.data = data;
    }
    
    public static class DataWrapper implements Serializable {
        /**
         * Both parts are null by default, and their getters have no guard.
         */
        private GroupInfoContent.GroupInfo groups_tree = null;
        private OrganizationInfoContent company_info = null;
        public OrganizationInfoContent getCompany_info() {
            return company_info;
        }
        public GroupInfoContent.GroupInfo getGroups_tree() {
            return groups_tree;
        }
        public void setCompany_info(OrganizationInfoContent company_info) {
            this.company_info = company_info;
        }
        public void setGroups_tree(GroupInfoContent.GroupInfo groups_tree) {
            this.groups_tree = groups_tree;
        }
        
    }

}
