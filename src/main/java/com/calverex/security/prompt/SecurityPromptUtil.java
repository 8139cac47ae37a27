/*
 * Finds which of the app's processes the code runs in by matching this process's pid against the
 * running app processes that ActivityManager reports.
 */
package com.calverex.security.prompt;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class SecurityPromptUtil {

    /**
     * The name of the current process among the running app processes; null when none matches.
     */
    public static String getProcessName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                null == activityManager ? null : activityManager.getRunningAppProcesses();
        // A missing ActivityManager and a null list both end in null, which is the same answer as
        // no matching pid, so callers can't tell these cases apart.
        if (null == processes) {
            return null;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }
}
