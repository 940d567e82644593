/*
 * Reports device memory in bytes: available memory comes from ActivityManager and total memory
 * from the first line of /proc/meminfo. Both return 0 for a null context, and getTotalMemory also
 * returns 0 when the file cannot be read.
 */
package com.zalnolio.cloudcc.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * @ClassName: MemoryUtils
 * @Description: 获取内存相关信息的工具类
 */
public class MemoryUtils {

    /**
     * 可用内存.
     */
    public static long getAvailableMemory(Context context) {
        if (context == null) {
            return 0;
        }
        // 获取android当前可用内存大小
        ActivityManager am = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE));
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

    /**
     * 总内存.
     */
    public static long getTotalMemory(Context context) {
        if (context == null) {
            return 0;
        }
        long totalSize = 0;
        String str = "/proc/meminfo";
        BufferedReader reader = null;

        try {
            // Reads with an 8 KB buffer; only the first line is needed.
            reader = new BufferedReader(new FileReader(str), 8 * 1024);
            String line = reader.readLine();
            if (line != null) {
                // The first line looks like "MemTotal: 2048000 kB"; splitting on whitespace puts
                // the kB count at index 1, so 2048000 × 1024 gives 2,097,152,000 bytes.
                totalSize = Long.valueOf(line.split("\\s+")[1]) * 1024;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return totalSize;
    }
}
