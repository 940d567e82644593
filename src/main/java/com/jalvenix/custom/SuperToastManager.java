package com.jalvenix.custom;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.IKanApplication;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * All queue and view changes go through this handler's messages, on the looper it was bound to
 * when created. The queue head is the toast on screen or about to be; the rest wait behind it.
 */
public class SuperToastManager extends Handler {

    @SuppressWarnings("unused")
    private static final String TAG = "ManagerSuperToast";

    private final Queue<SuperToast> queue;
    private static SuperToastManager instance;

    private SuperToastManager() {
        super();
        queue = new LinkedBlockingQueue<SuperToast>();
    }

    private static final class MessageWhat {

        /**
         * Message for showing {@link SuperToast} on screen.
         */
        private static final int MSG_SHOW = 0x415354;

        /**
         * Message informing the manager that a {@link SuperToast} has been
         * removed from the screen and the next one can be shown.
         */
        private static final int MSG_NEXT = 0x445354;

        /**
         * Message for removing a {@link SuperToast} from the screen.
         */
        private static final int MSG_DISMISS = 0x525354;
    }

    /**
     * Gets the singleton instance.
     *
     * @return the SuperToastManager instance.
     */
    public static synchronized SuperToastManager getInstance() {
        // The handler binds to the looper of whichever thread first calls this, so the first call
        // should come from the UI thread.
        if (null != instance) {
            return instance;
        }
        instance = new SuperToastManager();
        return instance;
    }

    /**
     * Shows the incoming {@link SuperToast} on screen.
     *
     * @param superToast The SuperToast to place on screen.
     */
    private void showToast(final SuperToast superToast) {

        // A toast already reported as showing is not added to the window a second time.
        if (superToast.isShowing()) {
            return;
        }

        WindowManager wm = superToast.getWindowManager();
        View v = superToast.getView();
        WindowManager.LayoutParams params = superToast.getLayoutParams();

        // Without a window manager nothing is added, but the dismiss below is still scheduled so
        // the queue keeps moving. A duration of 2000 ms is dismissed after 2500 ms.
        if (null != wm) {
            wm.addView(v, params);
        }

                /*
                 * Then we send a message to remove the SuperToast from the
                 * screen at the end of its specified duration.
				 */
        sendMessageWithDelay(superToast, MessageWhat.MSG_DISMISS,
                superToast.getDuration() + 500);

    }

    /**
     * Gets display time for the specified {@link SuperToast}
     *
     * @param superToast The {@link SuperToast} that you wish to get the display
     *                   time for.
     * @return The duration in milliseconds that the {@link SuperToast} should
     * be displayed on the screen.
     */
    @SuppressWarnings("unused")
    private long getDisplayDuration(final SuperToast superToast) {

		/*
		 * The SuperToast's duration plus 1000 milliseconds.
		 */
        return superToast.getDuration() + 1000L;
    }

    /**
     * Sends a message with a delay.
     *
     * @param superToast The SuperToast to send as a message.
     * @param what       The type of message to send.
     * @param delay      Time in milliseconds to delay.
     */
    private void sendMessageWithDelay(final SuperToast superToast,
                                      final int what, final long delay) {
        Message msg = obtainMessage(what);
        msg.obj = superToast;
        sendMessageDelayed(msg, delay);
    }

    /**
     * Gets the SuperToast at the head of the queue and sends a message
     * depending on whether it is being displayed or not.
     */
    private void showNext() {

        // An empty queue has nothing to show.
        if (queue.isEmpty()) {
            return;
        }

        // Peek, not poll: the toast stays at the head while on screen and is polled only in
        // removeToast.
        final SuperToast st = queue.peek();

        if (!st.isShowing()) {

            Message msg = obtainMessage(MessageWhat.MSG_SHOW);
            msg.obj = st;
            sendMessage(msg);

        } else {

            // A visible head is dismissed at once, so a newly enqueued toast cuts the current one
            // short. Its MSG_DISMISS leads to MSG_NEXT, which then shows the new head.
            removeMessages(MessageWhat.MSG_DISMISS);
            sendMessageWithDelay(st, MessageWhat.MSG_DISMISS, 0);

        }

    }

