/*
 * Shows conference rows in a swipeable list and restyles a row's back panel while it is dragged
 * left. getView inflates or recycles a row, caches its view lookups in a holder, and records that
 * holder under the row's adapter index. During a drag, the swipe list calls onMove with a list
 * position; onMove converts it to that same index and fetches the recorded holder to restyle it.
 * notifyDataSetChanged empties the record, so a drag after a data change finds no holder until
 * rows are bound again.
 */
package com.jalvenix.base.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for conference rows that also handles swipe and item-click events for the list. Most
 * interface callbacks below are empty or return fixed values; only onMove reacts to the swipe
 * offset.
 */
public class ConferenceListAdapter extends BaseAdapter implements com.fortysevendeg.swipelistview.SwipeListViewListener, AdapterView.OnItemClickListener {
	/**
	 * Backing list shared with the caller and not copied; getCount and getItem read it directly,
	 * so the caller must call notifyDataSetChanged after changing it.
	 */
	private ArrayList<Object> items;
	/**
	 * Maps adapter index to the holder last bound there. getView fills it and notifyDataSetChanged
	 * empties it, so onMove finds only rows bound since the last data change.
	 */
	public HashMap<Object, Object> holders = new HashMap<Object, Object>();
	private GroupsBaseActivity activity;
    /**
     * Read only for its header count, to convert list positions into adapter indexes.
     */
    private ListView listView; 
	
	public ConferenceListAdapter(GroupsBaseActivity activity, ArrayList<Object> items, ListView listView){
		this.activity = activity;
		this.items = items;
        this.listView = listView;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

    @Override
    public void onOpened(int position, boolean toRight) {
    }

    @Override
    public void onClosed(int position, boolean fromRight) {
    }

    @Override
    public void onClickFrontView(int position) {
    }

    @Override
    public void onStartOpen(int position, int action, boolean right) {
    }

    @Override
    public void onChoiceStarted() {
    }

    @Override
    public void onChoiceEnded() {
    }

    @Override
    public void onMove(int position, float value) {
        // List positions include the header views; skip them
        if(position < listView.getHeaderViewsCount()){
            return;
        }
        int index = position - listView.getHeaderViewsCount();
        Object item = getItem(index);
        // Keys are boxed Integers both here and in getView, so the lookup matches; a null holder
        // means the row has not been bound since the last data change.
        ConferenceHolder holder = (ConferenceHolder) holders.get(index);
        if(holder != null){
            // Only leftward drags (negative offsets) change the row; a rightward drag or a zero
            // offset leaves it as it was.
            if(value < 0){
                // Past 80 dp the panel changes color and the button follows the finger: if
                // dpToPx(80) gives 240 and value is -300, the button sits 60 px left of the
                // getScreenWidth(activity, 68) offset.
                if(value < -GroupsHelper.dpToPx(80)){
                    holder.backRoot.setBackgroundColor(0xfff26c4f);
                    holder.backText.setText("删除");
                    com.nineoldandroids.view.ViewHelper.setTranslationX(holder.backButton, GroupsHelper.getScreenWidth(activity,68) + (value + GroupsHelper.dpToPx(80)));
                }else{
                    // Under the threshold the button rests at that offset and the panel takes the
                    // other color; color and text are set again here so dragging back under the
                    // threshold undoes the branch above.
                    holder.backRoot.setBackgroundColor(0xff999999);
                    holder.backText.setText("删除");
                    com.nineoldandroids.view.ViewHelper.setTranslationX(holder.backButton, GroupsHelper.getScreenWidth(activity,68));
                }
            }
        }
    }

    @Override
    public boolean canSwipeLeft(int position) {
        return true;
    }

    @Override
    public void onStartClose(int position, boolean right) {
    }

    @Override
    public boolean canSwipeRight(int position) {
        return true;
    }

    @Override
    public void onChoiceChanged(int position, boolean selected) {
    }

    @Override
    public void onListChanged() {
    }

    @Override
    public boolean onLongPress(int position) {
        return false;
    }

    @Override
    public void onClickBackView(int position) {
    }

    @Override
    public boolean handlesRelease(int position) {
        return false;
    }

    @Override
    public void onDismiss(int[] reverseSortedPositions) {
    }

    @Override
    public int onChangeSwipeMode(int position) {
        return SwipeListView.SWIPE_MODE_NONE;
    }

    @Override
    public void onFirstListItem() {
    }

    @Override
    public void onLastListItem() {
    }

    @Override
    public void onRelease(int position, float x, SwipeListView.ReleaseResult result) {
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ConferenceHolder holder;
		// Only a new row is inflated and has its lookups cached; a recycled row reuses the holder
		// stored in its tag.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.listarray_conference_item, null);
			holder = new ConferenceHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.memberView = (TextView) convertView.findViewById(R.id.member);
            holder.timeView = (TextView) convertView.findViewById(R.id.time);

            holder.backRoot = (RelativeLayout) convertView.findViewById(R.id.back);
			holder.backButton = (LinearLayout) convertView.findViewById(R.id.back_btn);
			holder.backText = (TextView) convertView.findViewById(R.id.back_text);
            holder.backLeftRoot = (RelativeLayout)convertView.findViewById(R.id.back_left);
            holder.backLeftButton = (LinearLayout)convertView.findViewById(R.id.back_left_btn);
            holder.backLeftText = (TextView)convertView.findViewById(R.id.back_left_text);
			convertView.setTag(holder);
		}else {
			holder = (ConferenceHolder) convertView.getTag();
		}
		// The position passed to getView excludes header views, so it matches the index that onMove
		// and onItemClick compute.
		holders.put(position, holder);
		
		return convertView;
	}
	
	class ConferenceHolder {
		TextView nameView;
		TextView memberView;
		TextView timeView;

		RelativeLayout backLeftRoot;
        LinearLayout backLeftButton;
        TextView backLeftText;
		RelativeLayout backRoot;
		LinearLayout backButton;
		TextView backText;
	}
	
	@Override
    public void notifyDataSetChanged() {
		// Cleared before notifying, so rows bound afterwards refill the map from scratch and
		// indexes past a shrunken list cannot find an old holder.
		holders.clear();
        super.notifyDataSetChanged();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions include the header views; skip them
        int index = position - listView.getHeaderViewsCount();
        // A click on a header gives a negative index and is ignored.
        if(index >= 0){
            Object item = getItem(index);
        }
	}
}
