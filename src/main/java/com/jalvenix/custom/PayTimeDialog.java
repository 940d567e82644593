/*
 * A dialog that shows one radio row per Price, with the preselected price marked, plus a
 * customer-service row and a cancel row. Tapping a price row marks it, reports it through
 * OnPriceSelectedListener and dismisses the dialog 100 ms later through dismissRunnable. The
 * window is centred at 90% of the screen width, and its height grows with the number of prices.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.PayLevelInfoAndMemoContent.PayLevelInfoAndMemo.Price;
import com.valmedor.www.R;

import java.util.ArrayList;

public class PayTimeDialog extends Dialog {
	private LinearLayout optionsContainer;
	private OnPriceSelectedListener listener;

	Window window = null;
	Activity activity = null;

	/**
	 * Holds the same Activity as the activity field; it is used to start the service chat.
	 */
	private Activity context;
	private ArrayList<Price> prices;
	/**
	 * Matched against the list entries by reference, so only the same Price instance from prices
	 * is shown as selected.
	 */
	private Price selectedPrice;
	/**
	 * The icon of the initially marked row, or null when the preselected price is not in the list.
	 */
	private ImageView selectedIcon;

	public interface OnPriceSelectedListener {
		public void onPriceSelected(Price price);
	}

	public PayTimeDialog(Activity context, OnPriceSelectedListener listener,
			ArrayList<Price> prices, Price price) {
		super(context, R.style.dialog);
		this.context = context;
		this.listener = listener;
		this.activity = context;

		this.prices = prices;
		this.selectedPrice = price;
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.dialog_payment_choose_time);
		this.optionsContainer = (LinearLayout) findViewById(R.id.choose_time_root);
		for (int i = 0; i < prices.size(); ++i) {
			final Price option = prices.get(i);
			RelativeLayout optionLayout = (RelativeLayout) getLayoutInflater()
					.inflate(R.layout.listarray_payment_choose, null);
			this.optionsContainer.addView(optionLayout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, GroupsHelper.dpToPx(50)));
			final TextView textView = (TextView) optionLayout
					.findViewById(R.id.choose_text);
			final ImageView imageView = (ImageView) optionLayout
					.findViewById(R.id.choose_img);
			textView.setText(option.getHint());
			
			// Only the string "1" turns the hint red; a null value would throw here.
			if (option.getIs_red().equals("1")) {
				textView.setTextColor(Color.RED);
			} else {
				textView.setTextColor(Color.BLACK);
			}
			if (selectedPrice == option) {
				imageView.setImageResource(R.drawable.groups_radio_actived);
				selectedIcon = imageView;
			} else {
				imageView.setImageResource(R.drawable.groups_radio_disactive);
			}
			optionLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The row whose icon was marked when the dialog opened is unmarked, and the
					// listener gets the tapped option.
					imageView.setImageResource(R.drawable.groups_radio_actived);
					// no option may have been selected when the dialog opened
					if (selectedIcon != null) {
						selectedIcon
								.setImageResource(R.drawable.groups_radio_disactive);
					}
					if (listener != null) {
						listener.onPriceSelected(option);
					}
					// The delay lets the new radio state show before the dialog closes.
					v.postDelayed(dismissRunnable, 100);

				}
			});
		}

		window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		this.window.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);

		lp.width = (int) (GroupsHelper.getScreenWidth(activity, 0) * 0.9f);
		// 50 dp per price plus room for two more rows; for example, 3 prices give 250 dp.
		lp.height = GroupsHelper.dpToPx(50) * (prices.size() + 2);

		window.setAttributes(lp);

		bindServiceButtons();

		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	public void bindServiceButtons() {
		// The service row cancels the dialog and, unless the current user already has that fixed
		// id, opens a chat with that user.
		RelativeLayout serverLayout = ((RelativeLayout) findViewById(R.id.time_custom_service));

		serverLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PayTimeDialog.this.cancel();
				String customServerUserId = "52396ae0f5b787a72000000c";

				if (!UserSession.getCurrentUser().getId()
						.equals(customServerUserId)) {
					ActivityLauncher.shareFileToP2pChat(PayTimeDialog.this.context,
							customServerUserId, "客服助手",
							"https://images.example/2014/01/3492a757cfa402ba2053695deabbeab5.jpg",
							null, "");
				}
			}
		});
		((RelativeLayout) findViewById(R.id.time_cancel))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						PayTimeDialog.this.cancel();
					}
				});
	}

	/**
	 * Posted by every price row click so that dismissal happens after the click feedback.
	 */
	public Runnable dismissRunnable = new Runnable() {

		@Override
		public void run() {
			PayTimeDialog.this.dismiss();
		}
	};
}
