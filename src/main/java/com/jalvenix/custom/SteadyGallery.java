/*
 * A Gallery that moves one item per fling by turning each fling into a D-pad key press. It reports
 * touch down and touch up or cancel to an optional Handler, as messages -2 and -3. Before Gallery
 * handles a release, it shifts the release x by 200 px in the drag direction. Exceptions from
 * Gallery's touch handling are caught and reported as not handled.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class SteadyGallery extends Gallery {
	Handler touchHandler = null;
	private float lastTouchX = 0; 
	public SteadyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);	
		this.setHapticFeedbackEnabled(false);
	}
	
    private boolean isFlingRight(MotionEvent e1, MotionEvent e2) {
            return (e2.getX() > e1.getX());
    }
    
    public void scrollToNext() {
    	int nextIndex = this.getSelectedItemPosition() + 1;
    	// If setSelection throws, the error is printed and the same index is tried once more; a
    	// second failure propagates.
    	try{
    		this.setSelection(nextIndex, true);
    	}catch(Exception e){
    		System.out.println(e);
    		this.setSelection(nextIndex, true);
    	}    	
    }
    
    @Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
       // a fling moves exactly one item, like a D-pad key press
       if (isFlingRight(e1, e2)) {
                        // A rightward fling, where the finger ends to the right of where it
                        // started, is sent as DPAD_LEFT and so moves to the previous item.
                        onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
                } else {
                        onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                }
       return true;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent){
	    switch (motionEvent.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	          lastTouchX = motionEvent.getX();
	          if(touchHandler != null){
	        	  touchHandler.sendEmptyMessage(-2);
	          }
	          break;
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_UP:
	          // A finger that goes down at x=100 and comes up at x=150 is passed to Gallery at
	          // x=350. Zero movement counts as leftward and gets -200.
	          if(motionEvent.getX() - lastTouchX > 0)
	            motionEvent.offsetLocation(200, 0);
	          else
	            motionEvent.offsetLocation(-200, 0);
	          
	          if(touchHandler != null){
	        	  touchHandler.sendEmptyMessage(-3);
	          }
	          break;
	      }
	      boolean result = false;
		  try{
	    	result = super.onTouchEvent(motionEvent);
	      }catch(Exception e){
	    	  e.printStackTrace();
	      }
	      return result;
	}
	public void setTouchHandler(Handler t){
		touchHandler = t;
	}
}
