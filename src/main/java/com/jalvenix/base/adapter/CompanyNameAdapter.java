/*
 * Supplies a filterable list of CRM company names, with each row highlighting the typed text. The
 * full list is taken from GroupDataService when the adapter is created. CompanyFilter matches
 * titles case-insensitively by substring on the filter's worker thread, and publishResults stores
 * the matches and the normalised query on the UI thread. getView reads both to render each row,
 * colouring the first match red.
 */
package com.jalvenix.base.adapter;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.content.CrmCompanyListContent.CrmCompanyItemContent;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CompanyNameAdapter extends BaseAdapter implements Filterable {
	/**
	 * Null until the first filter result is published, so the adapter shows no rows before any
	 * filtering has run.
	 */
	private ArrayList<CrmCompanyItemContent> filteredItems = null;
	private ArrayList<CrmCompanyItemContent> allItems = new ArrayList<CrmCompanyItemContent>();
	private GroupsBaseActivity activity;
	/**
	 * Lower-cased, trimmed query from the last published filter; when it is empty, rows are shown
	 * without highlighting.
	 */
	private String filterText = "";
	/**
	 * Created lazily by getFilter and then reused for every later request.
	 */
	private CompanyFilter  filter = null;
	public CompanyNameAdapter(GroupsBaseActivity activity)
	{
		this.activity = activity;
		// Loaded once here; every filter pass searches this list.
		allItems = GroupDataService.getInstance().getCrmCompanies();
		
	}
	@Override
	public int getCount() {
		if (null == filteredItems)
		{
			return 0;
		}
		return filteredItems.size();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public Filter getFilter() {
		if (null == filter)
		{
			filter = new CompanyFilter();
		}
		
		return filter;
	}
	
	@Override
	public Object getItem(int position) {
		if(filteredItems == null)
			return null;
		return filteredItems.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CompanyNameHolder holder;
		if (null == convertView)
		{
			holder = new CompanyNameHolder();
			convertView = activity.getLayoutInflater().inflate(
					 R.layout.listarray_company_name_autocomplete, null);
			holder.text = (TextView)convertView.findViewById(R.id.company_text);
			holder.root = (RelativeLayout)convertView.findViewById(R.id.company_root);
			
			convertView.setTag(holder);
			
		}

		else {
			holder = (CompanyNameHolder) convertView.getTag();
		}
		CrmCompanyItemContent company = (CrmCompanyItemContent) getItem(position);    
		String name                   = company.getTitle();
		if(filterText.equals(""))
		{
			holder.text.setText(name);

		}
		else
		{
			// The span covers the first case-insensitive occurrence of the query in the title.
			// Example: query "ab" on title "XAbc" gives start 1 and end 3, colouring "Ab".
			int start = name.toLowerCase().indexOf(filterText);
			if(start == -1)
				holder.text.setText(name);
			else
			{
				int end = start + filterText.length();
				SpannableStringBuilder builder = new SpannableStringBuilder(name);  

				//设置颜色  
				builder.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);  
				holder.text.setText(builder);
			}
			
		}
		return convertView;
	}	
	public class CompanyFilter extends android.widget.Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint){
			FilterResults mFilterResults=new FilterResults();
			// A null or empty query returns the whole list, so clearing the text shows every
			// company again.
			if(constraint == null || constraint.length() == 0){
				mFilterResults.values = allItems;
				mFilterResults.count = allItems.size();
			}
			else{
				// The match text is kept local on the filter's worker thread; publishResults stores
				// it in filterText on the UI thread, where getView reads it.
				String matchText = constraint.toString().trim().toLowerCase();
				int length = allItems.size();
				ArrayList<CrmCompanyItemContent> filteredItem = new ArrayList<CrmCompanyItemContent>();
				for (int i=0;i<length;i++)
				{
					CrmCompanyItemContent item = allItems.get(i);
					// Both title and query are lower-cased, so matching ignores case; any
					// substring position counts.
					String itemName = item.getTitle().toLowerCase();
					
					if(itemName.contains(matchText))
						filteredItem.add(item);
				}
				
				mFilterResults.values=filteredItem;
				mFilterResults.count=filteredItem.size();
			}
			return mFilterResults;
		}
		
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			filterText = (constraint == null) ? "" : constraint.toString().trim().toLowerCase();
			filteredItems = (ArrayList<CrmCompanyItemContent>) results.values;
			// With matches, the list redraws; with none, it is invalidated, which tells the widget
			// the data is no longer usable.
			if(results.count>0){
				notifyDataSetChanged();
			}
			else{
				notifyDataSetInvalidated();
			}
		}
	}
	
	public class CompanyNameHolder
	{
		RelativeLayout root;
		TextView       text;
	}
}
