/*
 * Writes Timber log entries of INFO priority and above to a file in the given directory, on a
 * background thread. log filters by priority, picks a tag, formats a timestamped line and hands it
 * to writeLogAsync, whose single-thread executor runs writeToLogFile so lines are written in the
 * order they were queued. writeToLogFile appends to app.log and tracks its size in
 * currentFileSize. When the next line would pass the limit, it rotates the file into a gzipped
 * archive, prunes old archives and starts a fresh app.log.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import timber.log.Timber;

/**
 * 自定义Release模式的Timber树，用于写入日志到文件
 */
public class ReleaseTree extends Timber.Tree {
    /**
     * SimpleDateFormat is not thread-safe and log runs on each caller's thread, so formatMessage
     * locks on it before formatting.
     */
    private final SimpleDateFormat dateFormat;
    private final File logDir;
    private final ExecutorService singleThreadExecutor;
    private File currentLogFile;
    private final long maxFileSize = 2 * 1024 * 1024; // 2MB
    private long currentFileSize;
    private final int priority = Log.INFO;

    public ReleaseTree(File logDir) {
        this.logDir = logDir;
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        this.singleThreadExecutor = Executors.newSingleThreadExecutor();

        // 确保日志目录存在
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
    }

    @Override
    public void log(int priority, String tag, String message, Throwable t) {
        // Log.VERBOSE (2) and Log.DEBUG (3) fall below Log.INFO (4) and are dropped; INFO, WARN,
        // ERROR and ASSERT pass.
        if (priority < this.priority) {
            return;
        }

        // 获取调用位置信息
        String caller = tag != null ? tag : getCallerTag();

        // 格式化日志消息
        String formattedMessage = formatMessage(priority, caller, message, t);

        // 异步写入日志文件
        writeLogAsync(formattedMessage);
    }

    /**
     * 格式化日志消息
     */
    public final String formatMessage(int priority, String tag, String message, Throwable t) {
        String timestamp;
        synchronized (dateFormat) {
            timestamp = dateFormat.format(new Date());
        }
        String priorityStr = getPriorityLetter(priority);

        StringBuilder sb = new StringBuilder();
        // Produces lines such as "<timestamp> W/HomeActivity: text", with the stack trace on
        // following lines when t is given; the trailing newline separates entries in the file.
        sb.append(timestamp).append(" ")
                .append(priorityStr).append("/")
                .append(tag).append(": ")
                .append(message);

        if (t != null) {
            sb.append("\n").append(Log.getStackTraceString(t));
        }

        sb.append("\n");
        return sb.toString();
    }

    /**
     * 获取优先级字母标识
     */
    public final String getPriorityLetter(int priority) {
        // Same one-letter codes as logcat; any other value becomes "?".
        switch (priority) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            case Log.ASSERT:
                return "A";
            default:
                return "?";
        }
    }

    /**
     * 获取调用者标签（用于Timber未提供标签时）
     */
    public final String getCallerTag() {
        // Only the simple class name at index 6 is kept, so a.b.HomeActivity becomes HomeActivity;
        // with no package, lastIndexOf gives -1 and substring(0) keeps the whole name. Stacks of 6
        // frames or fewer yield "Timber".
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        // 跳过Timber和ReleaseTree的堆栈元素
        if (stackTrace.length > 6) {
            StackTraceElement caller = stackTrace[6];
            String className = caller.getClassName();
            int lastDotIndex = className.lastIndexOf('.');
            return className.substring(lastDotIndex + 1);
        }
        return "Timber";
    }

    /**
     * 异步写入日志到文件
     */
    public final void writeLogAsync(final String message) {
        singleThreadExecutor.execute(() -> writeToLogFile(message));
    }

    /**
     * 写入日志到文件（处理文件轮转）
     */
    private void writeToLogFile(String message) {
        try {
            // 确保当前日志文件存在
            ensureCurrentLogFile();

            if (currentLogFile == null) return;

            // 检查文件大小是否超过限制
            if (currentFileSize + message.length() > maxFileSize) {
                rotateLogFile();
                ensureCurrentLogFile();
            }

            // 写入日志内容
            FileOutputStream fos = null;
            try {
                // Opened in append mode and closed after every entry, so each line is handed to
                // the file before the next queued task runs.
                fos = new FileOutputStream(currentLogFile, true);
                fos.write(message.getBytes());
                currentFileSize += message.length();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {}
                }
            }

        } catch (Exception e) {
            // Release模式下避免在日志写入过程中再次记录日志
        }
    }

    /**
     * 确保当前日志文件可用
     */
    public final void ensureCurrentLogFile() {
        try {
            // 检查当前文件是否有效
            if (currentLogFile == null || !currentLogFile.exists()) {
                // 使用app.log作为当前日志文件
                currentLogFile = new File(logDir, "app.log");
                // Starting from the existing length lets the size limit carry over when an app.log
                // is already on disk, for example after a restart.
                currentFileSize = currentLogFile.exists() ? currentLogFile.length() : 0;
            }
        } catch (Exception e) {
            // 静默失败
        }
    }

    /**
     * 轮转日志文件
     */
    public final void rotateLogFile() {
        if (currentLogFile == null || !currentLogFile.exists()) return;

        try {
            // 生成带时间戳的新文件名
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                    .format(new Date());
            // Archive names have second resolution, and compression turns this file into
            // app_<timestamp>.log.gz.
            File newLogFile = new File(logDir, "app_" + timestamp + ".log");

            // 重命名当前文件
            if (currentLogFile.renameTo(newLogFile)) {
                // 压缩旧日志文件
                compressLogFile(newLogFile);

                // 删除过旧的日志文件
                trimOldLogFiles();
            }
        } catch (Exception e) {
            // 静默失败
        }
    }

    /**
     * 压缩日志文件为.gz并删除原文件
     */
    public final void compressLogFile(File file) {
        FileInputStream fis = null;
        GZIPOutputStream gzos = null;
        try {
            File gzFile = new File(file.getParent(), file.getName() + ".gz");
            fis = new FileInputStream(file);
            gzos = new GZIPOutputStream(new FileOutputStream(gzFile));
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) > 0) {
                gzos.write(buffer, 0, len);
            }
            // finish writes the GZIP trailer; the source is deleted only after the whole copy, so
            // a failure leaves the uncompressed .log in place.
            gzos.finish();
            file.delete();
        } catch (Exception e) {
            // 静默失败
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (gzos != null) {
                    gzos.close();
                }
            } catch (IOException ignored) {}
        }
    }

    /**
     * 删除过旧的日志文件（保留最新的5个文件）
     */
    public final void trimOldLogFiles() {
        try {
            // Matches archives and any app_*.log left uncompressed; the live app.log has no
            // underscore and is never matched.
            File[] logFiles = logDir.listFiles((dir, name) ->
                    name.startsWith("app_") && (name.endsWith(".log") || name.endsWith(".gz")));

            if (logFiles != null && logFiles.length > 5) {
                // Newest first by modification time, so with 7 archives the entries at indices 5
                // and 6, the two oldest, are deleted and 5 remain.
                Arrays.sort(logFiles, (f1, f2) ->
                        Long.compare(f2.lastModified(), f1.lastModified()));

                for (int i = 5; i < logFiles.length; i++) {
                    logFiles[i].delete();
                }
            }
        } catch (Exception e) {
            // 静默失败
        }
    }
}
