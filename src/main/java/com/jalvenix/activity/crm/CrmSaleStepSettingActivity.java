/*
 * Lets the user view and edit the list of sales-opportunity stages, each a name with a 0–100
 * probability, and upload it. initViews loads the stored stages into the shared steps list through
 * CrmConfigTask. StepAdapter renders that list, and its row dialogs rename or delete stages in
 * place. The footer dialog adds new stages and re-sorts the list. The title-bar "done" button runs
 * SaveStepTask, which sends the whole list to GroupApi, caches it in GroupDataService on success
 * and closes the screen.
 */
package com.jalvenix.activity.crm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.SaleStepContent;
import com.jalvenix.content.SaleStepContent.SaleStep;
import com.jalvenix.content.SaleStepContent.SaleStepCompartor;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.CrmConfigTask;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.Collections;

public class CrmSaleStepSettingActivity extends GroupsBaseActivity {

	private LinearLayout						titleLeftBtn					= null;
	private TextView							titleLeftText					= null;
	private TextView							titleRightText					= null;
	private LinearLayout						titleRightBtn					= null;

	private ListView							stepList						= null;
	
	/**
	 * Single list shared by the adapter, the add, rename and delete dialogs, and the save task; it
	 * is mutated in place and never reassigned, so the adapter always reads the current contents.
	 */
	private ArrayList<SaleStep>					steps							= new ArrayList<SaleStepContent.SaleStep>();

	/**
	 * Non-null only while an upload is in flight; the "done" handler checks it to avoid starting a
	 * second upload.
	 */
	private SaveStepTask						saveTask						= null;
	
	private StepAdapter							stepAdapter						= null;

	/**
	 * Checks names only, ignoring the row at skipPos so a rename can keep its own name; e.g.
	 * renaming row 2 to its current name is not a duplicate. A skipPos of -1 checks every row.
	 */
	private boolean isKeyDuplicate(int skipPos, String key) {
		boolean isDuplicate = false;
		
		for (int i=0; i<steps.size(); i++) {
			if (i!=skipPos && steps.get(i).getKey().equals(key)) {
				isDuplicate = true;
				break;
			}
		}
		return isDuplicate;
	}
	
	/**
	 * Matches a stage only when both name and probability string are equal, so the add dialog
	 * accepts a repeated name with a different probability.
	 */
	private boolean containsStep(String key, String value) {
		boolean contains = false;
		
		for (SaleStep step : steps) {
			if (step.getKey().equals(key) && step.getValue().equals(value)) {
				contains = true;
				break;
			}
		}
		
		return contains;
	}

