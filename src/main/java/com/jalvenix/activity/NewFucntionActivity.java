/*
 * Shows a single guide page in a gallery and closes when the user taps either the close text or
 * the page's own button. saveVersionCode is called on every creation, before the user dismisses
 * anything.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.ResponseUtils;
import com.jalvenix.custom.SteadyGallery;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class NewFucntionActivity extends GroupsBaseActivity {
	private SteadyGallery gallery;
	/**
	 * Sizes both the page array and getCount; each added page needs initGuidePages to fill its
	 * index, or getView returns null for it.
	 */
	private static final int GUIDE_PAGE_COUNT = 1;
	private View[]  guidePages = new View[GUIDE_PAGE_COUNT]; 
	
	public class GuideAdapter extends BaseAdapter{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Returns the page inflated in advance and ignores convertView, so each position
			// always shows its one fixed view.
			return guidePages[position];
		}

		@Override
		public int getCount() {
			return GUIDE_PAGE_COUNT;
		}

		@Override
		public Object getItem(int position) {
			// The adapter only supplies views; items and ids are not used.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}
	
	private void initGuidePages(){
		guidePages[0] = getLayoutInflater().inflate(R.layout.new_function_view, null);
		final Button clickButton = (Button) guidePages[0].findViewById(R.id.button1);
		clickButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public void initViews(){
		TextView btnClose = (TextView) findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		initGuidePages();
		
		gallery = (SteadyGallery) findViewById(R.id.user_guide_gallery);
		LinearLayout layout = (LinearLayout) guidePages[0].findViewById(R.id.user_guide_root);
		RelativeLayout.LayoutParams layoutParams;
		// The cast requires user_guide_root's parent in new_function_view to be a RelativeLayout.
		layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
		layoutParams.width = ResponseUtils.getScreenWidth(this, 0);
		layoutParams.height = ResponseUtils.getScreenHeight(this, 0);
		layout.setLayoutParams(layoutParams);
		
		final GuideAdapter guideAdapter = new GuideAdapter();
		// Zero spacing lets the screen-sized page fill the gallery with no gap.
		gallery.setSpacing(0);
		gallery.setAdapter(guideAdapter);
		gallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_new_function);
		initViews();
		
		AppSettingsStore.saveVersionCode(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onCurrentUserChanged(boolean messageChanged) {
	}
}
