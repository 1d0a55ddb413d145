/*
 * Sends log messages either to logcat or to an installed callback. Each message is tagged with the
 * calling class, method and line, and error lines can also be appended to a per-day file on
 * external storage. A separate flag gates each level. File output needs setFileLogging first,
 * because that call turns file logging on and sets logFile, which writeToFile later opens once and
 * keeps open. The chosen file's day and path are stored in shared preferences, so a later session
 * on the same day reuses that file.
 */
package melvelin.anew.www.panku.com.newzztitle.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
    public static boolean debugEnabled = true;

    public static boolean errorEnabled = true;

    public static boolean warnEnabled = true;

    public static boolean infoEnabled = true;

    public static boolean verboseEnabled = true;

    public static boolean fileEnabled = true;

    /**
     * Only this flag, not fileEnabled, decides whether logErrorToFile writes to the file.
     */
    public static boolean fileLogging = false;

    public static File logFile = null;

    public static String tagPrefix = "ZBB";

    /**
     * When set, this receives every message in place of logcat.
     */
    public static LogCallback callback;

    private static PrintStream printStream = null;

    /**
     * The writer is opened on the first write and reused afterwards. It is positioned at the
     * file's end so that new entries append.
     */
    private static RandomAccessFile logWriter;

    public static void setFileLogging(Context context, Boolean isLogging) {
        fileLogging = isLogging;
        // The name starts with fourteen timestamp digits down to the second, and its first eight
        // digits give the year, month and day that resolveLogFile compares.
        String logName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) +
                "_";

        String logFolder = Environment.getExternalStorageDirectory().getPath() +
                File.separator +
                "ZzzcForUser" +
                File.separator +
                "logs" +
                File.separator;

        logFile = resolveLogFile(context, logFolder, logName+"log.zzzc");
    }

    private static File resolveLogFile(Context context,
                                       String logFolder,
                                       String logName) {
        // When no day has been stored yet, the comparison fails and a new file is created.
        String lastData = context.getSharedPreferences("LogPrintTxt", Context
                .MODE_PRIVATE).getString("lastDay", "");

        File file = null;
        //如果日志记录中的日期和上次日志相同，取出上次生成的日志
        if (lastData.equals(logName.substring(0,8))) {
            logDebug("lastData："+lastData);
            logDebug("sp获取Date:"+logName.substring(0,8));
            String filePath = context.getSharedPreferences("LogPrintTxt", Context
                    .MODE_PRIVATE).getString("filePath", "");
            logDebug("sp获取filePath:"+filePath);
            file = new File(filePath);
            logDebug("sp获取到的File:"+file);
            if (file.exists() ) {
                // The limit is 1024*500 = 512000 bytes, so a file of that size or more is left
                // alone and a new one is created.
                if (file.length() < (1024*500)) {
                    //如果此文件存在，而且小于500k，是可用文件
                    return file;
                }
            }
        }
        //如果未取得文件夹，新建
        ensureDir(logFolder);
        try {
            //生产log文件
            file = new File(logFolder + logName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            logErrorToFile("生成文件异常："+e.toString());
        }
        //将log文件存入sp
        context.getSharedPreferences("LogPrintTxt", Context.MODE_PRIVATE)
                .edit()
                .putString("lastDay", logName.substring(0,8))
                .putString("filePath", file.getPath())
                .commit();
        logErrorToFile("sp存入Date:"+logName.substring(0,8));
        logErrorToFile("sp存入filePath:"+file.getPath());
        return file;

    }

    public static void setAllEnabled(Boolean isLogging) {
        debugEnabled = isLogging;
        errorEnabled = isLogging;
        warnEnabled = isLogging;
        infoEnabled = isLogging;
        verboseEnabled = isLogging;
        fileEnabled = isLogging;
    }

    private static StackTraceElement getCallerElement() {
        // 调用者在第 4 层（Android 栈顶多一层 VMStack）；在 JVM 上，直接从线程 run() 调用时栈只有 4 层
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // Math.min keeps the index inside the array when the stack is shallower than five frames.
        StackTraceElement stackTraceElement = trace[Math.min(4, trace.length - 1)];
        return stackTraceElement;
    }

    private static String formatCaller(StackTraceElement e) {
        String clazz = e.getClassName();
        clazz = clazz.substring(clazz.lastIndexOf(".") + 1);

        String caller = String.format("%s.%s(L:%d)",
                clazz,
                e.getMethodName(),
                e.getLineNumber());

        if (!TextUtils.isEmpty(tagPrefix)) {
            caller = tagPrefix + ":" + caller;
        }

        return caller;
    }

    public static void logError(String msg, Throwable throwable) {
        String caller = formatCaller(getCallerElement());
        if (errorEnabled) {
            if (callback != null) {
                callback.onException(caller, msg, throwable);
            } else {
                Log.e(caller, msg, throwable);
            }
        }
    }

    public static void logDebug(String msg) {
        String caller = formatCaller(getCallerElement());
        if (debugEnabled) {
            if (callback != null) {
                callback.onDebug(caller, msg);
            } else {
                Log.d(caller, msg);
            }
        }
    }

    /**
     * The file write depends only on fileLogging, while the logcat or callback output also needs
     * errorEnabled.
     */
    public static void logErrorToFile(String msg) {
        String caller = formatCaller(getCallerElement());
        if (fileLogging) {
            writeToFile(" e/" + caller, msg);
        }
        if (errorEnabled) {
            if (callback != null) {
                callback.onError(caller, msg);
            } else {
                Log.e(caller, msg);
            }
        }
    }

    /**
     * Lets the app take over output, and each method receives the formatted caller tag as its
     * first argument.
     */
    public interface LogCallback {
        void onDebug(String caller, String msg);

        void onException(String caller, String msg, Throwable tr) ;

        void onError(String caller, String msg);
    }

    /**
     * 创建文件夹
     */
    public static void ensureDir(String pathStr) {
        try {
            File file = new File(pathStr);
            //如果文件夹不存在创建
            if (!file.exists()) {
                //创建多级文件路径
                file.mkdirs();
            }
        } catch (Exception e) {
            logErrorToFile("生成文件夹异常：" + e.toString());
        }
    }

    /**
     * 写入文件
     */
    private static void writeToFile(String caller, String msg) {
        // Any exception, including one from a null logFile, is dropped silently, so logging never
        // throws to its caller.
        try {
            if (logWriter == null) {
                logWriter = new RandomAccessFile(logFile,"rw");
                logWriter.seek(logFile.length());
            }
            // Each file write is also echoed through logDebug.
            logDebug("日志写入内容："+caller+"conteng:"+msg);
            logWriter.write("日志记录: ".getBytes());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
            // Each line is the timestamp, a colon, the " e/" tag with the caller, the message and
            // a newline, encoded in the platform default charset.
            byte[] content = (sdf.format(new Date()) + ":" + caller + msg + "\n").getBytes();
            logWriter.write(content);

        } catch (Exception e) {
        }
    }


}
