/*
 * Wraps the android.hardware.Camera API for finding and opening cameras. The camera count is read
 * once in the constructor, and every lookup and open method checks against that stored count
 * rather than asking the system again. Cameras are found by their facing, such as front or back.
 * Each open method returns null instead of calling Camera.open when no camera matches.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.hardware.Camera;

public class CameraHelper {
	private int cameraCount = 0;
	private Activity activity = null;

    public CameraHelper(Activity activity)
    {
    	this.activity = activity;
        // get the number of cameras
        cameraCount = Camera.getNumberOfCameras();
    }

    /**
     * Scans ids from 0 up to cameraCount, filling one reused CameraInfo, and returns the first id
     * whose facing equals type. It returns -1 when no camera matches or the count is 0.
     */
    public int findCameraId(int type)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < cameraCount; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == type) return id;
        }
        return -1;
    }

    /**
     * Copies only facing and orientation into the caller's info. Any other fields of info keep
     * their old values.
     */
    public void copyCameraInfo(int id, Camera.CameraInfo info)
    {
    	 Camera.CameraInfo new_info = new Camera.CameraInfo();
    	 Camera.getCameraInfo(id, new_info);
    	 info.facing = new_info.facing;
    	 info.orientation = new_info.orientation;
    }

    public int getCameraCount() {
		return cameraCount;
	}



	public boolean hasCamera(int type) {
		return (findCameraId(type) >= 0);
	}

	/**
	 * Returns null when index is not below the stored count or no cameras exist.
	 */
	public Camera openCamera(int index) {
        if(index >= cameraCount || cameraCount <= 0){
            return null;
        }

        Camera camera = Camera.open(index);
        return camera;
    }

    public Camera openDefaultCamera()
    {
        if(cameraCount > 0)
        {
            return Camera.open(0);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns null when findCameraId finds no camera with this facing.
     */
    public Camera openCameraFacing(int type)
    {
        int id = findCameraId(type);
        if (id < 0) return null;
        return Camera.open(id);
    }
}
