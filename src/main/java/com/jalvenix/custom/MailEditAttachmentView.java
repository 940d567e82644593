/*
 * Flow layout that wraps attachment chips into rows inside an inflated container. Each chip is a
 * child view tagged with its Attachment, and the duplicate check, listing, lookup and removal all
 * read that tag. layoutItem, removeAttachment and clearAttachments share a cursor (currentX,
 * currentY) that marks where the next chip goes. Placement needs the container width, which a
 * one-time global layout listener records.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melletix.k9.message.Attachment;
import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.R;

import java.util.ArrayList;

public class MailEditAttachmentView extends RelativeLayout {

	public interface AttachmentActionListener {

		public void onTokenChanged(MailEditTokenView.Recipient token);
		public void onAttachmentsChanged();
		public void onAttachmentClicked(View view);
	}	
	
	private AttachmentActionListener listener = null;
	private RelativeLayout attachmentContainer = null;
	private LayoutInflater inflater = null;
	private Context context = null;
	/**
	 * Read whenever a chip is laid out or added. It widens the chip for the delete icon and shows
	 * that icon, so chips already added keep their icon state.
	 */
	private boolean editable = false;
	private int width = 0;
	private int currentX = 0;
	private int currentY = 0;
	private int height = 0;
	private static int gap = 0;
	private static int rowHeight = 0;
	private static final int LINE_BREAK_THRESHOLD = 80;
	
	public MailEditAttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MailEditAttachmentView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Width stays 0 until a layout with a nonzero width. The listener then removes itself, so
	 * later layouts neither overwrite width nor call onLayoutReady again.
	 */
	private void registerLayoutListener() {
		ViewTreeObserver vto = getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		        width  = getWidth();
		        height = getHeight();
		        
		        if(width!=0) {
			        getViewTreeObserver().removeGlobalOnLayoutListener(this);
			        onLayoutReady();
		        }
		    }
		});
	}	

	private void init(Context context) {
		if(isInEditMode()) return;
		
		gap = GroupsHelper.dpToPx(10);
		rowHeight = GroupsHelper.dpToPx(26);
		currentX = 0;
		currentY = gap;
		this.context = context;
		// The context must be an Activity for this cast. The cursor starts at x 0, one gap down.
		inflater = ((Activity)context).getLayoutInflater();
		
		View view = inflater.inflate(R.layout.mail_edit_attachment, null);
		attachmentContainer = (RelativeLayout) view.findViewById(R.id.attachment_root);
		addView(view);
		
		registerLayoutListener();
	}

	protected void onLayoutReady() {
		
	}

	/**
	 * Duplicates are judged by URI path, not by object identity.
	 */
	private boolean containsAttachment(Attachment attachment) {
		int count = attachmentContainer.getChildCount();
		for (int attachmentPos = 0; attachmentPos < count; attachmentPos++) {
			Attachment value = (Attachment) attachmentContainer.getChildAt(attachmentPos).getTag();
			if (value.uri.getPath().equals(attachment.uri.getPath())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Before the width is known, the chip is hidden and the cursor stays put. Otherwise the chip
	 * width is the name width at size 12 plus 41 dp when editable, or 26 dp when not. Example:
	 * width 700, gap 20 and currentX 600 leave 100. A 150-wide chip then wraps to left 0 on the
	 * next row, and currentX becomes 170.
	 */
	private void layoutItem(Attachment attachment,View item) {
		if(width==0) {
			item.setVisibility(View.INVISIBLE);
			return;
		}
		
		int lastSpace = width - currentX;
		int tw=0;
		if(editable) {
			tw = GroupsHelper.measureTextWidth(attachment.name,12) + GroupsHelper.dpToPx(41);				
		} else {
			tw = GroupsHelper.measureTextWidth(attachment.name,12) + GroupsHelper.dpToPx(26);				
		}		
		// The cap at row width minus one gap lets a long name still fit a row. The wrap also
		// happens when 80 px or less remain, even if the chip would fit.
		int w = Math.min(width - gap,tw);	
		// Not enough room left on this row: start a new row
		if(lastSpace<w || lastSpace<=LINE_BREAK_THRESHOLD) {
	    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) item.getLayoutParams();
	    	currentX = w + gap;
	    	currentY = currentY + rowHeight + gap;
	    	params.leftMargin = 0;	
	    	params.topMargin = currentY;
			item.setLayoutParams(params);				
		} else {
	    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) item.getLayoutParams();
	    	params.leftMargin = currentX;
	    	params.topMargin = currentY;
	    	currentX = currentX + w + gap;
			item.setLayoutParams(params);				
		}
		item.setVisibility(View.VISIBLE);
	}
	
	public void addAttachment(final Attachment attachment) {
		if (containsAttachment(attachment)) {
			return;
		}

		// Until the attachment is more than a URI, the chip shows the loading string instead of
		// its name.
		boolean loaded = (attachment.state != Attachment.LoadingState.URI_ONLY);
		final boolean allLoaded = (attachment.state == Attachment.LoadingState.COMPLETE);
		// Inflating against this with attachToRoot false gives the view RelativeLayout params that
		// layoutItem can cast, without attaching it yet.
		final View view = inflater.inflate(R.layout.message_compose_attachment, this, false);
		TextView nameView = (TextView)view.findViewById(R.id.attachment_name);
		if (loaded) {
			nameView.setText(attachment.name);
		} else {
			nameView.setText(R.string.loading_attachment);
		}		
		
		layoutItem(attachment,view);
		
		ImageView delete = (ImageView)view.findViewById(R.id.attachment_delete);
		delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		if(editable) {
			delete.setVisibility(View.VISIBLE);
		} else {
			delete.setVisibility(View.GONE);
		}
		
		delete.setTag(view);
		view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener!=null) {
					listener.onAttachmentClicked(view);
				}
			}
		});
		// The tag must be set before adding, because every lookup here reads it from the
		// container's children.
		view.setTag(attachment);
		attachmentContainer.addView(view);
	}

	public void clearAttachments() {
		attachmentContainer.removeAllViews();
		currentX = 0;
		currentY = gap;
		this.postInvalidate();
	}

	public ArrayList<Attachment> getAttachments() {
		ArrayList<Attachment> attachments = new ArrayList<Attachment>();
		int count = attachmentContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			Attachment attachment = (Attachment)attachmentContainer.getChildAt(i).getTag();
			attachments.add(attachment);
		}
		return attachments;
	}
	
	/**
	 * Matches on loaderId and returns null when no chip has it.
	 */
	public View findAttachmentView(int attachmentId) {
		int count = attachmentContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			View item = attachmentContainer.getChildAt(i);
			Attachment attachment = (Attachment)item.getTag();
			if(attachment!=null) {
				if(attachment.loaderId == attachmentId) {
					return item;
				}
			}
		}
		return null;
	}
	

	
	/**
	 * Matches by URI path and rewinds the cursor to the removed chip's margins. Each later chip is
	 * then reflowed from there with layoutItem. Refreshing count and stepping i back makes the
	 * loop visit the child that moves into the freed index.
	 */
	public void removeAttachment(View view) {
		Attachment attachment = (Attachment) view.getTag();
		int count = attachmentContainer.getChildCount();
		boolean found = false;
		for (int i = 0; i < count; i++) {
			View item = attachmentContainer.getChildAt(i);
			Attachment nowAttachment = (Attachment)item.getTag();
			if(nowAttachment.uri.getPath().equals(attachment.uri.getPath()) ) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) item.getLayoutParams();
				currentX = params.leftMargin;
				currentY = params.topMargin;
				attachmentContainer.removeView(item);
				count = attachmentContainer.getChildCount();
				i--;
				found = true;
			} else {
				if(found) {
					layoutItem(nowAttachment, item);
				}
			}
		}
		
		postInvalidate();
		
    	 
	}
	
	public void setEditable(boolean editEnable) {
		editable = editEnable;
	}
	
	public void setListener(AttachmentActionListener listener) {
		this.listener = listener;
	}


}
