/*
 * Controls log capture in a separate settings app. startLogcat turns a LogcatFilter into extras on
 * an intent aimed at that package and starts its service, and stopLogcat broadcasts a stop or
 * cancel action and then looks for the resulting zip under LOG_PATH. The class keeps no state
 * between the calls, so the caller must pair a start with a stop and pass the TerminalApi used for
 * the file lookup.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pos.logcat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;

import java.io.File;
import java.util.List;

/**
 * @description logcat操作
 */
public class TYLogcat {
    /**
     * The service action used to start capture; the two actions below are broadcast to end it,
     * with or without upload.
     */
    public final static String LOG_SWITCH_ACTION = "com.cylalix.smartpos.applogservice.LOG_SERVICE";
    public final static String APP_STOP_ACTION = "com.cylalix.smartpos.applogservice.APP_STOP";
    public final static String APP_CANCEL_ACTION = "com.cylalix.smartpos.applogservice.APP_CANCEL";

    public final static String PACKAGE_TY_SETTINGS = "com.cylalix.smartpos.tysettings";

    /**
     * Computed once when the class loads, from the external storage root followed by "TYLog".
     */
    public final static String LOG_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "TYLog";

    /**
     * 开始抓取logcat
     * @param context 用于启动日志服务
     * @param logcatFilter 抓取条件
     * @return 是否成功启动
     */
    public boolean startLogcat(Context context, LogcatFilter logcatFilter) {
        // true only means the service start call did not throw; it does not confirm that logging
        // began in the other app.
        boolean ret = false;
        try {
            Intent intent = new Intent();
            intent.setPackage(PACKAGE_TY_SETTINGS);
            intent.setAction(LOG_SWITCH_ACTION);

            // Each condition type is mapped to its own extra key, so the receiving service sees at
            // most one value per key.
            List<LogcatFilter.Condition> conditions = logcatFilter.getConditions();
            intent.putExtra("isRemote",logcatFilter.isRemote());
            intent.putExtra("timeout",logcatFilter.getTimeout());
            for (LogcatFilter.Condition condition : conditions) {
                if (condition instanceof LogcatFilter.Package) {
                    intent.putExtra("packageName", ((LogcatFilter.Package) condition).getPkgName());
                } else if (condition instanceof LogcatFilter.Tag) {
                    intent.putExtra("tag", ((LogcatFilter.Tag) condition).getTag());
                } else if (condition instanceof LogcatFilter.Key) {
                    intent.putExtra("key", ((LogcatFilter.Key) condition).getKey());
                } else if (condition instanceof LogcatFilter.Level) {
                    intent.putExtra("level", ((LogcatFilter.Level) condition).getLevel());
                } else if (condition instanceof LogcatFilter.Pid) {
                    intent.putExtra("pid", ((LogcatFilter.Pid) condition).getPid());
                }
            }

            // From Android O, starting a service from the background is restricted, so
            // startForegroundService is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }

            ret = true;
        } catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 终止logcat抓取
     * @param context 用于发送广播
     * @param terminalApi 用于查询日志文件
     * @param needUpload 是否需要上传log
     * @return log保存路径
     */
    public String stopLogcat(Context context, TerminalApi terminalApi, boolean needUpload) {

        // needUpload picks APP_STOP_ACTION; otherwise APP_CANCEL_ACTION is sent.
        Intent intent = new Intent();
        intent.setPackage(PACKAGE_TY_SETTINGS);
        if (needUpload) {
            intent.setAction(APP_STOP_ACTION);
        } else {
            intent.setAction(APP_CANCEL_ACTION);
        }
        context.sendBroadcast(intent);

        // wait for 100ms
        synchronized (this) {
            try {
                wait(100);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }

        // scan the result file under LOG_PATH
        // 日志文件规则：allLog*.zip
        String[] results = terminalApi.querySystemFile(LOG_PATH);
        // Returns the first name matching allLog*.zip in the order querySystemFile gives. If there
        // is none, or the lookup returns null or nothing, the bare LOG_PATH directory is returned.
        if (results != null && results.length > 0) {
            for (String result : results) {
                if (result.startsWith("allLog") && result.endsWith(".zip")) {
                    return LOG_PATH + "/" + result;
                }
            }
        }

        return LOG_PATH;
    }
}