	/**
	 * Builds the "add stage" row that sits under the list and opens a two-field dialog for name
	 * and probability.
	 */
	private void addAddFooter(ListView list) {
		View footer = getLayoutInflater().inflate(R.layout.listarray_crm_sale_add_item, null);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = DialogHelper.createTitledDialog(CrmSaleStepSettingActivity.this, "新增销售机会阶段");
				View view = DialogHelper.createTwoTextEntryView(CrmSaleStepSettingActivity.this);
				
				builder.setView(view);
				
				final EditText titleEdit = (EditText)view.findViewById(R.id.dialog_edit);
				titleEdit.setHint("阶段名称");
				final EditText percentEdit = (EditText)view.findViewById(R.id.dialog_edit2);
				percentEdit.setHint("阶段概率");
				// Restricts the soft keyboard to digits; the empty and range checks below still
				// guard the parsed value.
				percentEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
				
				builder.setPositiveButton("确定", 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {

								String title = titleEdit.getText().toString().trim();
								String percent = percentEdit.getText().toString().trim();
								
								if (title.equals("")) {
									GroupsHelper.showToast("阶段名称不能为空", 10);
								} else if (percent.equals("")) {
									GroupsHelper.showToast("阶段概率不能为空", 10);
								} else {
									
									// Parsed before the duplicate check so the probability is
									// compared in its integer string form, the same form stored in
									// the new step.
									int percentValue = GroupsHelper.parseIntOr(percent, 0);
									if (!containsStep(title, percentValue+"") ) {
										// Inclusive bounds: 0 and 100 are accepted, 101 is
										// rejected with a toast.
										if (percentValue>=0 && percentValue<=100) {
											SaleStep newStep = new SaleStep(title, percentValue+"");
											steps.add(newStep);
											// Re-sorts the whole list after every insert so the
											// new row takes the position SaleStepCompartor gives
											// it rather than staying at the end.
											Collections.sort(steps, new SaleStepCompartor());
											
											stepAdapter.notifyDataSetChanged();
										} else {
											GroupsHelper.showToast("阶段概率必须为0-100之间", 10);
										}
									} else {
										GroupsHelper.showToast("阶段名称和概率不能重复", 10);
									}
								}
							}
						});
				builder.setNegativeButton("取消", 
						new DialogInterface.OnClickListener() {
				
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				builder.show();
				GroupsHelper.focusAndShowKeyboard(CrmSaleStepSettingActivity.this, titleEdit);
			}
		});
		
		list.addFooterView(footer);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_sale_step_setting);
		
		initViews();
	}

	public void initViews() {
		titleLeftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		titleLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("销售机会阶段");
		
		titleRightBtn = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		titleRightBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Ignores taps while a previous SaveStepTask is still running; onPostExecute
				// clears saveTask to re-enable saving.
				if (null == saveTask) {
					saveTask = new SaveStepTask();
					saveTask.executeOnExecutor(NetTask.executor);
				}
			}
		});
		
		titleRightText = (TextView)findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("完成");
		
		stepList = (ListView)findViewById(R.id.step_list);
		// The footer is attached before setAdapter because older Android versions reject
		// addFooterView on a ListView that already has an adapter.
		addAddFooter(stepList);
		
		stepAdapter = new StepAdapter();
		stepList.setAdapter(stepAdapter);
		
		// Fills steps asynchronously; until the callback fires with isOk the list shows empty, and
		// a failed load leaves it empty.
		CrmConfigTask.load(CrmConfigTask.TYPE_PHASE, new CrmConfigTask.ConfigCallback() {
			
			@Override
			public void onConfigResult(boolean isOk, Object obj) {
				if (isOk) {
					ArrayList<SaleStepContent.SaleStep> stepList = (ArrayList<SaleStepContent.SaleStep>) obj;
					
					// Clears and refills rather than replacing the reference, keeping the list the
					// adapter and save task hold.
					steps.clear();
					steps.addAll(stepList);
					stepAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onCurrentUserChanged(boolean isOk) {
	}

	/**
	 * Uploads the current stage list; while it runs, a non-cancellable progress dialog blocks
	 * further edits.
	 */
	public class SaveStepTask extends AsyncTask<Void, Void, Void> {

		private BaseContent result = null;
		private ProgressDialog progressDialog	= null;
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread and sends the live steps list, not a copy.
			result = GroupApi.createPhaseConfig(currentUser.getId(), currentUser.getToken(), steps);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared before the result check so a failed upload lets the user tap "done" again.
			saveTask = null;
			
			if (null != progressDialog) {
				progressDialog.dismiss();
			}
			// Only on a successful response is the local cache updated and the screen closed;
			// otherwise the activity stays open with the edits intact.
			if (GroupsHelper.checkResponse(this.result, CrmSaleStepSettingActivity.this, false)) {
				GroupDataService.getInstance().setSaleSteps(steps);
				IKanApplication.finishActivityDelayed(CrmSaleStepSettingActivity.this);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (null == progressDialog) {
				progressDialog = DialogUtils.createTitledProgressDialog(CrmSaleStepSettingActivity.this, "提交中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}
	}
	
	public class StepAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return steps.size();
		}

		@Override
		public Object getItem(int arg0) {
			return steps.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Every row reports id 0, so callers cannot use item ids to tell rows apart.
			return 0;
		}

		/**
		 * Reuses rows through ViewHolder, so every listener and the delete-button visibility are
		 * reset on each bind to match the step now shown.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.listarray_crm_sale_step_setting, null);
				holder.titleView = (TextView)convertView.findViewById(R.id.sale_step_title);
				holder.deleteBtn = (ImageButton)convertView.findViewById(R.id.sale_step_delete_btn);
				holder.percentView = (TextView)convertView.findViewById(R.id.sale_step_percent);
				holder.infoRoot = (RelativeLayout)convertView.findViewById(R.id.sale_step_info_root);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Listeners capture the SaleStep object rather than pos, so they still act on the
			// right step after sorting or deletion shifts positions.
			final SaleStep step = (SaleStep)getItem(pos);
			holder.titleView.setText(step.getKey());
			holder.percentView.setText(step.getValue()+"%");
			holder.deleteBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Keeps at least one stage: deleting the last remaining step is refused with a
					// toast.
					if (steps.size() == 1) {
						GroupsHelper.showToast("销售机会阶段不能为空", 10);
						return;
					}
					
					AlertDialog.Builder builder = DialogHelper.createTitledDialog(CrmSaleStepSettingActivity.this, "确定删除阶段\""+step.getKey()+"\"?");
					
					builder.setPositiveButton("确定", 
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Removes by object identity and equals, not by index, since
									// the list may have changed while the dialog was open.
									steps.remove(step);
									notifyDataSetChanged();
								}
							});
					
					builder.setNegativeButton("取消", 
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							});
					
					AlertDialog dlg = builder.create();
					
					dlg.show();
				}
			});
			// Tapping the row body edits only the name; the probability cannot be changed here.
			holder.infoRoot.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					AlertDialog.Builder builder = DialogHelper.createTitledDialog(CrmSaleStepSettingActivity.this, "修改销售机会阶段");
					View view = DialogHelper.createTextEntryView(CrmSaleStepSettingActivity.this);
					
					builder.setView(view);
					
					final EditText text = (EditText)view.findViewById(R.id.dialog_edit);
					text.setHint("阶段名称");
					text.setText(step.getKey());
					builder.setPositiveButton("确定", 
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {

									String inputText = text.getText().toString().trim();
									if (inputText.equals("")) {
										GroupsHelper.showToast("阶段名称不能为空", 10);
									} else {
										// Passes the step's own index so its unchanged current
										// name is not reported as a duplicate.
										int skipPos = steps.indexOf(step);
										if (!isKeyDuplicate(skipPos, inputText)) {
											// Mutates the shared SaleStep in place; the list is
											// not re-sorted after a rename.
											step.setKey(inputText);
											stepAdapter.notifyDataSetChanged();
										} else {
											GroupsHelper.showToast("阶段名称不能重复", 10);
										}
									}
								}
							});
					builder.setNegativeButton("取消", 
							new DialogInterface.OnClickListener() {
					
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					builder.show();
					GroupsHelper.focusAndShowKeyboard(CrmSaleStepSettingActivity.this, text);
				}
			});
			
			// the 100% step cannot be deleted
			if (step.getValue().equals("100")) {
				holder.deleteBtn.setVisibility(View.INVISIBLE);
			} else {
				holder.deleteBtn.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
		
		public class ViewHolder {
			TextView		titleView;
			TextView		percentView;
			ImageButton		deleteBtn;
			
			RelativeLayout	infoRoot;
		}
	}

}
