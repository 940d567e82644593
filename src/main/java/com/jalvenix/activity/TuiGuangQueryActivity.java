/*
 * Shows the signed-in user's referral results: counts of newly registered organizations, paid and
 * unpaid ones, the fee waiting to be returned, and a list of past return requests. onCreate builds
 * the views and starts LoadTransTask, which fetches the data off the main thread and stores it in
 * transData. updateViews then fills the header from that field and tells TransAdapter to redraw
 * the list from the same field. The fee button opens a menu that leads to the coupon dialog or the
 * payment-account dialog. Each of these starts a SubmitTask that posts the request and reports
 * success in a dialog or failure in a toast.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.TuiGuangInfoContent;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TuiGuangQueryActivity extends GroupsBaseActivity{
	private TextView titleText;
	private LinearLayout titleLeftBtn;
	private LoadingView loadingView;
	private ListView listView;

	private TextView totalText;
	private TextView noPayNumText;
	private TextView payNumText;
	private TextView feeText;
	private Button feeButton;
	private LinearLayout titleListLayout;

	/**
	 * Null until LoadTransTask succeeds. It is shared by updateViews and TransAdapter, and the
	 * adapter's count and item lookups treat null as an empty list.
	 */
	private TuiGuangInfoContent.DataWrapper transData = null;
	private TransAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_tuiguang_query);
		initViews();

		// Started after initViews because the task's onPreExecute toggles listView and
		// loadingView, which must already be looked up by then.
		new LoadTransTask().executeOnExecutor(NetTask.executor);
	}

	public void initViews() {
		titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("查询推广情况");
		loadingView = (LoadingView)findViewById(R.id.wait_loading);
		
		listView = (ListView)findViewById(R.id.list);
		
		// The header scrolls with the list. Because it is added through addHeaderView, ListView
		// offsets positions so that TransAdapter still receives 0-based indices into the
		// transaction list.
		View header = this.getLayoutInflater().inflate(R.layout.head_tuiguang_query, null);
		listView.addHeaderView(header);
		totalText = (TextView)header.findViewById(R.id.head_tuiguang_query_total);
		noPayNumText = (TextView)header.findViewById(R.id.head_tuiguang_query_no_pay_num);
		payNumText = (TextView)header.findViewById(R.id.head_tuiguang_query_pay_num);
		feeText = (TextView)header.findViewById(R.id.head_tuiguang_query_fee);
		feeButton = (Button)header.findViewById(R.id.head_tuiguang_query_fee_btn);
		feeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRefundDialog();
			}
		});
		// Looked up on the activity rather than on the header view. updateViews shows this column
		// title only when there are transactions.
		titleListLayout = (LinearLayout)findViewById(R.id.head_tuiguang_query_list_title);
		
		// Set before any data exists; getCount returns 0 while transData is null, so the list
		// starts empty.
		adapter = new TransAdapter();
		listView.setAdapter(adapter);
	}

	/**
	 * Asks for the payment account twice and submits only when both trimmed entries match and are
	 * non-empty. When they match, the account equals the confirmation, so checking only the
	 * confirmation for emptiness covers both fields.
	 */
	public void showAlipayDialog(){
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(TuiGuangQueryActivity.this, "请输入你的支付宝账户");
		View view = DialogHelper.createTwoTextEntryView(TuiGuangQueryActivity.this);
		builder.setView(view);
		
		final EditText accountEdit = (EditText)view.findViewById(R.id.dialog_edit);
		final EditText confirmEdit = (EditText)view.findViewById(R.id.dialog_edit2);
		
		accountEdit.setHint("请输入你的支付宝账户");
		confirmEdit.setHint("请重复输入你的支付宝账户");
		
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String confirm = confirmEdit.getText().toString().trim();
				String account = accountEdit.getText().toString().trim();
				// The builder's buttons dismiss the dialog after this handler runs, so after
				// either toast the user has to reopen it from the refund menu.
				if (confirm.equals(""))
					GroupsHelper.showToast("请输入你的支付宝账户", 10);
				else if (!confirm.equals(account))
					GroupsHelper.showToast("两次输入的支付宝账户不一致", 10);
				else {
					new SubmitTask("alipay", confirm).executeOnExecutor(NetTask.executor);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GroupsHelper.hideKeyboard(TuiGuangQueryActivity.this, accountEdit);
			}
		});
		// Focus and keyboard are requested only after show, once the dialog holding accountEdit is
		// on screen.
		builder.show();
		GroupsHelper.focusAndShowKeyboard(TuiGuangQueryActivity.this, accountEdit);
	}
	
	public void showCouponDialog(){
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(TuiGuangQueryActivity.this, "");
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The coupon route passes an empty account string, so only the type argument tells
				// applyTransPromoFee which return method was chosen.
				new SubmitTask("coupon", "").executeOnExecutor(NetTask.executor);
			}
		});
		builder.setTitle("申请返还").setMessage("你选择了星桥协作代金券方式，我们的\"客服小梦\"会尽快将代金券通过消息发送给你，请注意查收");
		builder.create().show();
	}
	
	/**
	 * The click handler compares the chosen label with the same literals added here. Renaming an
	 * entry in one place but not the other leaves that choice doing nothing.
	 */
	public void showRefundDialog(){
		List<String> menuList = new ArrayList<String>();
		menuList.add("星桥协作代金卷");
		menuList.add("转入你的支付宝");
		menuList.add("取消");
		
		final CharSequence[] items = menuList.toArray(new CharSequence[menuList.size()]);
		
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(TuiGuangQueryActivity.this, "请选择返还方式");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence item = items[which];
				// Cancel needs no action because the menu is already dismissed above.
				if (item.equals("取消")){
					
				}
				else if (item.equals("星桥协作代金卷")){
					showCouponDialog();
				}
				else if (item.equals("转入你的支付宝")){
					showAlipayDialog();
				}
			}
		});
		builder.setTitle("请选择").create().show();
	}
	
	public void showSubmitSuccess(){
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(TuiGuangQueryActivity.this, "");
		builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		builder.setTitle("星桥协作提示").setMessage("提交成功,我们会尽快为你完成转账,请注意查收");
		builder.create().show();
	}
	
	/**
	 * Dereferences transData without a null check, so it must run only after the field is set;
	 * LoadTransTask calls it only after a successful response.
	 */
	public void updateViews(){
		if (transData.getTrans() != null && !transData.getTrans().isEmpty()){
			titleListLayout.setVisibility(View.VISIBLE);
		}
		else
			titleListLayout.setVisibility(View.GONE);
		totalText.setText("新注册组织: " + transData.getTotal_count());
		noPayNumText.setText("未付费: " + transData.getNotpay_count());
		payNumText.setText("已付费: " + transData.getPay_count());
		feeText.setText("待返还："+transData.getPay_fee() + "元");
		// Enables the button only when GroupsHelper.parseIntOr yields a value above zero for the
		// pending fee, with 0 as the fallback argument. A fee of 12 enables it with the blue
		// background, while 0 leaves it disabled and gray.
		if (GroupsHelper.parseIntOr(transData.getPay_fee(), 0) > 0){
			feeButton.setEnabled(true);
			feeButton.setBackgroundResource(R.drawable.blue_btn_dark_bg);
		}
		else{
			feeButton.setEnabled(false);
			feeButton.setBackgroundResource(R.drawable.gray_light_btn_press);
		}
		
		// The adapter reads transData directly, so this call is what makes the list reflect the
		// newly loaded data.
		adapter.notifyDataSetChanged();
	}
	
	public void onDataLoaded() {
		
	}

	@Override
	public void onCurrentUserChanged(boolean needfinish) {
	}
	
	/**
	 * The fetch runs on NetTask.executor, while onPreExecute and onPostExecute run on the main
	 * thread, so only those two touch views.
	 */
	public class LoadTransTask extends AsyncTask<Void, Void, Void>{
		TuiGuangInfoContent result;
		@Override
		protected void onPreExecute() {
			// The list, including its header, stays hidden until data arrives, so the zero-filled
			// header is never shown.
			listView.setVisibility(View.INVISIBLE);
			loadingView.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			result = GroupApi.fetchPromoInfo(currentUser.getId(), currentUser.getToken());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void aVoid) {
			if (GroupsHelper.checkResponse(result, TuiGuangQueryActivity.this, false)){
				listView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.INVISIBLE);
				transData = result.getData();
				updateViews();
			}
			else{
				// When the response check fails, the list stays hidden and the activity is closed
				// through IKanApplication.finishActivityDelayed.
				IKanApplication.finishActivityDelayed(TuiGuangQueryActivity.this);
			}
			super.onPostExecute(aVoid);
		}
	}
	
	public class TransAdapter extends BaseAdapter{
		public class ViewHolder{
			TextView timeText;
			TextView moneyText;
			TextView detailText;
		}
		
		/**
		 * Builds the detail column text. Coupon entries read as a coupon label; other entries show
		 * the payment method plus a masked account. Masking keeps the first character of the part
		 * before the first @ and adds three asterisks when that part is longer than one character,
		 * so a three-letter name part becomes its first letter followed by ***. Every entry ends
		 * with a done marker when is_done equals 1 and an in-progress marker otherwise.
		 */
		private String describeTrans(TuiGuangInfoContent.TuiGuangTransItem item){
			StringBuilder builder = new StringBuilder();
			if (item.getTrans_type().equals("coupon")){
				builder.append("代金卷");
			}
			else{
				builder.append("支付宝").append(" ");
				String[] parts = item.getAlipay_passport().split("@");
				// mask all but the first character of the account name
				if (parts[0].length()>1){
					builder.append(parts[0].charAt(0)).append("***");
				}
				else
					builder.append(parts[0].charAt(0));
				
				// Rejoins the parts after the first, with a single @ placed only before the second
				// part.
				for(int i=1;i<parts.length;i++){
					if (i==1)
						builder.append("@");
					builder.append(parts[i]);
				}
			}
			
			if (item.getIs_done().equals("1"))
				builder.append(" ").append("(完毕)");
			else
				builder.append(" ").append("(处理中)");
			return builder.toString();
		}
		
		@Override
		public int getCount() {
			if (transData == null || transData.getTrans() == null) {
				return 0;
			}
			return transData.getTrans().size();
		}

		@Override
		public Object getItem(int position) {
			if (transData == null || transData.getTrans() == null) {
				return null;
			}
			return transData.getTrans().get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			// Reuses recycled row views through the ViewHolder stored in the tag, so the three
			// findViewById lookups happen only when a row is first inflated.
			if(convertView==null){
				holder = new ViewHolder(); 
				LayoutInflater inflater=getLayoutInflater();
				view=inflater.inflate(R.layout.listarray_tuiguang_query,null);
				holder.timeText=(TextView)view.findViewById(R.id.query_time);
				holder.moneyText=(TextView)view.findViewById(R.id.query_money);
				holder.detailText=(TextView)view.findViewById(R.id.query_detail);
				view.setTag(holder);
			}
			else{
				view = convertView;
				holder = (ViewHolder)view.getTag(); 
			}

			TuiGuangInfoContent.TuiGuangTransItem info = (TuiGuangInfoContent.TuiGuangTransItem) getItem(position);
			SimpleDateFormat sdf;
			// The created value is parsed at minute precision and reformatted to show only year,
			// month and day. If parsing fails, the stack trace is printed and the time view keeps
			// its previous text.
			try {
				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date d = sdf.parse(info.getCreated());
				sdf = new SimpleDateFormat("yyyy-MM-dd");
				holder.timeText.setText(sdf.format(d));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			holder.moneyText.setText(info.getPay_fee());
			holder.detailText.setText(describeTrans(info));
			return view;
		}
	}

	/**
	 * Submits a return request whose type is "alipay" or "coupon", together with the account, and
	 * blocks the screen with a progress dialog while the request runs.
	 */
	public class SubmitTask extends AsyncTask<Void, Void, Void>{
		BaseContent result;
		private ProgressDialog progressDialog = null;
		String type = "";
		String account = "";
		
		SubmitTask(String type, String account){
			this.type = type;
			this.account = account;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialogs.createTitledProgressDialog(TuiGuangQueryActivity.this, "提交中...");
			// Not cancelable, so the user cannot dismiss it before the result arrives;
			// onPostExecute closes it before showing success or failure.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			result = GroupApi.applyTransPromoFee(currentUser.getId(), currentUser.getToken(), type, account);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			this.progressDialog.cancel();
			if (GroupsHelper.checkResponse(result, TuiGuangQueryActivity.this, false)){
				showSubmitSuccess();
				return;
			}
			GroupsHelper.showToast("操作失败", 10);
		}
	}
}
