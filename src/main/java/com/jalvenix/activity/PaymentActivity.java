/*
 * Collects a head count from the user, matches it against price tiers fetched from the server,
 * shows the matching tier's price and duration, and places an order. onCreate reads the module
 * from the intent before initViews, because initViews picks its labels and text listener by
 * module. It then starts PriceListTask, which fills levelList and picks a default tier and price
 * before the first refresh. After that, each edit to the count runs onUserCountChanged, which uses
 * matchLevelForCount and refreshPriceInfo to update the shared currentLevel, currentPrice and
 * canPay. The pay button reads that state and either opens a support chat or runs submitOrder,
 * which starts CreateOrderTask; that task opens the payment chooser, directly or through the
 * discount dialog.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.content.PayLevelInfoAndMemoContent;
import com.jalvenix.content.PayOrderContent;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.PeopleNumChooseDialog;
import com.jalvenix.custom.PayTimeDialog;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.util.ArrayList;

public class PaymentActivity extends GroupsBaseActivity
{
	private LinearLayout titleLeftBtn;//标题栏左侧按钮
	private TextView titleText;//标题栏标题
	
	/**
	 * Price detail block, shown only while a tier matches the entered count.
	 */
	private LinearLayout infoRoot;
	
	private TextView peopleText;
	private RelativeLayout chooseTimeRoot;
	private TextView chooseTimeText;
	private TextView priceText;
	private TextView payText;
	private RelativeLayout confirmPayBtn;
	private TextView confirmPayText;
	
	private TextView typeHint;
	private EditText numberEdit;
	
	/**
	 * "" selects the whole-company edition and "crm" the CRM module; onCreate turns null into "",
	 * so it is never null afterwards.
	 */
	private String paymentModule;
	
	private LoadingView loadingView;
	private RelativeLayout paymentRoot;
	/**
	 * Set while the price request runs and cleared in its onPostExecute; onCreate starts a request
	 * only when this is null.
	 */
	private PriceListTask priceListTask;
	
	/**
	 * Null means no tier matches the current input; refreshPriceInfo then shows the
	 * negotiated-price state, and the pay button opens the support chat instead of ordering.
	 */
	private PayLevelInfoAndMemoContent.PayLevelInfoAndMemo currentLevel;
	/**
	 * Kept when the tier changes so the chosen duration carries over through findPriceByDays.
	 */
	private PayLevelInfoAndMemoContent.PayLevelInfoAndMemo.Price currentPrice;
	
	private ArrayList<PayLevelInfoAndMemoContent.PayLevelInfoAndMemo> levelList = new ArrayList<PayLevelInfoAndMemoContent.PayLevelInfoAndMemo>();
	
	/**
	 * Gates the pay button; false while the input is empty or the count falls below every tier.
	 */
	private boolean canPay =true;
	
	/**
	 * Loads the tier list for the current module and swaps the loading view for the form; on
	 * failure it shows a toast and closes the screen after a delay.
	 */
	public class PriceListTask extends AsyncTask<Void, Void, Void>
	{
		private PayLevelInfoAndMemoContent content;
		
		@Override
		protected Void doInBackground(Void... params)
		{
			content = GroupApi.getPayLevelInfoAndMemo(currentUser.getId(), currentUser.getToken(),paymentModule);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			priceListTask = null;
			// On success the first tier and its last price entry become the defaults, then
			// onUserCountChanged("") resets the form to the empty-input state: details hidden and
			// the button disabled until the user types.
			if (GroupsHelper.checkResponse(content, null,false)&&content.getData()!=null)//如果请求成功
			{
				levelList.addAll(content.getData());
				currentLevel = levelList.get(0);
				currentPrice = currentLevel.getPrice().get(currentLevel.getPrice().size()-1);
				onUserCountChanged("");
				
				loadingView.setVisibility(View.INVISIBLE);
				paymentRoot.setVisibility(View.VISIBLE);
				GroupsHelper.focusAndShowKeyboard(PaymentActivity.this,numberEdit);
			}
			else
			{
				GroupsHelper.showToast("获取价格列表失败",10);
				IKanApplication.finishActivityDelayed(PaymentActivity.this);
			}
		}

		@Override
		protected void onPreExecute()
		{
			loadingView.setVisibility(View.VISIBLE);
			paymentRoot.setVisibility(View.INVISIBLE);
			super.onPreExecute();
		}
	}
	
	/**
	 * Creates an order on the server from the tier string, duration and real price captured when
	 * the task is built; the label is the tier string with 人 appended.
	 */
	public class CreateOrderTask extends AsyncTask<Void, Void, Void>
	{
		private String days;
		private String price;
		private String level;
		private String levelLabel;
		private PayOrderContent orderContent;
		
		private ProgressDialog progressDialog = null;
		
		CreateOrderTask(String days,String price,String level,String levelLabel)
		{
			this.days = days;
			this.price = price;
			this.level = level;
			this.levelLabel = levelLabel;
		}
		
		@Override
		protected Void doInBackground(Void... arg0)
		{
			orderContent = GroupApi.createPayOrder(currentUser.getId(), currentUser.getToken(),level,days,price,paymentModule);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			progressDialog.cancel();
			if (GroupsHelper.checkResponse(orderContent, PaymentActivity.this,false)&&!orderContent.getOrder_no().equals(""))//如果请求成功
			{
				// Compares the server's real amount with its pay amount as strings. If they
				// differ, the discount dialog passes the real amount on; otherwise the price sent
				// with the order is used.
				if(!orderContent.getData().getPay_amonut_real().equals(orderContent.getData().getPay_amount()))
				{
					showDiscountDialog(orderContent.getOrder_no(),days,orderContent.getData().getPay_amonut_real(),level,levelLabel);
				}else
				{
					ActivityLauncher.openChoosePayment(PaymentActivity.this, orderContent.getOrder_no(),level,days,price,levelLabel);
				}
			}
			else
			{
				GroupsHelper.showToast("订单生成失败",10);
			}
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog = ProgressDialogs.createTitledProgressDialog(PaymentActivity.this,"");
			progressDialog.setMessage("请稍侯...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the dialog cancels the task with interruption, and AsyncTask then
					// calls onCancelled instead of onPostExecute, so no result is handled.
					CreateOrderTask.this.cancel(true);
				}
			});
			progressDialog.show();
		}
		
	}

	//提交订单时执行的动作和逻辑
	private void submitOrder()
	{
		// Checks the group's actual member count against the upper bound of the chosen tier before
		// ordering. Example: tier "1-50" with 60 actual members shows the warning and no order is
		// made. The lower bound is not checked, and for any other module the count is 0, so every
		// two-part tier passes.
		String warningText;
		int userCount = 0;
		if(paymentModule.equals(""))//如果是购买企业用户
		{
			 userCount = GroupDataService.getInstance().getGroupUserCount();
			 warningText = "当前实际企业用户数大于你填写的员工人数。";
		}else if(paymentModule.equals("crm"))//如果是购买crm模块
		{
			userCount = GroupDataService.getInstance().getGroupUserCount("crm");
			warningText = "当前实际销售团队成员数目大于您填写的团队成员数。";
		}else
		{
			userCount = 0;
			warningText = "";
		}
		
		String[] curLevel = currentLevel.getLevel().split("-");//当前服务等级的人数范围
		// An upper bound that does not parse becomes 0, so only a count of 0 passes it.
		if (curLevel.length == 2 && userCount <= GroupsHelper.parseIntOr(curLevel[1], 0))//检验当前登录用户的企业或团队成员数目满不满足购买等级对应的范围
		{
			CreateOrderTask createOrderTask = new CreateOrderTask(currentPrice.getDays(), currentPrice.getReal_price(), currentLevel.getLevel(), currentLevel.getLevel() + "人");
			createOrderTask.executeOnExecutor(NetTask.executor);
		}else
		{
			// The only button just dismisses the warning.
			DialogHelper.createTitledDialog(PaymentActivity.this, "").setMessage(warningText).setPositiveButton("我知道了", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			}).create().show();
		}
	}
	
	/**
	 * Returns the tier's price entry whose days string equals the given one, otherwise the tier's
	 * first entry, or null when the tier has no entries. Example: asking for "365" in a tier that
	 * only lists "30" and "90" returns the "30" entry.
	 */
	private PayLevelInfoAndMemoContent.PayLevelInfoAndMemo.Price findPriceByDays(String days,PayLevelInfoAndMemoContent.PayLevelInfoAndMemo levelInfo)//根据时间获得当前选中的等级中对应的价格项
	{
		if (levelInfo.getPrice().size()>0)
		{
			PayLevelInfoAndMemoContent.PayLevelInfoAndMemo.Price defaultPrice = levelInfo.getPrice().get(0);
			for (int j = 0;j<levelInfo.getPrice().size();j++)
			{
				if(days.equals(levelInfo.getPrice().get(j).getDays()))
				{
					return levelInfo.getPrice().get(j);
				}
			}
			//没有找到相应的对象，返回第一个
			return defaultPrice;
			
		}else
		{
			return null;
		}
	}
	
	//判断当前用户的企业人数和团队成员数可以购买的等级（直接购买和联系客服的等级）
	private ArrayList<PayLevelInfoAndMemoContent.PayLevelInfoAndMemo> filterLevelsByCount(ArrayList<PayLevelInfoAndMemoContent.PayLevelInfoAndMemo> levelList)
	{
		// Counts members the same way as submitOrder.
		int userCount = 0;
		if(paymentModule.equals(""))//如果是购买企业用户
		{
			 userCount = GroupDataService.getInstance().getGroupUserCount();
		}else if(paymentModule.equals("crm"))//如果是购买crm模块
		{
			userCount = GroupDataService.getInstance().getGroupUserCount("crm");
		}else
		{
			userCount = 0;
		}
		ArrayList<PayLevelInfoAndMemoContent.PayLevelInfoAndMemo> filteredLevels = new ArrayList<>();
		
		// More than 1000 members yields an empty list, so no tier can be bought directly.
		if(userCount>1000)//1000人以上的都不能直接购买
		{
			return filteredLevels;
		}
		
		for(int i=0;i<levelList.size();i++)//判断当前用户的企业人数和团队成员数可以购买的等级
		{
			String[] curLevel = levelList.get(i).getLevel().split("-");//当前服务等级的人数范围
			
			// Keeps every tier whose upper bound is at least the count, whatever its lower bound;
			// 30 members keeps both "1-50" and "51-100".
			if (curLevel.length == 2 && userCount <= GroupsHelper.parseIntOr(curLevel[1], 0))
			{
				filteredLevels.add(levelList.get(i));
			}
		}
		return  filteredLevels;
	}
	
	//按人数匹配等级，人数低于所有等级时返回true
	private boolean matchLevelForCount(int userCount)
	{
		// Starts true and turns false once any tier's upper bound is below the count. Tiers
		// "10-50" and "51-100": a count of 5 matches nothing and exceeds no bound, so it returns
		// true (free); 2000 matches nothing but exceeds both, so it returns false with
		// currentLevel null; 30 matches "10-50" and returns false.
		boolean freeUse = true;
		
		
		for(int i=0;i<levelList.size();i++)//判断当前用户的企业人数和团队成员数可以购买的等级
		{
			String[] curLevel = levelList.get(i).getLevel().split("-");//当前服务等级的人数范围
			
			if (curLevel.length == 2)
			{
				int endCount = GroupsHelper.parseIntOr(curLevel[1], 0);
				int startCount = GroupsHelper.parseIntOr(curLevel[0], 0);
				
				if (userCount <= endCount && userCount >= startCount)
				{
					// Side effect: selects the matching tier and keeps the current duration,
					// falling back to the tier's first price entry.
					currentLevel = levelList.get(i);//将当前等级置为用户的人数所匹配的等级
					
					if(currentLevel!=null)
					{
						currentPrice = findPriceByDays(currentPrice.getDays(),currentLevel);
					}
					
					return false;
				}else
				{
					if(userCount>endCount)
					{
						freeUse = false;
					}
				}
			}
		}
		// Cleared so that refreshPriceInfo shows the negotiated-price state.
		currentLevel = null;//没有匹配的等级
		
		return freeUse;
	}
	
	//当填写的最新用户数目发生变化后
	private void onUserCountChanged(String userCountStr)
	{
		if(userCountStr==null)
		{
			return;
		}
		
		// Empty input hides details and disables the button.
		if(userCountStr.equals(""))//如果输入的数字为空
		{
			currentLevel = null;
			infoRoot.setVisibility(View.GONE);
			confirmPayText.setText("支付");
			chooseTimeText.setText("");
			
			canPay = false;
			confirmPayBtn.setBackgroundColor(0xFFAAAAAA);
		}else if(matchLevelForCount(GroupsHelper.parseIntOr(userCountStr, 0)))//人数低于所有等级时免费使用
		{
			
			// Count below every tier: the button reads as free use but canPay stays false, so
			// tapping it does nothing.
			infoRoot.setVisibility(View.GONE);
			confirmPayText.setText("免费使用");
			chooseTimeText.setText("");
			
			canPay = false;
			confirmPayBtn.setBackgroundColor(0xFFAAAAAA);
		}else//可以直接购买或需要联系客服，就显示出来
		{
			// Either a tier matched or the count is above all tiers; refreshPriceInfo shows the
			// price or the negotiated state depending on currentLevel.
			canPay = true;
			confirmPayBtn.setBackgroundColor(0xFF17CAFE);
			refreshPriceInfo();
		}
	}
	
	/**
	 * Depends on paymentModule already being set, and must run before PriceListTask because that
	 * task uses loadingView and paymentRoot.
	 */
	public void initViews()
	{
		titleLeftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("专业版续费");
		infoRoot = (LinearLayout)findViewById(R.id.payment_info_root);
		typeHint = (TextView) findViewById(R.id.payment_type_hint);
		numberEdit = (EditText) findViewById(R.id.payment_number_edit);
		
		// A text listener is attached only for these two modules; other module values get no
		// listener, so typing never updates the price.
		if(paymentModule.equals(""))//如果购买的是企业专业版
		{
			typeHint.setText("公司员工人数");
			numberEdit.setHint("请填写公司人数");
			numberEdit.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}
				@Override
				public void afterTextChanged(Editable s)
				{
					// Runs on every edit; text that does not parse is treated as 0.
					String curUserCountStr = s.toString();
					onUserCountChanged(curUserCountStr);
				}
			});
		}else if(paymentModule.equals("crm"))//如果购买模块是CRM模块
		{
			titleText.setText("CRM续费");
			typeHint.setText("销售团队成员数目");
			numberEdit.setHint("请输入将要使用CRM模块的大致员工人数");
			numberEdit.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}
				@Override
				public void afterTextChanged(Editable s)
				{
					String curUserCountStr = s.toString();
					onUserCountChanged(curUserCountStr);
				}
			});
		}
		peopleText = (TextView)findViewById(R.id.choose_people_text);
		chooseTimeRoot = (RelativeLayout) findViewById(R.id.choose_time_root);
		chooseTimeRoot.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				showPricePicker();
			}
		});
		chooseTimeText = (TextView)findViewById(R.id.choose_time_text);
		priceText= (TextView)findViewById(R.id.price_text);
		payText = (TextView)findViewById(R.id.pay_text);
		confirmPayBtn = (RelativeLayout) findViewById(R.id.confirm_pay_btn);
		confirmPayBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!canPay)
				{
					return;
				}
				
				// No tier or price selected: the button opens the support chat instead of creating
				// an order.
				if(currentLevel == null || currentPrice == null || levelList.size() == 0)//如果是联系客服或没有价格对象就联系客服
				{
					// The chat is skipped when the signed-in user is the same account the chat
					// would open with.
					if (!currentUser.getId().equals("52396ae0f5b787a72000000c")) // 当前用户不是客服账号
					{
						String configUrl = "https://cdn.example/2014/01/3492a757cfa402ba2053695deabbeab5.jpg";
						ActivityLauncher.shareFileToP2pChat(PaymentActivity.this, "52396ae0f5b787a72000000c", "客服阿青", configUrl, null, "");
					}
				}else//如果是可以支付的状态就跳转购买页面
				{
					submitOrder();
				}
			}

			
		});
		confirmPayText = (TextView) findViewById(R.id.confirm_pay_text);
		
		LinearLayout moreServiceRoot = (LinearLayout)findViewById(R.id.more_service_root);
		moreServiceRoot.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if (!currentUser.getId().equals("52396ae0f5b787a72000000c")) // 当前用户不是客服账号
				{
					String configUrl = "https://cdn.example/2014/01/3492a757cfa402ba2053695deabbeab5.jpg";
					ActivityLauncher.shareFileToP2pChat(PaymentActivity.this, "52396ae0f5b787a72000000c", "客服阿青", configUrl, null, "");
				}
			}
		});
		
		LinearLayout more400Root = (LinearLayout)findViewById(R.id.more_400_root);
		more400Root.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// ACTION_CALL places the call directly rather than opening the dialer.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4001234567"));
				startActivity(intent);
			}
		});
		
		loadingView = (LoadingView)findViewById(R.id.wait_loading);
		paymentRoot = (RelativeLayout)findViewById(R.id.payment_root);
	}

	public void showLevelPicker()
	{
		// Opens a tier chooser over levelList with the current tier preselected; a new choice
		// keeps the current duration and refreshes the display.
		new PeopleNumChooseDialog(this, new PeopleNumChooseDialog.OnLevelSelectListener()
		{
			
			@Override
			public void onLevelSelected(PayLevelInfoAndMemoContent.PayLevelInfoAndMemo level)
			{
				currentLevel =level;//更改最新选中的等级
				
				if(currentLevel!=null)
				{
					currentPrice = findPriceByDays(currentPrice.getDays(),currentLevel);//按当前时长取价格
				}
				
				refreshPriceInfo();
			}
		}, levelList,currentLevel).show();
	}
	
	public void showPricePicker()
	{
		// No tier means no price list to choose from, so no dialog opens.
		if (currentLevel == null)
		{
			return;
		}
		
		PayTimeDialog dialog = new PayTimeDialog(this, new PayTimeDialog.OnPriceSelectedListener()
		{
			
			@Override
			public void onPriceSelected(PayLevelInfoAndMemoContent.PayLevelInfoAndMemo.Price price)
			{
				currentPrice = price;
				refreshPriceInfo();//刷新价格信息
			}
		}, currentLevel.getPrice(), currentPrice);
		dialog.show();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		
		// A missing extra defaults to the whole-company edition.
		paymentModule = getIntent().getStringExtra("INTENT_PAYMENT_MODULE_KEY");
		if(paymentModule==null)
		{
			paymentModule="";//如果传入的类型是null就默认是全企业专业版
		}
		
		initViews();
		if (priceListTask == null)
		{
			priceListTask = new PriceListTask();
			priceListTask.executeOnExecutor(NetTask.executor);
		}
	}

	
	/**
	 * Shows the discounted amount from the server and, on confirmation, opens the payment chooser
	 * with that amount in place of the submitted price.
	 */
	public void showDiscountDialog(final String orderNo,final String days,final String amount,final String level,final String levelLabel)
	{
		Spanned spanText;
		// On Honeycomb or later the surrounding text gets an explicit black font; earlier versions
		// colour only the amount.
		if(DialogHelper.isHoneycombOrLater())
		{
			spanText = Html.fromHtml("<font color=#000000>你是通过Brightnote推广计划加入的,所以将享受额外的10%的优惠,仅需支付</font><font color=#33B5E4>"+amount+"</font><font color=#000000>元</font>");
		} else
		{
			spanText = Html.fromHtml("你是通过Brightnote推广计划加入的,所以将享受额外的10%的优惠,仅需支付<font color=#33B5E4>"+amount+"</font>元");
		}
		
		DialogHelper.createTitledDialog(PaymentActivity.this, "")
		.setNegativeButton("太好了,立即付款",
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,
							int which)
					{
						ActivityLauncher.openChoosePayment(PaymentActivity.this, orderNo,level,days,amount,levelLabel);
					}
				})
		.setTitle("申请返还")
		.setMessage(spanText)
		.create().show();
	}

	/**
	 * Shows the selected tier and price when there is tier data and a tier is selected; otherwise
	 * it hides the details and labels everything for contacting support.
	 */
	public void refreshPriceInfo()
	{
		
		if(levelList.size()!=0 && currentLevel != null)//有价格数据且有选中的等级时显示直接购买
		{
			infoRoot.setVisibility(View.VISIBLE);
			
			confirmPayText.setText("支付");
			priceText.setText(currentPrice.getDisplay_price()+"元");
			payText.setText(currentPrice.getReal_price()+"元");
			peopleText.setText(currentLevel.getLevel()+"人");
			chooseTimeText.setText(currentPrice.getHint());
		}else//否则显示联系客服
		{
			infoRoot.setVisibility(View.GONE);
			peopleText.setText("1000人以上");
			priceText.setText("面议");
			payText.setText("面议");
			confirmPayText.setText("联系星云客服");
			chooseTimeText.setText("");
		}
		
		// Duration text is red when the price entry's is_red flag is "1", dark otherwise.
		if(currentPrice.getIs_red().equals("1"))//需要提醒时用红色显示
		{
			chooseTimeText.setTextColor(0xffff0000);
		}else
		{
			chooseTimeText.setTextColor(0xff333333);
		}
		
	}
	
	
	
	@Override
	public void onCurrentUserChanged(boolean force)
	{

	}
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// An OK result for request code 38 also closes this screen.
		if (requestCode == 38 && resultCode == Activity.RESULT_OK)
		{
			finish();
		}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
}
