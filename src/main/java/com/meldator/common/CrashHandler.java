/*
 * Installs itself as the default uncaught-exception handler and reacts to a crash in steps. It
 * clears the login flag, shows a toast from a background looper thread and builds the stack trace
 * text. When a network is available it sends that text through HTTPInterface; otherwise it writes
 * a fuller report with device fields to a private file. It then exits the app after a short pause.
 * checkUnsendReport, called separately, later resends each stored file and deletes it, and the
 * single instance holds the context, the reported flag and the latest crash and report text shared
 * by these steps.
 */
package com.meldator.common;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.meldator.UApplication;
import com.meldator.http.HTTPInterface;
import com.meldator.ui.view.CustomToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * 程序崩溃缓存机制
 * 实现UncaughtExceptionHandler接口，自定义未捕获异常的处理方法，可发送文件
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    /**
     * crash报告文件后缀
     */
    private static final String CRASH_REPORTER_EXTENSION = "";
    /**
     * 单例类实例
     */
    private static CrashHandler INSTANCE;
    /**
     * Set once a crash is being handled, so a later uncaught exception does not start another
     * report; init clears it.
     */
    private boolean isReported;
    /**
     * 程序的上下文
     */
    private Context mContext;
    private static String REPORT_EMAIL = "";
    private static String REPORT_TITLE = "vPhone Crash Report";
    private static String CONTENT_TYPE = "application/x-www-form-urlencoded; charset=utf-8";
    /**
     * 此变量存储设备信息
     */
    private Properties mDeviceInfo = new Properties();
    /**
     * Full text report for the offline case, built by setReportInfo and read by
     * saveReportInfoToFile and reportByEmail.
     */
    private String reportInfo;
    /**
     * Stack trace text of the last crash, including its causes, set by getCrashInfo.
     */
    private String crashInfo;

    private CrashHandler() {
    }

    /**
         * 单例实现
         * @return
         */
    public static CrashHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CrashHandler();
        }
        return INSTANCE;
    }

    /**
     * Must be called before any crash can be handled, because it sets mContext, which every later
     * step uses, and registers this handler for all threads.
     */
    public void init(Context ctx) {
        isReported = false;
        mContext = ctx;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Once a report has started, later uncaught exceptions still clear the login flag but skip
     * handleException.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // 在异常退出前把登录状态设为不登录
        PreferencesUtil.setLogined(false);
        if (!isReported) {
            handleException(ex);
        }
    }

    /**
     * Returns true on every path, and a null throwable exits at once without a report. The toast
     * gets its own thread because showing it needs a Looper, which the crashing thread may not
     * have. Exit happens either on the upload thread after sending or directly after the file is
     * saved.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            doExit();
        } else {
            isReported = true;
            new Thread() {
                @Override
                public void run() {
                    // Looper.loop blocks this thread so the toast can be shown until the process
                    // ends.
                    Looper.prepare();
                    CustomToast.showToast(mContext, "抱歉，微话客户端出现了异常，客户端将自动发送错误信息给服务器！", Toast.LENGTH_LONG);
                    Looper.loop();
                }
            }.start();
            // 收集异常堆栈信息
            getCrashInfo(ex);
            // Online, only the stack trace is sent. Offline, the saved file also carries the
            // device fields and the user number added by setReportInfo.
            if (NetworkUtil.isNetworkAvailable(mContext)) {
                new Thread() {
                    public void run() {
                        HTTPInterface.getInstance().sendCrashReport(crashInfo);
                        doExit();
                    }
                }.start();
            } else {
                setReportInfo(ex);
                saveReportInfoToFile();
                doExit();
            }
        }
        return true;
    }

    /**
     * Pauses 300 ms before onExit(true); an interrupt only logs the error and then exits.
     */
    private void doExit() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Log.e(TAG, "Error : ", e);
        }
        UApplication.getApplication().onExit(true);
    }

    /**
     * Opens the file by its name through openFileInput, so it must be in the app's files
     * directory. The buffer starts at available() bytes, or 1024 when that is zero, and the loop
     * copies until end of stream. The text is decoded with the default charset, the same one
     * saveReportInfoToFile encodes with, and any failure is printed and that report dropped.
     */
    private void sendReport(File file) {
        try {
            String xml = "";
            String fileName = file.getName();
            FileInputStream trace = mContext.openFileInput(fileName);
            int trace_length = trace.available();
            byte[] buffer = new byte[trace_length > 0 ? trace_length : 1024];
            ByteArrayOutputStream buffer_xml = new ByteArrayOutputStream();
            int len;
            while ((len = trace.read(buffer)) != -1) {
                buffer_xml.write(buffer, 0, len);
            }
            trace.close();
            buffer_xml.close();
            xml = new String(buffer_xml.toByteArray());
            HTTPInterface.getInstance().sendCrashReport(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs init first for mContext, and does nothing when no stored file name ends with
     * CRASH_REPORTER_EXTENSION.
     */
    public void checkUnsendReport() {
        File filesDir = mContext.getFilesDir();
        if (filesDir == null) {
            return;
        }
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(CRASH_REPORTER_EXTENSION);
            }
        };

        String[] crFiles = filesDir.list(filter);
        if (crFiles != null && crFiles.length > 0) {
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    CustomToast.showToast(mContext, "不好意思，微话客户端上次运行时出现了异常错误，客户端将自动发送错误信息给服务器！", Toast.LENGTH_LONG);
                    Looper.loop();
                }
            }.start();
            // 重传
            new Thread() {
                @Override
                public void run() {
                    // The TreeSet sends the files in sorted name order.
                    TreeSet<String> sortedFiles = new TreeSet<String>();
                    sortedFiles.addAll(Arrays.asList(crFiles));
                    for (String fileName : sortedFiles) {
                        File cr = new File(filesDir, fileName);
                        sendReport(cr);
                        // Each file is deleted right after its send attempt whether or not the
                        // send worked, since sendReport swallows its own errors.
                        cr.delete();
                    }
                }
            }.start();

        }
    }

    /**
     * Names the file crash- followed by the current millisecond timestamp and the extension, and
     * returns that name, or null when writing fails. reportInfo must already be set, as
     * setReportInfo does just before in handleException.
     */
    private String saveReportInfoToFile() {
        String fileName = null;
        try {
            long timestamp = System.currentTimeMillis();
            fileName = "crash-" + timestamp + CRASH_REPORTER_EXTENSION;

            FileOutputStream trace = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            trace.write(reportInfo.getBytes());
            trace.flush();
            trace.close();
        } catch (Exception e) {
            Log.e(TAG, "an error occured while writing report file...", e);
            fileName = null;
        }
        return fileName;
    }

    /**
         * PRINT DEBUG LOG INFO
         * @param ex
         */
    private void getCrashInfo(Throwable ex) {
        Writer info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        crashInfo = info.toString();
        printWriter.close();
    }

    /**
         * 收集设备参数信息
         */
    public void collectDeviceInfo() {
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                mDeviceInfo.put(field.getName(), field.get(null));
            } catch (Exception e) {
                Log.e(TAG, "Error while collect crash info", e);
            }
        }
    }

    /**
     * Device info and crashInfo are refreshed first. The text is then built in order: header,
     * fixed app version, user number, model and Android release, the Properties dump, and last the
     * call stack.
     */
    private void setReportInfo(Throwable ex) {
        collectDeviceInfo();
        getCrashInfo(ex);
        StringBuffer info = new StringBuffer();
        info.append("Detail information:\r\n\r\n");
        info.append("App Version:");
        info.append("VPhone For Android V4.2.2_a3.328");
        info.append("\n");
        info.append("From User:");
        info.append(PreferencesUtil.getUserNumber());
        info.append("\n");
        info.append("Device Info:\n");
        info.append(android.os.Build.MODEL);
        info.append(" ");
        info.append("Android V");
        info.append(android.os.Build.VERSION.RELEASE);
        info.append("\n");
        info.append(mDeviceInfo.toString());
        info.append("\n");
        info.append("Call Stack:\n");
        info.append(crashInfo);
        reportInfo = info.toString();
    }

    /**
     * Posts the text as a UTF-8 form with content, email and title fields and logs the response
     * body only when LOG_ENABLE is set. Null or empty content returns without a request, and any
     * network error is printed and swallowed.
     */
    private void sendReport(final String errorContent) {
        if (errorContent == null || errorContent.length() == 0) {
            return;
        }
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpost = new HttpPost("http://crashlog.example/Public/SendLogForEmail");

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setHttpElementCharset(params, "UTF-8");
        httpost.setParams(params);
        httpost.addHeader("Content-Type", CONTENT_TYPE);
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("content", errorContent));
            nameValuePairs.add(new BasicNameValuePair("email", REPORT_EMAIL));
            nameValuePairs.add(new BasicNameValuePair("title", REPORT_TITLE));
            httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpclient.execute(httpost);
            String strResponse = EntityUtils.toString(response.getEntity());
            if (PreferencesUtil.LOG_ENABLE) {
                Log.v("post response:", strResponse);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a plain-text send intent carrying reportInfo; FLAG_ACTIVITY_NEW_TASK is needed
     * because mContext need not be an activity.
     */
    private void reportByEmail() {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "uCalling Crash Report");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, reportInfo);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{REPORT_EMAIL});
        mContext.startActivity(emailIntent);
    }
}
