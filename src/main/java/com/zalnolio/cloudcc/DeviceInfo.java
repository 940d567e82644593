/*
 * Builds one fixed 338-byte binary record describing the device: a 6-byte header, then hardware,
 * screen, CPU, memory, storage, camera, telephony and build fields at fixed offsets. The record is
 * collected into a single shared instance, and getData returns the last record built. getData
 * returns null until collect has run with a non-null Context. Each later collect replaces the
 * array rather than changing the old one, so an array already handed out does not change. Text
 * fields are padded to fixed widths by getPaddedBytes, so their offsets do not depend on content.
 */
package com.zalnolio.cloudcc;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.graphics.Point;

import com.zalnolio.cloudcc.utils.CameraUtils;
import com.zalnolio.cloudcc.utils.CpuInfoUtils;
import com.zalnolio.cloudcc.utils.DeviceIdUtils;
import com.zalnolio.cloudcc.utils.DisplayDeviceUtils;
import com.zalnolio.cloudcc.utils.MemoryUtils;
import com.zalnolio.cloudcc.utils.PhoneInfoUtils;
import com.zalnolio.cloudcc.utils.StorageUtils;

/**
 * Suppresses lint's API-level warnings for the platform calls below.
 */
@SuppressLint("NewApi")
public class DeviceInfo {

    /**
     * Created lazily under the class lock, so every caller shares one instance and its data.
     */
    private static DeviceInfo instance;

    /**
     * Package-private; it holds the most recent record from collect.
     */
    byte[] data;
    private Logger2 logger = Logger2.getInstance();

    private DeviceInfo() {

    }

    public static DeviceInfo getInstance() {
        synchronized (DeviceInfo.class) {
            if (instance == null)
                instance = new DeviceInfo();
        }

        return instance;
    }

