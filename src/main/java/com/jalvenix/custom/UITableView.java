/*
 * Draws a sticky section title over the top of the list, using bitmap snapshots of section rows.
 * Each scroll scans the visible rows for the first one whose adapter item has the configured
 * section class. That row is snapshotted once into a cache keyed by its list position and recorded
 * as the current section. Drawing chooses a cached bitmap by where the first visible row sits
 * relative to that section, paints it at the top, and pushes it up as the next section row
 * arrives. A press on the painted area reports the section, and scroll callbacks are forwarded to
 * any listener passed to setOnScrollListener.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class UITableView extends BaseListView implements AbsListView.OnScrollListener{

	private static final int OPAQUE_ALPHA = 255;

	/**
	 * Vertical shift of the painted title, recomputed on each draw and reused by touch handling to
	 * hit-test the same area.
	 */
	int headerY;

	/**
	 * Extra downward offset in pixels for the painted title, set through setTopOffset.
	 */
	int topOffset = 0;

	private int currentSection;						/** 当前下标 */

	private View sectionView;

	/**
	 * Snapshots keyed by list position written as a decimal string, e.g. "12" for the section row
	 * at position 12.
	 */
	private TreeMap<String, Bitmap> bitmapCache;	/** 缓存标题的bitmap */
	private Paint paint;

	private OnScrollListener userScrollListener;	/** 用户设置的滚动监听 */

	private Class<?> sectionClass = null;			/** 标题类的类型 */

	private OnSectionClickListener sectionClickListener = null;	/** 标题点击监听 */

	/**
	 * Keys in the order they were added; neighbours in this list are treated as previous and next
	 * sections, and the last entry is the one dropped when scrolling back above it.
	 */
	private List<String> cachedKeys;				/** 存储缓存的key的集合 */

	public UITableView(Context context) {
		super(context);
		init(context);
	}

	private void init(final Context context) {
		currentSection = 0;

		bitmapCache = new TreeMap<String, Bitmap>();
		cachedKeys = new ArrayList<String>();

		paint = new Paint();

		super.setVerticalFadingEdgeEnabled(false);
		// Registers through super because setOnScrollListener is overridden to store outside
		// listeners for forwarding.
		super.setOnScrollListener(this);

	}

	private String getCurTitleKey() {
		String curKey = "";
		int firstViewPos = getPositionForView(getChildAt(0));	//第一个item的位置
		String currentKey = currentSection+"";
		// The section row is below the top, so the title is the cached key just before it: keys
		// ["3","10"], current 10 and first row 7 give "3". If it is the first key, the result
		// stays empty and nothing is drawn.
		if (firstViewPos < currentSection) {
			if (cachedKeys.contains(currentKey) && cachedKeys.indexOf(currentKey) > 0) {
				curKey = cachedKeys.get(cachedKeys.indexOf(currentKey) - 1);
			}
		} else if (firstViewPos == currentSection) {
			if(cachedKeys.indexOf(currentKey) >= 0) {
				curKey = cachedKeys.get(cachedKeys.indexOf(currentKey));
			}
		} else if (firstViewPos > currentSection) {
			// Past the section row, its title stays only if it is the last cached key; otherwise
			// the empty key finds no bitmap.
			if(!cachedKeys.isEmpty() && cachedKeys.indexOf(currentKey) == (cachedKeys.size() - 1)) {
				curKey = cachedKeys.get(cachedKeys.size()-1);
			}

		}
		return curKey;
	}
	
	private boolean isPastHeaders() {
		int pastHeaderNum = 0;
		ListAdapter adapter = this.getAdapter();
		if(adapter instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter hadapter = (HeaderViewListAdapter) adapter;
			if(hadapter != null) {
				pastHeaderNum = hadapter.getHeadersCount();
				// 如果当前位置在headerView的区域内,则不绘制
				if(getFirstVisiblePosition() < pastHeaderNum) {
					// While the list's header views are at the top, no title is drawn or clicked.
					return false;
				}
			}
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first so the title bitmap paints over them.
		super.dispatchDraw(canvas);
		if(sectionView == null) {
			return;
		}
		if(!isPastHeaders()) {
			return;
		}
		if( (getChildCount() == 0) || (cachedKeys.size() == 0) ) {
			return;
		}
		canvas.save();
		int firstViewPos = getPositionForView(getChildAt(0));
		String curTitleKey = getCurTitleKey();
		String currentKey = currentSection+"";
		headerY = 0;
		paint.setAlpha(OPAQUE_ALPHA);
		if (firstViewPos < currentSection) {
			// Push-up effect: a 40 px section row whose top is at 30 gives headerY -10, so the
			// previous title slides up as the next section row nears the top. This is skipped when
			// topOffset is non-zero.
			if( topOffset == 0 && sectionView.getTop() <= sectionView.getHeight() ) {
				headerY -= (sectionView.getHeight() - sectionView.getTop());
			}
		} else if (firstViewPos == currentSection) {
			if(cachedKeys.indexOf(currentKey) >= 0) {
				headerY = 0;
			}
		} else if (firstViewPos > currentSection) {
			if(!cachedKeys.isEmpty() && cachedKeys.indexOf(currentKey) == (cachedKeys.size() - 1)) {
				headerY = 0;
			}
		}
		// An empty or uncached key draws nothing.
		if(bitmapCache.get(curTitleKey) != null) {
			int width = bitmapCache.get(curTitleKey).getWidth();
			int height = bitmapCache.get(curTitleKey).getHeight();
			Rect rc = new Rect(0, headerY+topOffset, width, headerY+topOffset + height );
			canvas.drawBitmap(bitmapCache.get(curTitleKey), null, rc, paint);
		}
		canvas.restore();

	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only a press inside the painted title is consumed; the bounds use headerY from the last
		// draw.
		if(ev.getAction() == MotionEvent.ACTION_DOWN && sectionClickListener != null && isPastHeaders()) {

			float x = ev.getX();
			float y = ev.getY();
			int _x = (int)x;
			int _y = (int)y;
			if(cachedKeys.size() >= 1) {
				String targetKey = getCurTitleKey();
				final Bitmap bitmap = bitmapCache.get(targetKey);
				if(bitmap != null) {
					float gw = bitmap.getWidth();
					float gh = bitmap.getHeight();
					if ( _x >= 0 && _x <= gw && _y >= headerY + topOffset && _y <= (headerY + topOffset + gh) ) {
						// Keys are list positions, so this reports the position of the section
						// row.
						int targetSection = Integer.parseInt(targetKey);
						sectionClickListener.onSectionClick(targetSection, _x, _y);
						return true;
					}
				}
			}
		}
		// Exceptions thrown while dispatching are logged, and the event is reported as unhandled.
		try {
			return super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 根据参数position移除缓存，必须保证缓存中有两个以上的单元
	 * @param position
	 */
	public void removeCache(int position) {
		// With one key or none nothing is removed, so at least one title stays available.
		if(cachedKeys.size() > 1) {
			String key = Integer.toString(position);
			bitmapCache.remove(key);
			cachedKeys.remove(key);
		}

	}

	/**
	 * 清空所有缓存的bitmap
	 */
	public void clearCache() {
		if(cachedKeys.size() > 0) {
			bitmapCache.clear();
			cachedKeys.clear();
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Stays MAX_VALUE when no section row is visible, which blocks the cache trimming below.
		int position = Integer.MAX_VALUE;
		//当前缓存的最大的bitmap的位置
		String tmpPos;
		int tmpInt;
		for(int i=0; i < visibleItemCount; i++) {
			ListAdapter adapter = getAdapter();
			position = firstVisibleItem + i;
			Object item = adapter.getItem(position);
			if(item != null) {
				// Requires an exact class match; subclasses of sectionClass do not count, and a
				// null sectionClass matches nothing.
				if(item.getClass() == sectionClass) {
					//如果当前item的索引位置不在bitmapCache中，则给bitmapCache添加当前item的bitmap
					if(bitmapCache.get(position+"") == null) {
						//当前的item为第i个,就获取第i个item的bitmap
						//先将该item的DrawCache设为可用状态,也就是不销毁
						getChildAt(i).setDrawingCacheEnabled(true);
						// With no drawing cache nothing is stored; a later scroll tries again
						// because the key is still missing.
						if(getChildAt(i).getDrawingCache() != null){
							Bitmap bitmap = null;
							try {
								Log.i("createBitmap 1", ""+System.currentTimeMillis());

								bitmap = Bitmap.createBitmap(getChildAt(i).getDrawingCache());
								//获得该item的Bitmap
								Log.i("createBitmap 2", ""+System.currentTimeMillis());

							} catch (Exception e){
								e.printStackTrace();
							}
							if(bitmap != null && !bitmap.isRecycled()){
								bitmapCache.put(position+"", bitmap);
								if(!cachedKeys.contains(position+"")) {
									cachedKeys.add(position+"");
								}
							}
						}
						//将该item的DrawCache设为不可用状态
						getChildAt(i).setDrawingCacheEnabled(false);
					}
					// Only the first section row among the visible rows becomes current.
					currentSection = position;
					sectionView = getChildAt(i);
					break;
				}
			}
			//未匹配到标题item
			position = Integer.MAX_VALUE;
		}
		if(cachedKeys.size() > 1) {
			tmpPos = cachedKeys.get(cachedKeys.size()-1);
			tmpInt = Integer.parseInt(tmpPos);
			// Scrolling back up: when the top section row lies above the last cached one, that
			// last snapshot is dropped. For example, keys ["3","10"] with section 3 at the top
			// removes "10".
			if(position < tmpInt) {
				bitmapCache.remove(tmpPos);
				cachedKeys.remove(tmpPos);
			}
		}

		if(userScrollListener != null) {
			userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(userScrollListener != null) {
			userScrollListener.onScrollStateChanged(view, scrollState);
			return;
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		this.userScrollListener = l;
	}


	public void setOnSectionClickListener(OnSectionClickListener listener) {
		this.sectionClickListener = listener;
	}

	public void setSectionClass(Class<?> sectionClass) {
		// Rows whose adapter item has exactly this class are treated as section titles; until it
		// is set, no titles are cached or drawn.
		this.sectionClass = sectionClass;
	}

	public void setTopOffset(int topOffset) {
		this.topOffset = topOffset;
	}

	public UITableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UITableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public interface OnSectionClickListener {

		public void onSectionClick(int section, int x, int y);
	}

}
