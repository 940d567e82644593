/*
 * Reports storage sizes in bytes using StatFs on the data directory and on each storage volume.
 * The volume helpers call StorageManager.getVolumeList and StorageVolume's getPath and isEmulated
 * by reflection; a failed reflective call is printed and yields an empty array, an empty path or
 * false. getStorageSizes combines them: it walks the volumes, skips emulated ones, and collects a
 * total and a free size for each remaining volume.
 */
package com.zalnolio.cloudcc.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {

    /**
     * Finds a public no-argument StorageVolume method by name; returns null if the class or the
     * method is absent.
     */
    public static Method getVolumeMethod(String methodName) {
        try {
            Class<?> volumeClass = Class
                    .forName("android.os.storage.StorageVolume");
            return volumeClass.getMethod(methodName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns "" when the volume is null, the method is missing or the call throws.
     */
    public static String getVolumePath(Object volume) {
        String path = "";
        if (volume != null) {
            Method volumePathHandler = getVolumeMethod("getPath");
            if (volumePathHandler != null) {
                try {
                    path = (String) volumePathHandler.invoke(volume);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    /**
     * Returns false for a null volume or a failed call, so getStorageSizes then counts that
     * volume.
     */
    public static boolean isVolumeEmulated(Object volume) {
        boolean removable = false;
        if (volume != null) {
            Method emulatedHandler = getVolumeMethod("isEmulated");
            if (emulatedHandler != null) {
                try {
                    removable = (Boolean) emulatedHandler.invoke(volume);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        return removable;
    }

    @SuppressLint("NewApi")
    public static long getInternalTotalSize(Context context) {
        long size = 0;
        File dirFile = Environment.getDataDirectory();
        if (dirFile != null && context != null) {
            Log.d("zalnolio", "getInternalTotalSizeLong " + dirFile.getPath());
            try {
                StatFs sf = new StatFs(dirFile.getPath());
                // This gives total bytes, from the block count of the data directory. The cast
                // keeps the product in long: 4096 × 1,000,000 blocks = 4,096,000,000, which
                // exceeds Integer.MAX_VALUE.
                size = (long) sf.getBlockSize() * sf.getBlockCount();
            } catch (Exception e) {
                Log.e("zalnolio", "getInternalTotalSizeLong error:"
                        + e.getMessage());
            }
        }
        return size;
    }

    public static Object[] getVolumeList(Context context) {
        // Starts as an empty array, which is returned for a null context or when reflection fails.
        Object[] volumes = new String[] {};
        if (context == null) {
            return volumes;
        }
        StorageManager sm = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        try {
            Method volumePathHandler = sm.getClass().getMethod("getVolumeList");
            if (volumePathHandler != null) {
                volumes = (Object[]) volumePathHandler.invoke(sm);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return volumes;
    }

    public static long[] getStorageSizes(Context context) {
        long[] storages = new long[] {};
        Object[] volumes = getVolumeList(context);
        // No volumes give an empty array.
        if (volumes == null || volumes.length <= 0) {
            return storages;
        }

        List<Long> sizes = new ArrayList<Long>();
        for (Object volume : volumes) {
            // Emulated volumes are skipped, as is any volume whose StatFs fails or reports zero
            // blocks.
            if (volume == null || isVolumeEmulated(volume)) {
                continue;
            }
            String path = getVolumePath(volume);
            Log.d("zalnolio", "storage volume path is " + path);
            StatFs stat;
            try {
                stat = new StatFs(path);
            } catch (Exception e) {
                Log.e("zalnolio", "" + e.getMessage());
                continue;
            }
            long blockCount = stat.getBlockCount();
            if (blockCount == 0) {
                continue;
            }
            // blockCount is a long, so this product cannot overflow. Each counted volume adds two
            // entries, total then free, so the result reads [total0, free0, total1, free1, ...].
            long totalSize = blockCount * stat.getBlockSize();
            sizes.add(totalSize);
            long freeSize = (long) stat.getAvailableBlocks()
                    * stat.getBlockSize();
            sizes.add(freeSize);
        }
        // Copies the boxed list into a primitive array; j always equals i.
        storages = new long[sizes.size()];
        Long[] items = new Long[storages.length];
        sizes.toArray(items);
        for (int i = 0, j = 0; i < items.length; i++) {
            storages[j++] = items[i];
        }
        return storages;
    }

    @SuppressLint("NewApi")
    public static long getDataDirectorySize(Context context) {
        long size = 0;
        File dirFile = Environment.getDataDirectory();
        if (dirFile != null && context != null) {
            Log.d("zalnolio", "longsize data directory is " + dirFile.getPath());
            try {
                StatFs sf = new StatFs(dirFile.getPath());
                size = (long) sf.getBlockSize() * sf.getAvailableBlocks();
            } catch (Exception e) {
                Log.e("zalnolio",
                        "get data direcotory long size error:" + e.getMessage());
            }
        }
        return size;
    }

}