    public void collect(Context appContext) {
        if (appContext == null) {
            logger.error("Context is null");
            return;
        }

        DeviceIdUtils utils = new DeviceIdUtils();

        int position = 0;

        // Field widths add up to 338: 2+4+32+32+16, then 4+4+8+16+48+2+4+4, then 8×4 memory and
        // disk, 8×4 card sizes, 4×4 camera sizes, 1+1, 16+16 and 48, so position ends at 338.
        data = new byte[338];
        System.arraycopy(utils.shortToBytes((short) 160), 0, data, position, 2);
        position += 2;
        // 332 is the body length, the 338 total minus the 6 header bytes.
        System.arraycopy(utils.intToBytes(332), 0, data, position, 4);
        position += 4;
        System.arraycopy(utils.getPaddedBytes(DisplayDeviceUtils.getManufacturer(), 32), 0, data, position, 32);
        position += 32;
        System.arraycopy(utils.getPaddedBytes(DisplayDeviceUtils.getModel(), 32), 0, data, position, 32);
        position += 32;
        System.arraycopy(utils.getPaddedBytes(DisplayDeviceUtils.getAndroidVersion(), 16), 0, data, position, 16);
        position += 16;

        Point point = DisplayDeviceUtils.getScreenSize(appContext);

        System.arraycopy(utils.intToBytes(point.x), 0, data, position, 4);
        position += 4;
        System.arraycopy(utils.intToBytes(point.y), 0, data, position, 4);
        position += 4;

        double inches = DisplayDeviceUtils.getScreenDiagonalInches(appContext);
        System.arraycopy(utils.doubleToBytes(inches), 0, data, position, 8);
        position += 8;

        String deviceId = PhoneInfoUtils.getDeviceId(appContext);
        System.arraycopy(utils.getPaddedBytes(deviceId, 16), 0, data, position, 16);
        position += 16;

        String cpuHardware = CpuInfoUtils.readCpuHardware();
        System.arraycopy(utils.getPaddedBytes(cpuHardware, 48), 0, data, position, 48);
        position += 48;

        int cpuCoreCount = CpuInfoUtils.getCpuCoreCount();
        // The core count is narrowed to a 2-byte short.
        System.arraycopy(utils.shortToBytes((short) cpuCoreCount), 0, data, position, 2);
        position += 2;

        int cpuMinFreq = CpuInfoUtils.readMinCpuFreq();
        System.arraycopy(utils.intToBytes(cpuMinFreq), 0, data, position, 4);
        position += 4;

        int cpuMaxFreq = CpuInfoUtils.readMaxCpuFreq();
        System.arraycopy(utils.intToBytes(cpuMaxFreq), 0, data, position, 4);
        position += 4;

        long memTotalSize = MemoryUtils.getTotalMemory(appContext);
        System.arraycopy(utils.longToBytes(memTotalSize), 0, data, position, 8);
        position += 8;

        long memAvailSize = MemoryUtils.getAvailableMemory(appContext);
        System.arraycopy(utils.longToBytes(memAvailSize), 0, data, position, 8);
        position += 8;

        long diskTotalSize = StorageUtils.getInternalTotalSize(appContext);
        System.arraycopy(utils.longToBytes(diskTotalSize), 0, data, position, 8);
        position += 8;

        long diskAvailSize = StorageUtils.getDataDirectorySize(appContext);
        System.arraycopy(utils.longToBytes(diskAvailSize), 0, data, position, 8);
        position += 8;

        long sdTotalSize = 0;
        long sdAvailSize = 0;
        long secondSdTotalSize = 0;
        long secondSdAvailSize = 0;
        // Values come in total/available pairs. When there is one pair (length 2 or 3), only the
        // first card is filled; longer arrays are read as two pairs. A null or empty result leaves
        // all four values at zero.
        long[] sdcardAndExDisk = StorageUtils.getStorageSizes(appContext);
        if (sdcardAndExDisk != null && sdcardAndExDisk.length > 0) {
            if (sdcardAndExDisk.length / 2 == 1) {
                sdTotalSize = sdcardAndExDisk[0];
                sdAvailSize = sdcardAndExDisk[1];
            } else {
                sdTotalSize = sdcardAndExDisk[0];
                sdAvailSize = sdcardAndExDisk[1];
                secondSdTotalSize = sdcardAndExDisk[2];
                secondSdAvailSize = sdcardAndExDisk[3];
            }
        }
        System.arraycopy(utils.longToBytes(sdTotalSize), 0, data, position, 8);
        position += 8;
        System.arraycopy(utils.longToBytes(sdAvailSize), 0, data, position, 8);
        position += 8;
        System.arraycopy(utils.longToBytes(secondSdTotalSize), 0, data, position, 8);
        position += 8;
        System.arraycopy(utils.longToBytes(secondSdAvailSize), 0, data, position, 8);
        position += 8;

        // Camera
        DevicePolicyManager dpm = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A null admin asks whether any device admin has disabled the camera; in that case both
        // camera sizes are written as zero.
        boolean disabled = dpm.getCameraDisabled(null);

        int cameraWidth = 0;
        int cameraHeight = 0;
        if (!disabled) {
            int[] temp = CameraUtils.getFrontCameraMaxSize();
            cameraWidth = temp[0];
            cameraHeight = temp[1];
        }

        System.arraycopy(utils.intToBytes(cameraWidth), 0, data, position, 4);
        position += 4;
        System.arraycopy(utils.intToBytes(cameraHeight), 0, data, position, 4);
        position += 4;

        // Reset so that, when the camera is disabled, the back-camera fields are also zero and do
        // not repeat the front values.
        cameraWidth = 0;
        cameraHeight = 0;
        if (!disabled) {
            int[] temp = CameraUtils.getBackCameraMaxSize();
            cameraWidth = temp[0];
            cameraHeight = temp[1];
        }

        System.arraycopy(utils.intToBytes(cameraWidth), 0, data, position, 4);
        position += 4;
        System.arraycopy(utils.intToBytes(cameraHeight), 0, data, position, 4);
        position += 4;
        logger.debug("back-camera " + cameraWidth + cameraHeight);

        byte[] temp = new byte[1];
        int phoneType = PhoneInfoUtils.getPhoneType(appContext);
        // Only the low 8 bits of the phone and network type fit in their one-byte slots.
        temp[0] = (byte) phoneType;
        System.arraycopy(temp, 0, data, position, 1);
        position += 1;

        int networkType = PhoneInfoUtils.getNetworkType(appContext);
        temp[0] = (byte) (networkType & 0xff);
        System.arraycopy(temp, 0, data, position, 1);
        position += 1;

        // If the lookup throws, 16 zero bytes are written instead, so later offsets stay aligned.
        try {
            temp = utils.getPaddedBytes(PhoneInfoUtils.getSimOperatorName(appContext), 16);
        } catch (Exception ex) {
            temp = new byte[16];
        } finally {
            System.arraycopy(temp, 0, data, position, 16);
            position += 16;
        }

        try {
            temp = utils.getPaddedBytes(PhoneInfoUtils.getLine1Number(appContext), 16);
        } catch (Exception ex) {
            temp = new byte[16];
        } finally {
            System.arraycopy(temp, 0, data, position, 16);
            position += 16;
        }

        System.arraycopy(utils.getPaddedBytes(DisplayDeviceUtils.getBuildIncremental(), 48), 0, data, position, 48);
        position += 48;

        // Logs the final offset, which is 338 when every field was written.
        logger.verbose("read dev info done:" + position);
    }

    public byte[] getData() {
        // Returns the shared array itself, or null before the first successful collect.
        return data;
    }

}
