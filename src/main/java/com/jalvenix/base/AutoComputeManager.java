/*
 * Fills in the value of an item computed from other items and reports it through Listener. Logic
 * containing "sum.table.items" is summed here at once over the rows of a table item. Any other
 * logic becomes a script via GroupsHelper.fillCustomValues and is run by JSAutoCompute, whose
 * result passes through the internal Handler before the listener hears of it. pendingItems and
 * pendingCounts track script runs not yet handled, and isIdle reads them.
 */
package com.jalvenix.base;

import android.os.Handler;
import android.os.Message;

import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ShenpiCustomItemContent;

import java.util.ArrayList;
import java.util.HashMap;

public class AutoComputeManager
{
	/**
	 * Keyed by item key, so a second request for the same key replaces the first entry. An entry
	 * stays until the results of all its requests reach the handler.
	 */
	private HashMap<String, ShenpiCustomItemContent> pendingItems = new HashMap<>();
	/**
	 * Script runs started for a key whose results are not yet handled; e.g. two requests for key k
	 * give 2, the first result lowers it to 1 and the second removes both entries.
	 */
	private HashMap<String, Integer> pendingCounts = new HashMap<>();
	private Listener listener;
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the manager, and the pending maps and listener are touched there whatever thread the script
	 * callback uses.
	 */
	private Handler handler = new Handler()
    {
    	@Override  
        public void handleMessage(Message msg)
    	{
    		ShenpiCustomItemContent item = (ShenpiCustomItemContent) msg.obj;
    		Integer count = pendingCounts.get(item.getKey());
    		// A count of 1, or none, means this was the last outstanding run, so both maps drop
    		// the key and isIdle may turn true.
    		if (count == null || count <= 1)
    		{
    			pendingCounts.remove(item.getKey());
    			pendingItems.remove(item.getKey());
    		}
    		else
    			pendingCounts.put(item.getKey(), count - 1);
    		if (listener != null)
    			listener.onAutoCompute(AutoComputeManager.this, item);
    	}
    };
    
    public interface Listener
    {
    	public void onAutoCompute(AutoComputeManager sender, ShenpiCustomItemContent item);
    }
    
    private ShenpiCustomItemContent findItemByKey(String key, ArrayList<ShenpiCustomItemContent> itemList)
    {
    	if (itemList == null)
    		return null;
    	
    	for (ShenpiCustomItemContent item : itemList)
    	{
    		if (item.getKey().equals(key))
    			return item;
    	}
    	
    	return null;
    }
    
	public void autoCompute(ShenpiCustomItemContent item, ArrayList<ShenpiCustomItemContent> itemList)
	{
		// Items not marked for auto compute are left untouched and the listener is not called.
		if (!item.isAutoComputeValue())
			return;
		
		String logic = item.getValue_ref4logic().getLogic();
		String domain = GroupsHelper.getDomainTail(logic);
		if (logic.contains("sum.table.items"))
		{
			ShenpiCustomItemContent table_item = findItemByKey(item.getValue_ref4logic().getItem_key(), itemList);
			// A missing table item returns without writing the item or calling the listener.
			if (table_item == null)
				return;
			
			// 表格为emtpy，逻辑结果value设置为空字符串，value_name设置（空字符串）
			if (table_item.getValue().getTable() == null || table_item.getValue().getTable().isEmpty())
			{
				item.getValue().setValue("");
				item.getValue().setValue_name("");
				if (listener != null)
    				listener.onAutoCompute(this, item);
				return;
			}

			// 对明细表的每行有效数据，表中item key为option.domain，进行累加
			double sum = 0.0;
			// Rows without an item keyed by domain are skipped; e.g. rows holding "12.5", "7" and
			// none give sum 19.5.
			for (ExcelAppModuleContent.ExcelAppApproverItem approver_item : table_item.getValue().getTable())
			{
				ShenpiCustomItemContent excel_item = findItemByKey(domain, approver_item.getExcel_content_list());
				if (excel_item != null)
				{
					// 如果有一项值为""，那么sum.items逻辑的结果value设回""，value_name=“参见明细”
					if (excel_item.getValue().getValue().equals(""))
					{
						item.getValue().setValue("");
						item.getValue().setValue_name("参见明细");
						if (listener != null)
		    				listener.onAutoCompute(this, item);
						return;
					}
					sum += GroupsHelper.parseDoubleOr(excel_item.getValue().getValue(), 0.0);
				}
			}
			
			// Double's string form is stored, so a whole sum becomes "20.0".
			item.getValue().setValue(sum + "");
			item.getValue().setValue_name(GroupsHelper.formatNumber(sum + "", 2));
			if (listener != null)
				listener.onAutoCompute(this, item);
		}
		else
		{
			// 自动计算（除sum.table.items）
			String script = GroupsHelper.fillCustomValues(domain, itemList);
			
			// 脚本填充数据后，化简为常规js表达式，不含内插数据域引用
			if (script.equals(""))
			{
				item.getValue().setValue("");
				item.getValue().setValue_name("");
				if (listener != null)
    				listener.onAutoCompute(this, item);
				return;
			}
			
			// Registered before compute is called so the handler's decrement finds the count; the
			// synchronous branches above never touch these maps.
			pendingItems.put(item.getKey(), item);
			Integer count = pendingCounts.get(item.getKey());
			pendingCounts.put(item.getKey(), count == null ? 1 : count + 1);
			JSAutoCompute.getInstance().compute(script, item, new JSAutoCompute.ScriptCallback() {
				
				@Override
				public void onComputed(String result, Object target)
				{
					ShenpiCustomItemContent item = (ShenpiCustomItemContent) target;
					item.getValue().setValue(result);
					item.getValue().setValue_name(GroupsHelper.formatNumber(result, 2));
					
					Message msg = handler.obtainMessage();
					msg.obj = item;
					handler.sendMessage(msg);
				}
			});
		}
	}
	
	/**
	 * True only when no script run is outstanding; table sums and cleared results never make it
	 * false.
	 */
	public boolean isIdle()
	{
		return pendingItems.isEmpty();
	}
	
	public void setListener(Listener listener)
	{
		this.listener = listener;
	}
}
