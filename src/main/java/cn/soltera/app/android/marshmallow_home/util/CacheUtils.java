/*
 * Measures and clears the app's storage directories: its cache, databases, shared_prefs, files
 * and, when storage is mounted, external cache. init builds the directory list once;
 * getTotalCacheSize sums recursive sizes and formats them, and clearAllCache deletes each
 * directory's contents and then drops the list so the next call rebuilds it.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CacheUtils {

    public static final String TAG = "CacheUtils";

    /**
     * Built by init and reset to null by clearAllCache.
     */
    private static List<File> cacheDir;

    public static void init(Context context) {
        if (cacheDir == null) {
            cacheDir = new ArrayList<>();
            cacheDir.add(context.getCacheDir());//data/data/包名/cache
            cacheDir.add(new File("/data/data/" + context.getPackageName() + "/databases"));//data/data/包名/databases
            cacheDir.add(new File("/data/data/" + context.getPackageName() + "/shared_prefs"));//data/data/包名/shared_prefs
            cacheDir.add(context.getFilesDir());//data/data/包名/files
            // Added only when storage is mounted; getExternalCacheDir can still yield null, which
            // clearAllCache skips and getFolderSize counts as 0.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                cacheDir.add(context.getExternalCacheDir());//mnt/sdcard/Android/data/包名/cache
            }
        }
    }

    /**
     * 获取总共缓存
     */
    public static String getTotalCacheSize(Context context) {
        init(context);
        long cacheSize = 0;
        // Errors are swallowed per directory so one unreadable entry does not stop the total.
        for (File file : cacheDir) {
            try {
                cacheSize += getFolderSize(file);
            } catch (Exception e) {

            }
        }

        return getFormatSize(cacheSize);
    }

    /**
     * 清除缓存
     */
    public static void clearAllCache(Context context) {
        init(context);
        for (File file : cacheDir) {
            if (file == null)
                continue;
            // Only the children are deleted; the top-level directories remain.
            String[] children = file.list();
            if (children == null)
                continue;
            for (int i = 0; i < children.length; i++) {
                deleteDir(new File(file, children[i]));
            }
        }

        // Forces init to rebuild the list on the next call.
        cacheDir = null;
    }

    // 递归删除目录中的子目录下
    private static void deleteDir(File dir) {
        // Contents go first because File.delete does not remove a non-empty directory.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    deleteDir(new File(dir, children[i]));
                }
            }
        }
        dir.delete();
    }

    /**
     * 获取目录大小
     */
    public static long getFolderSize(File file) {
        long size = 0;
        try {
            // Logging happens inside the try, so a null file throws here, is caught, and yields 0.
            Log.e(TAG, "getFolderSize: dir=" + file.getAbsolutePath() + "/" + file.getName());

            // listFiles returns null for a plain file or an unreadable directory; the following
            // length access throws, is caught, and the method returns 0.
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                // 如果下面还有文件
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
                Log.e(TAG, "getFolderSize: sub=" + fileList[i].getName() + " size=" + size);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 格式化单位
     */
    public static String getFormatSize(double size) {
        // Below 1024 bytes the result is "0K"; e.g. 1536 bytes gives 1.5 KB, shown as "1.50KB".
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            return "0K";
        }

        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            // Going through Double.toString gives BigDecimal the short decimal form before
            // rounding half up to two places.
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "KB";
        }

        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "MB";
        }

        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "GB";
        }
        // The terabyte branch builds the BigDecimal straight from the double; setScale still
        // rounds to two places.
        BigDecimal result4 = new BigDecimal(teraBytes);
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
                + "TB";
    }


}
