/*
 * Shows vote results from a ChatOperateDataWrapper passed as a serializable intent extra under
 * GlobalDefine.voteInfoKey. onCreate sets the layout before bindData, which fills three rows for
 * up, down and middle voters and wires the close button. If the extra is null, binding is skipped
 * and the layout stays as inflated. Closing plays the translate_down_300 animation.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.ChatOperateContent.ChatOperateDataWrapper;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class VoteActivity extends GroupsBaseActivity {

	private void bindData(ChatOperateDataWrapper data) {
		if (data == null)
			return;
		TextView voteHadText = (TextView) this.findViewById(R.id.vote_like_text);
		// The count string is parsed with 0 as the fallback. A row whose count resolves to 0 shows
		// "暂无" and has no suffix.
		int upNum = GroupsHelper.parseIntOr(data.getVoters_cnt(), 0);
		String suffix = "";
		// The suffix reuses the raw count string: count 1 gives two spaces plus "1人。", and count 5
		// gives two spaces plus "共5人。".
		if (upNum == 0)
			suffix = "";
		else if (upNum == 1)
			suffix = "  " + data.getVoters_cnt() + "人。";
		else
			suffix = "  共"+ data.getVoters_cnt() + "人。";
		// The content always ends with the suffix, which buildCountSpan relies on to find where
		// the grey part stops.
		String content = (upNum == 0 ? "暂无" : data.getVoters_up_msg() + suffix);
		voteHadText.setText(buildCountSpan(content, suffix));
		
		TextView votePassText = (TextView) this.findViewById(R.id.vote_dislike_text);
		// The down and middle rows follow the same count, suffix and span steps as the up row,
		// each with its own message getter.
		int downNum = GroupsHelper.parseIntOr(data.getDowners_cnt(), 0);
		suffix = "";
		if (downNum == 0)
			suffix = "";
		else if (downNum == 1)
			suffix = "  " + data.getDowners_cnt() + "人。";
		else
			suffix = "  共" + data.getDowners_cnt() + "人。";
		content = (downNum == 0 ? "暂无" : data.getDowners_msg() + suffix);
		votePassText.setText(buildCountSpan(content, suffix));
		
		TextView voteNoChoiceText = (TextView) this.findViewById(R.id.vote_middle_text);
		int midNum = GroupsHelper.parseIntOr(data.getMiddlers_cnt(), 0);
		suffix = "";
		if (midNum == 0)
			suffix = "";
		else if (midNum == 1)
			suffix = "  " + data.getMiddlers_cnt() + "人。";
		else
			suffix = "  共" + data.getMiddlers_cnt() + "人。";
		content = (midNum == 0 ? "暂无" : data.getMiddlers_msg() + suffix);
		voteNoChoiceText.setText(buildCountSpan(content, suffix));
		
		RelativeLayout closeBtn = (RelativeLayout) this.findViewById(R.id.vote_close_btn);
		// The close button is bound only when data is non-null, because bindData returns before
		// reaching this point otherwise.
		closeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				VoteActivity.this.finish();
			}
		});
	}
	
	/**
	 * Colours the leading text 0xff999999 and the trailing suffix 0xff333333. For msg "abc" plus
	 * the 6-character suffix "  共5人。" (length 9), grey covers 0–3 and dark covers 3–9. The suffix
	 * must be a tail of msg; an empty suffix leaves the whole text grey.
	 */
	private SpannableString buildCountSpan(String msg, String suffix) {
        SpannableString span = new SpannableString(msg);
        span.setSpan(
                new ForegroundColorSpan(0xff999999), 0, msg.length()
                        - suffix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!suffix.equals("")) {
			span.setSpan(
			        new ForegroundColorSpan(0xff333333), msg.length()
			                - suffix.length(), msg.length(),
			        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
        return span;
    }
	
	@Override
	public void finish() {
		super.finish();
		// No enter animation is used (0); only the closing screen slides out.
		overridePendingTransition(0, R.anim.translate_down_300);
	}
	
	@Override
	public void onCurrentUserChanged(boolean changed) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vote);
		
		ChatOperateDataWrapper data = (ChatOperateDataWrapper) this.getIntent().getSerializableExtra(GlobalDefine.voteInfoKey);
		bindData(data);
	}

}
