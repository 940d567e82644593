/*
 * Shows one page of chat emoji as a grid and passes a tapped emoji to a registered listener. bind
 * supplies the host ChatActivity, the emoji list and the page position before the view is built.
 * onCreateView then inflates the layout, and initGrid attaches FaceAdapter, which reads the
 * fragment's emojis, columnMode and chatActivity directly. Position 0 gives a dense seven-column
 * grid, and any other position gives a four-column grid of larger cells.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvenix.activity.ChatActivity;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.ChatEmojiContent;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.List;

public class FacePageFragment extends TabBaseFragment {
	private LayoutInflater inflater = null;
	
	private GridView gridView;
	private OnEmojiClickListener listener;
	private ChatActivity chatActivity = null;
	/**
	 * Copied from the page position in bind; 0 selects the seven-column small-icon layout, and any
	 * other value selects the four-column large-icon layout.
	 */
	private int columnMode = 0;
	
	private List<ChatEmojiContent> emojis = new ArrayList<ChatEmojiContent>();
	
	private void initGrid(View rootView) {
		gridView = (GridView) rootView.findViewById(R.id.face_gridView);
		if (columnMode == 0) {
			gridView.setNumColumns(7);
		} else {
			gridView.setNumColumns(4);
		}
		FaceAdapter chatFaceAdapter = new FaceAdapter();
		gridView.setAdapter(chatFaceAdapter);
	}
	
	/**
	 * Must run before onCreateView, since initGrid and the adapter read columnMode, emojis and
	 * chatActivity; data is cast unchecked to a list of ChatEmojiContent.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void bind(GroupsBaseActivity from, Object data, int position, TabPagerAdapter adapter) {

		super.attachHost(from, position, adapter);
		this.columnMode = position;
		this.emojis = (List<ChatEmojiContent>) data;
		this.chatActivity = (ChatActivity) from;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View rootView = inflater.inflate(R.layout.fragment_face_page, container, false);
		
		initGrid(rootView);
		
		return rootView;
	}
	
	
	public interface OnEmojiClickListener {
		void onEmojiClick(ChatEmojiContent emoji);
	}
	
	private class FaceAdapter extends BaseAdapter {
		private class ViewHolder {
			ImageView image;
		}

		@Override
		public int getCount() {
			return emojis.size();
		}

		@Override
		public Object getItem(int arg0) {
			return emojis.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The item id is simply the position.
			return arg0;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			ViewHolder holder;
			// A new cell gets its ViewHolder and image size once, and recycled cells reuse them;
			// this works because every cell in one grid shares the same columnMode.
			if (view == null) {
				view = View.inflate(chatActivity, R.layout.face_gridview_item,
						null);
				holder = new ViewHolder();
				holder.image =  (ImageView) view.findViewById(R.id.face_img);
				view.setTag(holder);
				if (columnMode == 0) {
					// Seven-column page cells are 40x40 dp; otherwise cells are 60x65 dp with 5 px
					// of bottom padding.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							GroupsHelper.dpToPx(40), GroupsHelper.dpToPx(40));
					params.setMargins(2, 2, 2, 2);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					holder.image.setLayoutParams(params);
				} else {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							GroupsHelper.dpToPx(60), GroupsHelper.dpToPx(65));
					params.setMargins(2, 2, 2, 2);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					holder.image.setLayoutParams(params);
					holder.image.setPadding(0, 0, 0, 5);
				}
				
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			final ChatEmojiContent emoji = (ChatEmojiContent) getItem(index);
			if (emoji != null) {
				holder.image.setImageBitmap(chatActivity.imageCache.loadResourceBitmap(chatActivity, emoji.getId()));
				holder.image.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						// Before notifying, the emoji's drawable size is measured and written onto
						// it as strings, so a 48x48 image gives width "48" and height "48".
						int []wh = GroupsHelper.getResourceImageSize(getResources(), emoji.getId());
						emoji.setWidth(wh[0]+"");
						emoji.setHeight(wh[1]+"");
						listener.onEmojiClick(emoji);
						
					}
				});
			}
			return view;
		}
	}
	
	/**
	 * The listener is called on every tap, so it should be set before the grid is shown.
	 */
	public void setListener(OnEmojiClickListener clickListener) {
		listener = clickListener;
		
	}

	@Override
	public void refreshData(boolean force) {
		
	}
}
