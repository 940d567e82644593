/*
 * File helpers that list a directory, read a whole file as GBK text, open a line reader, and write
 * a string as GBK bytes. Failures are printed and turned into return values rather than thrown:
 * partial or empty text, null, or false.
 */
package app.text;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class FileUtil {

    public static File[] listFiles2(String dir, FilenameFilter filter) {
        // File.listFiles returns null when dir is not a directory or cannot be read, so callers
        // must check the result before iterating.
        File file = new File(dir);
        return file.listFiles(filter);
    }

    /**
     * gbk
     *
     * @param filePath
     * @return
     */
    public static String readGbkFile(String filePath) {
        String sb = "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // This 10240-byte buffer is reused for every read; its size only affects how many reads a
        // large file takes.
        byte[] bs = new byte[1024 * 10];
        try {
            // 创建一个待读取的文件的文件输入流对象
            FileInputStream fis = new FileInputStream(filePath);

            // 得到实际读取的内容其字节数
            int iReadedCount = fis.read(bs);
            while (iReadedCount != -1) {
                // 有时候最后一次读取不一定刚好填满bs字节数组
                byte[] bs2 = new byte[iReadedCount];
                System.arraycopy(bs, 0, bs2, 0, iReadedCount);

                // 先累积字节，读完后再按GBK转型为String
                bos.write(bs2);

                iReadedCount = fis.read(bs);
            }
            // 关闭文件流对象，释放资源
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Decoding once at the end keeps a two-byte GBK character whole even when a read boundary
        // splits it. If opening or reading fails, the bytes gathered so far are decoded, so a
        // missing file yields an empty string.
        sb = new String(bos.toByteArray(), Charset.forName("GBK"));
        return sb;
    }

    /**
     * 打开文件输入流
     * @param filePath
     * @return
     */
    public static BufferedReader openReader(String filePath) {

        try {
            // FileReader decodes with the platform default charset, not GBK as readGbkFile does. A
            // missing file returns null, and the caller is responsible for closing the reader.
            return new BufferedReader(new FileReader(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 写文件
     * @param filePath
     * @param content
     * @return
     */
    public static boolean writeGbkFile(String filePath, String content) {
        File file = new File(filePath);

        // 先创建所属目录
        String dirPath = file.getParent();
        // getParent is null for a bare file name, which is then written relative to the working
        // directory. The result of mkdirs is not checked, and a failed creation surfaces as
        // FileNotFoundException below.
        if (dirPath != null) {
            File dirFile = new File(dirPath);
            if (!dirFile.exists())
                dirFile.mkdirs();
        }

        try {
            // 打开一个写文件器
            FileOutputStream writerStream = new FileOutputStream(filePath);
            // FileOutputStream truncates an existing file, so the new content replaces it; content
            // must be non-null.
            writerStream.write(content.getBytes("GBK"));

            writerStream.close();

            return true;
        } catch (FileNotFoundException e) {
            System.out.println("file not found, " + filePath);
        } catch (UnsupportedEncodingException e) {
            System.out.println("UnsupportedEncodingException, " + filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Every caught failure ends here; true is returned only after both the write and the close
        // succeed.
        return false;
    }
}
