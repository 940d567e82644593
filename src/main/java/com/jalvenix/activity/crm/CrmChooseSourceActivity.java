/*
 * Lists sale sources loaded through CrmConfigTask and returns the tapped one as a plain String
 * under INTENT_SOURCE_NAME_KEY with RESULT_OK. initViews sets up the title bar and starts the
 * load. The callback replaces the contents of sources and only then attaches SourceAdapter, whose
 * getView reads that same list by position.
 */
package com.jalvenix.activity.crm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.custom.KeyedMapAdapter;
import com.jalvenix.task.CrmConfigTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CrmChooseSourceActivity extends GroupsBaseActivity {

	private TextView titleText = null;
	private LinearLayout titleLeftButton = null;
	
	private ListView sourceList = null;
	/**
	 * Empty until a successful config load fills it; the adapter reads it directly.
	 */
	private ArrayList<String> sources = new ArrayList<String>();
	
	private SourceAdapter adapter = null;
	
	private void initViews(){
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("选择来源");
		
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		sourceList = (ListView) findViewById(R.id.sales_opportunity_source_list);
		adapter = new SourceAdapter();

        CrmConfigTask.load(CrmConfigTask.TYPE_SOURCE, new CrmConfigTask.ConfigCallback() {
            @Override
            public void onConfigResult(boolean success, Object result) {
                // On failure no adapter is attached and the list stays blank. Clearing first keeps
                // entries from doubling if the callback runs more than once.
                if (success){
                    ArrayList<String> array = (ArrayList<String>)result;
                    sources.clear();
                    sources.addAll(array);
                    sourceList.setAdapter(adapter);
                }
            }
        });
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_choose_sales_opportunity_source);
		initViews();
	}
	
	@Override
	public void onCurrentUserChanged(boolean imChanged) {
		
	}
	
	public class SourceAdapter extends KeyedMapAdapter {
		
		@Override
		public int getCount() {
			if (sources == null)
				return 0;
			return sources.size();
		}

		@Override
		public Object getItem(int position) {
			if (sources == null)
				return null;
			else
				return sources.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			SourceViewHolder holder = null;
			View view = convertView;
			// Views are inflated and cached in the holder only for a new row; recycled rows reuse
			// the holder stored in the tag.
			if (view == null) {
				holder = new SourceViewHolder();
				view = getLayoutInflater().inflate(R.layout.listarray_choose_sales_opportunity_source, null);
				holder.sourceText = (TextView) view.findViewById(R.id.source_text);
				holder.sourceItemRoot = (LinearLayout) view.findViewById(R.id.source_item_root);
				view.setTag(holder);
			} else {
				holder = (SourceViewHolder) view.getTag();
			}

		
			// Set again on every call, so a recycled row returns the source at its current
			// position.
			holder.sourceItemRoot.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("INTENT_SOURCE_NAME_KEY", sources.get(position));
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});
			
			holder.sourceText.setText(sources.get(position));
			

			return view;
		}

		
		public class SourceViewHolder {

			TextView sourceText;
			LinearLayout sourceItemRoot;
		}

		
	}
}
