/*
 * Shows a list of sales phases loaded through CrmConfigTask and hands the tapped phase back to the
 * calling activity. onCreate reads the INTENT_PHASE_NEED_MISS_KEY flag before initViews starts the
 * load, so the load callback can decide whether to append an extra "机会流失" step with an empty
 * value. PhaseAdapter reads the shared phases list by position. Tapping a row returns that
 * SaleStep under INTENT_PHASE_NAME_KEY with RESULT_OK and closes the screen.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.content.SaleStepContent;
import com.jalvenix.custom.KeyedMapAdapter;
import com.jalvenix.task.CrmConfigTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.io.Serializable;
import java.util.ArrayList;

public class CrmChoosePhaseActivity extends GroupsBaseActivity{

	private TextView titleText = null;
	private LinearLayout titleLeftButton = null;

	private ListView phaseList = null;
	/**
	 * Filled only by a successful config load, and the adapter reads it directly, so the list
	 * stays empty until then.
	 */
	private ArrayList<SaleStepContent.SaleStep> phases = new ArrayList<SaleStepContent.SaleStep>();
	
	private PhaseAdapter adapter = null;

    /**
     * Read by the load callback, so it has to be set before initViews runs; it defaults to false
     * when the caller passes no extra.
     */
    private boolean needMissPhase = false;

	private void initViews(){
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("选择阶段");
		
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		phaseList = (ListView) findViewById(R.id.sales_opportunity_phase_list);
		adapter = new PhaseAdapter();

        CrmConfigTask.load(CrmConfigTask.TYPE_PHASE , new CrmConfigTask.ConfigCallback() {
            @Override
            public void onConfigResult(boolean success, Object result) {
                // On failure no adapter is attached, so the list shows nothing. Clearing before
                // addAll keeps entries from doubling if the callback runs again, and the adapter
                // is attached only once the list is complete.
                if (success){
                    ArrayList<SaleStepContent.SaleStep> array = (ArrayList<SaleStepContent.SaleStep>)result;
                    phases.clear();
                    phases.addAll(array);
                    if (needMissPhase){
                        // The added step has an empty value, which getView shows as a blank
                        // percent label.
                        SaleStepContent.SaleStep step = new SaleStepContent.SaleStep();
                        step.setKey("机会流失");
                        step.setValue("");
                        phases.add(step);
                    }
                    phaseList.setAdapter(adapter);
                }
            }
        });
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        needMissPhase = this.getIntent().getBooleanExtra("INTENT_PHASE_NEED_MISS_KEY", false);
		setContentView(R.layout.activity_crm_choose_sales_opportunity_phase);
		initViews();
	}
	
	@Override
	public void onCurrentUserChanged(boolean imChanged) {
		
	}
	
	public class PhaseAdapter extends KeyedMapAdapter {
		
		@Override
		public int getCount() {
			if (phases == null)
				return 0;
			return phases.size();
		}

		@Override
		public Object getItem(int position) {
			if (phases == null)
				return null;
			else
				return phases.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A row is inflated and its views cached in the holder only when convertView is null;
			// recycled rows get their holder back from the tag.
			PhaseViewHolder holder = null;
			View view = convertView;
			if (view == null) {
				holder = new PhaseViewHolder();
				view = getLayoutInflater().inflate(R.layout.listarray_choose_sales_opportunity_phase, null);
				holder.phaseText = (TextView) view.findViewById(R.id.phase_text);
				holder.phasePercent = (TextView) view.findViewById(R.id.phase_percent);
				holder.phaseItemRoot = (RelativeLayout) view.findViewById(R.id.phase_item_root);
				view.setTag(holder);
			} else {
				holder = (PhaseViewHolder) view.getTag();
			}

		
			// Rebound on every getView call, so a recycled row returns the position it shows now,
			// not the one it was inflated for.
			holder.phaseItemRoot.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// The whole step is returned, so the caller gets both its key and its value.
					intent.putExtra("INTENT_PHASE_NAME_KEY", (Serializable)phases.get(position));
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});
			
			holder.phaseText.setText(phases.get(position).getKey());
            // An empty value leaves the percent label blank; otherwise a value of "60" is shown as
            // "60%".
            if (phases.get(position).getValue().equals("")){
                holder.phasePercent.setText("");
            } else {
                holder.phasePercent.setText(phases.get(position).getValue() + "%");
            }

			return view;
		}

		
		public class PhaseViewHolder {

			TextView phaseText;
			TextView phasePercent;
			RelativeLayout phaseItemRoot;
			
		}

		
	}
}
