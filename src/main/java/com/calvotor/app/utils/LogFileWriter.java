/*
 * Appends timestamped text entries to a per-day log file under the app's external files directory.
 * One instance, created through synchronized getInstance, resolves the logs directory once. Each
 * writeLog call refreshes the file path when the formatted date changes, then opens the file in
 * append mode, writes one entry and closes it. The exception and tag overloads format their input
 * and pass it to the string overload. If the external directory is unavailable, logDirPath stays
 * null and every write is skipped with an error log.
 */
package com.calvotor.app.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogFileWriter {
    private static final String LOG_DIR_NAME = "logs";
    private static final String FILE_PREFIX = "app_";
    private static final String FILE_SUFFIX = ".log";
    private static final String TAG = "LogFileWriter";

    private Context context;
    /**
     * Date the current path was built for; null until the first write, so the first comparison
     * always builds a path.
     */
    private String currentDate;
    private String currentFilePath;
    /**
     * Created by the first getInstance call; contexts passed to later calls are ignored.
     */
    private static LogFileWriter instance;
    /**
     * Stays null if the external directory is unavailable or setup threw, which disables writeLog.
     */
    private String logDirPath; // 本地缓存的日志目录路径

    public static synchronized LogFileWriter getInstance(Context context) {
        if (instance == null) {
            instance = new LogFileWriter(context);
        }
        return instance;
    }

    private LogFileWriter(Context context) {
        this.context = context.getApplicationContext();
        initLogDirectory();
    }

    /**
     * 初始化日志目录（只执行一次）
     */
    private void initLogDirectory() {
        try {
            File logDir = context.getExternalFilesDir(null);
            if (logDir != null) {
                // Log files go into a "logs" subfolder of the app's external files directory.
                this.logDirPath = logDir.getAbsolutePath() + File.separator + LOG_DIR_NAME;
                File dir = new File(this.logDirPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                    Log.d(TAG, "Created log directory: " + this.logDirPath);
                }
            } else {
                Log.e(TAG, "External files directory is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to init log directory: " + e.getMessage());
        }
    }

    /**
     * 更新当前日志文件路径（仅在日期变化时重新构建路径）
     */
    private void updateLogFilePath() {
        String todayDate = getDateString();
        // Rebuilding only on a changed date makes writes after midnight go to a new file.
        if (!todayDate.equals(currentDate)) {
            // 日期变化，更新当前日期
            currentDate = todayDate;

            // 构建新的文件路径
            String fileName = FILE_PREFIX + currentDate + FILE_SUFFIX;
            // File names follow app_yyyy-MM-dd.log, one file per calendar day.
            this.currentFilePath = logDirPath + File.separator + fileName;
            Log.d(TAG, "Updated log file path: " + currentFilePath);
        }
        // 如果日期未变化，不执行任何操作，直接使用已有的 currentFilePath
    }

    private String getDateString() {
        // A new formatter is built per call, so no formatter instance is shared between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(new Date());
    }

    private String getTimeStamp() {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
        return timeFormat.format(new Date());
    }

    public void writeLog(final String message) {
        // 检查日志目录是否已初始化
        if (logDirPath == null || logDirPath.isEmpty()) {
            Log.e(TAG, "Log directory is not initialized");
            return;
        }

        // 首先确保当前的日志文件路径是最新的
        updateLogFilePath();

        try {
            // 构建日志条目
            String timeStamp = getTimeStamp();
            // Produces entries like "14:03:07.125 - message" with a trailing newline.
            String logEntry = timeStamp + " - " + message + "\n";

            // 写入文件（使用缓存的 currentFilePath）
            try (FileWriter writer = new FileWriter(currentFilePath, true)) {
                writer.write(logEntry);
            }

            Log.d(TAG, "Log written: " + message);
        } catch (IOException e) {
            Log.e(TAG, "Failed to write log: " + e.getMessage());
        }
    }

    public void writeLog(Exception e) {
        StringBuilder sb = new StringBuilder();
        // A null exception message is appended as the text "null".
        sb.append("EXCEPTION: ").append(e.getMessage()).append("\n");
        sb.append("Stack Trace:\n");

        // 获取堆栈跟踪
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        sb.append(sw.toString());

        writeLog(sb.toString());
    }

    public void writeLog(String tag, String message) {
        // Tag "Net" and message "ok" become "[Net] ok".
        writeLog("[" + tag + "] " + message);
    }

    public String getCurrentLogFilePath() {
        // 确保返回最新的文件路径
        updateLogFilePath();
        return currentFilePath;
    }
}
