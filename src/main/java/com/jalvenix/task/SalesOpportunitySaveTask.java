/*
 * Saves a sales opportunity through one of three GroupApi upsert calls, chosen by the operation
 * type given to the constructor.
 */
package com.jalvenix.task;

import com.alibaba.fastjson.JSON;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.SalesOpportunityDetailContent.SalesOpportunityContent;
import com.jalvenix.net.GroupApi;

public class SalesOpportunitySaveTask extends NetTask {

	/**
	 * The type is compared with equals in buildContent, so a null type throws NullPointerException
	 * there.
	 */
	public static final String updateAllType = "TYPE_UPDATE_ALL";
	public static final String createType = "TYPE_CREATE";
	public static final String updateFilesType = "TYPE_UPDATE_FILES";
	/**
	 * This type has no branch of its own. It and any unknown type fall to the final progress-only
	 * update.
	 */
	public static final String updatePhaseType = "TYPE_UPDATE_PHASE";
	
	SalesOpportunityContent opportunity;
	String operationType;
	
	public SalesOpportunitySaveTask(SalesOpportunityContent opportunity,String type) {
		this.opportunity = opportunity;
		this.operationType = type;
	}
	
	@Override
	protected BaseContent buildContent() {
		
		// Create and update-all send the same full field set and differ only in the "create" or
		// "update" action. The id is sent even on create.
		if(operationType.equals(createType)){
			return GroupApi.upsertSaleChanceFull("", "", "create", 
					opportunity.getIs_miss(), opportunity.getName(),
					opportunity.getCustomer_id(), opportunity.getCustomer_com_id(), 
					opportunity.getEstimated_deal_date(), opportunity.getEstimated_deal_sum(), 
					opportunity.getReal_deal_sum(), opportunity.getReal_deal_date(), 
					opportunity.getDesc(), JSON.toJSONString(opportunity.getFile_ids()), 
					opportunity.getSale_source(), opportunity.getSale_phase_key(), opportunity.getSale_phase_value(), opportunity.getId());
		}
		else if(operationType.equals(updateAllType)){
			return GroupApi.upsertSaleChanceFull("", "", "update", 
					opportunity.getIs_miss(), opportunity.getName(),
					opportunity.getCustomer_id(), opportunity.getCustomer_com_id(), 
					opportunity.getEstimated_deal_date(), opportunity.getEstimated_deal_sum(), 
					opportunity.getReal_deal_sum(), opportunity.getReal_deal_date(), 
					opportunity.getDesc(), JSON.toJSONString(opportunity.getFile_ids()), 
					opportunity.getSale_source(), opportunity.getSale_phase_key(), opportunity.getSale_phase_value(), opportunity.getId());
		}
		else if(operationType.equals(updateFilesType)){
			// Sends only the file ids, serialized as JSON, and the opportunity id.
			return GroupApi.upsertSaleChanceFiles("", "", "update", 
					JSON.toJSONString(opportunity.getFile_ids()), opportunity.getId());
		}
		else {
			// Sends the miss flag, real deal sum and date, phase key and value, and the id.
			return GroupApi.upsertSaleChanceProgress("", "", "update", 
					opportunity.getIs_miss(), opportunity.getReal_deal_sum(), 
					opportunity.getReal_deal_date(), opportunity.getSale_phase_key(), opportunity.getSale_phase_value(), opportunity.getId());
		}
	}
}
