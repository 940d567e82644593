/*
 * Shows the explanation text passed in the intent extra "INTENT_EXPLAIN" under a fixed title, with
 * a back button that finishes. onCreate reads the extra before initViews fills the content view.
 */
package com.jalvenix.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class ExplainActivity extends GroupsBaseActivity {
	private String explainText;

	private LinearLayout leftBtn;
	private TextView titleText;
	private TextView contentText;

	private void initViews() {
		titleText = (TextView) this.findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("应用说明");

		leftBtn = (LinearLayout) this.findViewById(R.id.groups_titlebar_left_btn);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		contentText = (TextView) this.findViewById(R.id.explain_content);
		// Empty or missing text leaves the content view as the layout defines it.
		if (!TextUtils.isEmpty(explainText)) {
			// two leading characters drawn transparent act as an indent
			SpannableStringBuilder builder = new SpannableStringBuilder(
					"缩进" + explainText);
			ForegroundColorSpan transparentSpan = new ForegroundColorSpan(
					Color.TRANSPARENT);
			// The span covers indices 0 to 2, exactly the two prefix characters, so the real text
			// from index 2 keeps its normal colour. INCLUSIVE_EXCLUSIVE would also hide any text
			// later inserted at the very start.
			builder.setSpan(transparentSpan, 0, 2,
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			contentText.setText(builder);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explain);
		explainText = this.getIntent().getStringExtra("INTENT_EXPLAIN");
		initViews();
	}

	@Override
	public void onCurrentUserChanged(boolean organizationChanged) {
	}
}
