/*
 * Captures a card photo and returns its file path under "INTENT_CARD_CAMERA_PATH_KEY", taken
 * either from the live camera or from the gallery. onCreate builds a screen-sized CameraPreview
 * inside surfaceViewLayout, wires the take and choose buttons, and sizes a 9:16 frame, then sets
 * RESULT_CANCELED so that leaving without a photo reports a cancel. The preview callback and the
 * gallery result each overwrite that with RESULT_OK and the path, then finish.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.custom.CameraPreview;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.List;

public class CardCameraActivity extends GroupsBaseActivity
{
    private Button takePhotoButton;
    private Button choosePhotoButton;
    private CameraPreview camera;
    private LinearLayout surfaceLayout;
    private LinearLayout photoBackground;
    
    @Override
    public void onCurrentUserChanged(boolean logout)
    {
        
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @SuppressWarnings("deprecation")
    private void initCamera()
    {
        // The preview is sized to the screen. onPhotoSaved stops the preview, returns the path and
        // finishes; onCameraReady triggers an autofocus and switches the flash off.
        camera = new CameraPreview(this, GroupsHelper.getScreenWidth(this, 0),GroupsHelper.getScreenHeight(this, 0),new CameraPreview.CameraListener()
        {
            
            @Override
            public void onPhotoSaved(String path,Bitmap bitmap)
            {
                camera.getCurrentCamera().stopPreview();
                Intent intent = new Intent();
                intent.putExtra("INTENT_CARD_CAMERA_PATH_KEY",path);
                setResult(RESULT_OK,intent);
                finish();
            }
            
            @Override
            public void onCameraReady()
            {
                camera.getCurrentCamera().autoFocus(null);
                Parameters params = camera.getCurrentCamera().getParameters();
                List<String> flashList = params.getSupportedFlashModes();
                // getSupportedFlashModes returns null when the camera has no flash setting, so
                // setFlashOff is only called when flash control exists.
                if (flashList != null)
                {
                    camera.setFlashOff();
                }
            }
            
        });
        
        camera.setOnTouchListener(new View.OnTouchListener()
        {
            
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Each touch-down starts a new autofocus; returning false lets the event carry on
                // to other handlers.
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    camera.getCurrentCamera().autoFocus(null);
                }
                return false;
            }
        });

        surfaceLayout = (LinearLayout) this.findViewById(R.id.surfaceViewLayout);
        // Clearing the container first ensures the layout holds only this preview.
        surfaceLayout.removeAllViews();
        surfaceLayout
                .addView(camera, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        takePhotoButton = (Button) this.findViewById(R.id.take_photo);
        takePhotoButton.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                camera.takePicture();
            }
        });
        
        choosePhotoButton = (Button) this.findViewById(R.id.choose_photo);
        choosePhotoButton.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                openGallery();
            }
        });
        
        photoBackground = (LinearLayout) this.findViewById(R.id.photo_bg);
        
        int height = GroupsHelper.getScreenHeight(this, 40);
        int width = GroupsHelper.getScreenWidth(this, 80);
        
        // Fit a 9:16 frame inside the available area
        int wh = height*9/16;
        // The division happens before the multiplication, so the width is truncated to a multiple
        // of 9 first, and the result can fall a few pixels short of exact 9:16.
        int hw = width/9*16;
        if (wh < width)
        {
            width = wh;
        }
        else
        {
            height = hw;
        }
        
        // The cast requires photoBackground's parent to be a RelativeLayout; any other parent type
        // throws ClassCastException.
        RelativeLayout.LayoutParams  lp = (android.widget.RelativeLayout.LayoutParams) photoBackground.getLayoutParams();
        lp.width = width;
        lp.height = height;
        photoBackground.setLayoutParams(lp);
    }
    
    public void openGallery()
    {
        ActivityLauncher.openPhotoSelectorDefault(this, true);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_camera);
        
        initCamera();
        // Set after initCamera so that the default result is a cancel until a photo path is
        // returned.
        setResult(RESULT_CANCELED);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        
        // Only request code 11 with RESULT_OK is handled; the photo list is read from the
        // "key_photos" extra and only its first path is used.
        if (requestCode == 11)
        {
            if (resultCode == RESULT_OK)
            {
                Bundle data = returnedIntent.getExtras();
                @SuppressWarnings("unchecked")
                List<String> paths = (List<String>) data.getSerializable("key_photos");
                
                String path = paths.get(0);
                // A null or empty path shows a toast and leaves the activity open, so the user can
                // try again.
                if (path == null || path.equals(""))
                {
                    Log.v("TAG", "" + (path == null));
                    GroupsHelper.showToast("选择的图片不存在",10);
                }
                else
                {
                    Intent i = new Intent();
                    i.putExtra("INTENT_CARD_CAMERA_PATH_KEY", path);
                    setResult(RESULT_OK,i);
                    finish();
                }
                
            }
        }
    }

}