    /**
     * Queues up the {@link SuperToast}'s to be displayed.
     *
     * @param superToast The SuperToast to enqueue.
     */
    protected void enqueue(final SuperToast superToast) {
        // While the app is in the background, incoming toasts are dropped and never queued.
        if(GroupsHelper.isAppInBackground(IKanApplication.appContext))
        {
            return;
        }

        queue.add(superToast);
        // During the gap after a dismiss the pending MSG_NEXT shows it; showing it now would let
        // that MSG_NEXT dismiss it at once.
        if (!hasMessages(MessageWhat.MSG_NEXT))
            showNext();
    }

    /**
     * Clears the {@link SuperToast}'s queue and its messages queued in the
     * handler, and resets the display to clear any SuperToasts visible. Use
     * this if you need to dismiss everything immediately.
     */
    protected void clearAll() {

        // Pending messages go first so none fires against views or a queue that is being cleared.
        this.removeMessages(MessageWhat.MSG_SHOW);
        this.removeMessages(MessageWhat.MSG_NEXT);
        this.removeMessages(MessageWhat.MSG_DISMISS);

        for (SuperToast superToast : queue) {

            if (superToast.isShowing()) {
                WindowManager wm = superToast.getWindowManager();
                wm.removeView(superToast.getView());
            }

        }

        queue.clear();

    }

    /**
     * Pauses a {@link SuperToast} that is being displayed by hiding its view
     * and cancelling its pending dismiss message.
     *
     * @param superToast The SuperToast to pause.
     */
    protected void pauseToast(final SuperToast superToast) {

        // Pausing only hides the view; the toast stays at the queue head. This cancels every
        // pending dismiss, not just this toast's.
        if (null != superToast.getWindowManager()) {

            if (superToast.isShowing()) {
                superToast.getView().setVisibility(View.INVISIBLE);
            }

            removeMessages(MessageWhat.MSG_DISMISS);

        }

    }

    /**
     * Removes a {@link SuperToast} from the screen and schedules the next one.
     *
     * @param superToast         The SuperToast to dismiss.
     * @param triggerDismissView Trigger the dismissView callback, passing in boolean
     */
    protected void removeToast(final SuperToast superToast,
                               final boolean triggerDismissView) {

        WindowManager wm = superToast.getWindowManager();
        View v = superToast.getView();

        if ((null != wm)) {

            // This polls whatever is at the head, whichever toast was passed, so callers should
            // pass the current head.
            queue.poll();

            if (superToast.isShowing()) {

                wm.removeView(v);

                /*
                 * Remove this message so the SuperToast is not
				 * queued to be removed a second time.
				 */
                removeMessages(MessageWhat.MSG_DISMISS);
            }

            // The next toast follows 500 ms later, even when this one was not on screen.
            sendMessageWithDelay(superToast, MessageWhat.MSG_NEXT, 500);

            // The listener runs only on request; the scheduled MSG_DISMISS path asks for it.
            if ((null != superToast.getDismissListener())
                    && triggerDismissView) {
                superToast.getDismissListener().onDismiss(superToast.getView());
            }

        } else {

            // Nothing was added to a window, but the head still goes so the queue keeps moving.
            queue.poll();
            sendMessageWithDelay(superToast, MessageWhat.MSG_NEXT, 500);

        }

    }

    /**
     * Shows a {@link SuperToast} that has been paused and schedules its
     * removal after half of its duration.
     *
     * @param superToast The SuperToast to resume.
     */
    protected void resumeToast(final SuperToast superToast) {

        if (null != superToast.getWindowManager()) {

            // A resumed toast gets half its duration, e.g. 3000 ms leaves 1500 ms.
            superToast.getView().setVisibility(View.VISIBLE);

            sendMessageWithDelay(superToast, MessageWhat.MSG_DISMISS,
                    superToast.getDuration() / 2);

        }
    }

    @Override
    public void handleMessage(final Message msg) {

        // While the app is in the background, every message but a dismiss is ignored, so a toast on
        // screen still goes. Pending messages are purged only once the queue is empty.
        if(GroupsHelper.isAppInBackground(IKanApplication.appContext) && msg.what != MessageWhat.MSG_DISMISS)
        {
            if(queue.isEmpty())
            {
                clearAll();
            }

            return;
        }

        // Every message type carries a toast; MSG_NEXT's is not used, since showNext reads the
        // queue head.
        final SuperToast st = (SuperToast) msg.obj;

        switch (msg.what) {

            case MessageWhat.MSG_DISMISS:
                removeToast(st, true);
                break;

            case MessageWhat.MSG_NEXT:
                showNext();
                break;

            case MessageWhat.MSG_SHOW:
                showToast(st);
                break;

            default:
                super.handleMessage(msg);

        }

    }

}
