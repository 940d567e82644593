/*
 * Shows sales opportunities as rows with name, customer, phase status and amount, and opens an
 * opportunity's detail screen when its row is tapped. setItems copies the caller's list into the
 * adapter's own list and refreshes. getView reads that copy by position and resolves each customer
 * through GroupDataService. formatOwnerNames builds an owner summary from group users and does not
 * touch the list state.
 */
package com.jalvenix.base.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.SalesOpportunityDetailContent;
import com.jalvenix.custom.KeyedMapAdapter;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class SalesOpportunityAdapter extends KeyedMapAdapter {
	/**
	 * Kept as the row view's tag so recycled views skip the findViewById lookups.
	 */
	public class SalesOpportunityViewHolder{
		RelativeLayout rootLayout;
		TextView nameText;
		TextView customerText;
		TextView statusText;
		TextView moneyText;
		ImageView stateIcon;
	}
	/**
	 * Assigned only here and refilled in place by setItems, so later changes to the caller's list
	 * don't show until setItems is called again.
	 */
	private ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> items5 = new ArrayList<>();
	private GroupsBaseActivity activity;
	public SalesOpportunityAdapter(GroupsBaseActivity activity) {
		this.activity = activity;
	}

	public void setItems(ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> items) {
		// A null list keeps the current rows; an empty list clears them.
		if (items == null) {
			return;
		}

		items5.clear();
		items5.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (items5 == null) {
			return 0;
		}
		return items5.size();
	}

	@Override
	public Object getItem(int position) {
		if (items5 == null) {
			return null;
		}
		return items5.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		SalesOpportunityViewHolder holder = null;
		if (convertView == null) {
			holder = new SalesOpportunityViewHolder();
			convertView = activity.getLayoutInflater().inflate(
					R.layout.listarray_sales_opportunity_item, null);
			holder.nameText = ((TextView) convertView.findViewById(R.id.sales_opportunity_name));
			holder.customerText = ((TextView) convertView.findViewById(R.id.sales_opportunity_customer));
			holder.statusText = ((TextView) convertView.findViewById(R.id.sales_opportunity_status_text));
			holder.moneyText = ((TextView) convertView.findViewById(R.id.sales_opportunity_status_money));
			holder.rootLayout = ((RelativeLayout) convertView.findViewById(R.id.sales_opportunity_item_root));
			holder.stateIcon = ((ImageView) convertView.findViewById(R.id.sales_opportunity_state_img));
			convertView.setTag(holder);
		} else {
			holder = (SalesOpportunityViewHolder) convertView.getTag();
		}
		final SalesOpportunityDetailContent.SalesOpportunityContent opportunity = items5.get(position);
		// Set on every bind so that a recycled row opens the opportunity it now shows, not the one
		// it showed before.
		holder.rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View currentView) {
				ActivityLauncher.openCrmSalesOpportunityDetail(activity, opportunity.getId());
			}
		});
		holder.nameText.setText(opportunity.getName());
		String customerstr = "";
		CustomerListContent.CustomerItemContent cic = GroupDataService.getInstance().findCustomerById(opportunity.getCustomer_id());
		if (cic != null) {
			// Shows the customer name alone when the display company is empty, otherwise as
			// "name-company". An unknown customer id leaves the label empty.
			customerstr = cic.getShowCompanyname().equals("") ? cic.getName() : cic.getName() + "-" + cic.getShowCompanyname();
		}
		holder.customerText.setText(customerstr);
		String status = "";
		String ammount = "";
		// A lost opportunity shows the lost label and the estimated sum. Otherwise a phase key
		// gives "key value%", with the real sum and state icon at value "100" and the estimated
		// sum below it. With no phase key both texts stay empty. Every branch sets the icon's
		// visibility, so a recycled row never keeps a stale icon.
		if (opportunity.getIs_miss().equals("1")) {
			status = "机会流失";
			ammount = "金额 " + GroupsHelper.formatNumber(opportunity.getEstimated_deal_sum(), 2);
			holder.stateIcon.setVisibility(View.GONE);
		} else {
			if (!opportunity.getSale_phase_key().equals("")) {
				status = opportunity.getSale_phase_key() + " " + opportunity.getSale_phase_value() + "%";
				if (opportunity.getSale_phase_value().equals("100") && !opportunity.getIs_miss().equals("1")) {
					ammount = "金额 " + GroupsHelper.formatNumber(opportunity.getReal_deal_sum(), 2);
					holder.stateIcon.setVisibility(View.VISIBLE);
				} else {
					ammount = "金额 " + GroupsHelper.formatNumber(opportunity.getEstimated_deal_sum(), 2);
					holder.stateIcon.setVisibility(View.GONE);
				}
			} else {
				holder.stateIcon.setVisibility(View.GONE);
			}
		}

		holder.moneyText.setText(ammount);
		holder.statusText.setText(status);


		return convertView;
	}

	/**
	 * Null or empty lists give an empty string. Up to three nicknames are joined by commas and end
	 * with the responsibility suffix. With more than three, the loop stops after the third and
	 * appends a label carrying the total, so five users give three names plus the count 5.
	 */
	public String formatOwnerNames(String ownerIds, ArrayList<GroupInfoContent.GroupUser> ownerUsers) {
		if (ownerUsers == null || ownerUsers.isEmpty()) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ownerUsers.size(); ++i) {

			sb.append(ownerUsers.get(i).getNickname());
			if (i == 2 && ownerUsers.size() > 3) {
				sb.append("等" + ownerUsers.size() + "人负责");
				break;
			} else if (i < ownerUsers.size() - 1) {
				sb.append(",");
			} else {
				sb.append("负责");
			}
		}
		return sb.toString();
	}
}
