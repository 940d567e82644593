package com.jalvenix.activity.voiceConference;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yuntongxun.ecsdk.voip.video.ECCaptureView;

/**
 * <h2>多人视频座位</h2>
 * Seat 1 is the main (speaker) view on top, seat 2 the current user's camera, and seats 3 to 6 the
 * small views beside it. Each seat shows the account bound to it, and a tap on a seat is reported
 * with its number.
 */
public class CCPMulitVideoUI extends LinearLayout {

	public interface OnVideoUIItemClickListener {
		void onVideoUIItemClick(int seat);
	}

	private static final int SEAT_COUNT = 6;

	private final SurfaceView[] surfaces = new SurfaceView[SEAT_COUNT + 1];
	private final TextView[] labels = new TextView[SEAT_COUNT + 1];
	private ECCaptureView captureView;
	private OnVideoUIItemClickListener listener;

	public CCPMulitVideoUI(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		addView(createSeat(1), new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(HORIZONTAL);
		for (int seat = 2; seat <= SEAT_COUNT; seat++) {
			row.addView(createSeat(seat), new LayoutParams(0, CallMediaUtils.dpToPx(context, 90), 1f));
		}
		addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private View createSeat(final int seat) {
		FrameLayout frame = new FrameLayout(getContext());
		frame.setBackgroundColor(Color.BLACK);
		if (seat == 2) {
			captureView = new ECCaptureView(getContext());
			surfaces[seat] = captureView;
		} else {
			surfaces[seat] = new SurfaceView(getContext());
		}
		// small views draw above the main one
		surfaces[seat].setZOrderMediaOverlay(seat != 1);
		frame.addView(surfaces[seat], new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		labels[seat] = new TextView(getContext());
		labels[seat].setTextColor(Color.WHITE);
		frame.addView(labels[seat], new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM));
		frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onVideoUIItemClick(seat);
				}
			}
		});
		return frame;
	}

	public void setOnVideoUIItemClickListener(OnVideoUIItemClickListener listener) {
		this.listener = listener;
	}

	public SurfaceView getMainSurfaceView() {
		return surfaces[1];
	}

	public ECCaptureView getCaptureView() {
		return captureView;
	}

	/**
	 * The video view of a seat. A seat being emptied (its member moved away) loses its label too.
	 */
	public SurfaceView getSurfaceView(Integer seat, boolean emptied) {
		if (seat == null || seat < 1 || seat > SEAT_COUNT) {
			return null;
		}
		if (emptied) {
			labels[seat].setText("");
		}
		return surfaces[seat];
	}

	/**
	 * Shows the member's account in the seat; null empties the seat.
	 */
	public void bindMember(int seat, MultiVideoMember member) {
		if (seat < 1 || seat > SEAT_COUNT) {
			return;
		}
		labels[seat].setText(member == null ? "" : member.getNumber());
	}

	public void switchCamera() {
		captureView.switchCamera();
	}

	/**
	 * Camera 1 is the front camera and 0 the back one; capability is the capture size's index.
	 */
	public void selectCamera(int capability, boolean front) {
		captureView.selectCamera(front ? 1 : 0, capability);
	}

	public void release() {
		listener = null;
		for (int seat = 1; seat <= SEAT_COUNT; seat++) {
			labels[seat].setText("");
		}
	}
}
