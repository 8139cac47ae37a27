/*
 * Shows a server-supplied warning dialog at most once per 48-hour window, and only in the app's
 * main process. init registers lifecycle callbacks, and the first created activity triggers
 * checkPrompt. On a background executor, checkPrompt compares the stored request hour, fetches the
 * message through SecurityPromptBusiness, saves it and hands it to showDialog. showDialog posts a
 * SecurityHandler to the main looper, or parks the message in pendingMessage until
 * onActivityResumed supplies a live activity. A single-thread scheduler also logs the saved
 * message every 10 seconds. showDialog and the resume callback share the instance lock.
 */
package com.calverex.security.prompt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calverex.sdk.core.AbstractComponentService;
import com.calverex.smart.android.common.task.ThingExecutor;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.components.annotation.ThingComponentsService;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@ThingComponentsService(ISecurityPrompt.class)
@Keep
public class SecurityPromptImpl extends AbstractComponentService implements ISecurityPrompt {

    private interface PromptMessageCallback {
        void message(String msg);
    }

    /**
     * Holds the hour count since the epoch at which the last request was made; a missing key reads
     * as 0.
     */
    private static final String KEY_PROMPT_TIME = "thing_security_prompt_key";
    private static final String KEY_PROMPT_MESSAGE = "thing_security_prompt_message";
    private final String TAG = "__SecurityPromptImpl__";
    /**
     * SecurityHandler builds the dialog only for messages with this code.
     */
    private static final int MSG_WHAT = 1231989;

    /**
     * Written on the executor thread and read on the main thread, hence volatile; once it is true,
     * later created activities skip the check.
     */
    private volatile boolean checked = false;
    private volatile ScheduledThreadPoolExecutor scheduledExecutor;
    private volatile PreferencesManager preferencesManager;
    private WeakReference<Activity> resumedActivity = new WeakReference<>(null);
    /**
     * Message waiting for a host that is not finishing; it is non-null only while showDialog found
     * none.
     */
    private String pendingMessage;

    @Override
    public void dependencies() {
    }

    @Override
    public void init(Application application) {
        // Secondary processes return here, so no callbacks are registered in them.
        if (!TextUtils.equals(SecurityPromptUtil.getProcessName(application), application.getPackageName())) {
            return;
        }
        Log.e(TAG, "SecurityPromptImpl#init");
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                if (checked) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Returning false removes the idle handler after one run, so the check waits
                    // until the main thread first goes idle instead of running inside activity
                    // creation.
                    Looper.getMainLooper().getQueue().addIdleHandler(() -> {
                        checkPrompt(activity);
                        return false;
                    });
                } else {
                    checkPrompt(activity);
                }
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                synchronized (SecurityPromptImpl.this) {
                    resumedActivity = new WeakReference<>(activity);
                    if (null != pendingMessage) {
                        showDialog(activity, pendingMessage);
                    }
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {

            }
        });
    }

    /**
     * The lock guards only the read of checked, because the work runs on ThingExecutor; checked
     * may still be false when another activity is created.
     */
    private synchronized void checkPrompt(Activity activity) {
        if (checked) {
            return;
        }
        ThingExecutor.getInstance().executorBackupPolicy(() -> {
            String processName = SecurityPromptUtil.getProcessName(activity);
            // A null process name leaves checked false, so the next created activity retries.
            if (null == processName) {
                return;
            }
            if (!TextUtils.equals(processName, activity.getPackageName())) {
                checked = true;
                return;
            }
            if (null == preferencesManager) {
                // Inside the lambda, this is the enclosing instance, so this is the same lock the
                // synchronized methods use.
                synchronized (this) {
                    if (null == preferencesManager) {
                        preferencesManager = new PreferencesManager(activity.getApplicationContext());
                    }
                }
            }
            if (null == preferencesManager) {
                return;
            }
            loopLogPromptMessage();
            // 开始检测当前时间是否已经执行过这个操作，如果已经执行则不执行
            long lastPromptTimeInHour = preferencesManager.getLong(KEY_PROMPT_TIME, 0);
            // Integer hours since the epoch. With a stored 1000, hour 1048 gives 48 and does
            // nothing, while hour 1049 triggers a request; a missing key reads as 0, so the first
            // run requests.
            long curTimeInHour = System.currentTimeMillis() / 1000 / 60 / 60;
            if (curTimeInHour - lastPromptTimeInHour > 48) {
                // The hour is stored before the request, so a failed or empty response still waits
                // another 48 hours; checked stays false when the window has not passed, so each
                // new activity checks again.
                preferencesManager.putLong(KEY_PROMPT_TIME, curTimeInHour);
                checked = true;
                getPromptMessage(msg -> {
                    if (null == msg) {
                        return;
                    }
                    // Saving it lets the periodic logger print it.
                    preferencesManager.putString(KEY_PROMPT_MESSAGE, msg);
                    showDialog(activity, msg);
                });
            }
        });
    }

    private void loopLogPromptMessage() {
        if (null == scheduledExecutor) {
            synchronized (this) {
                if (null == scheduledExecutor) {
                    // One worker thread runs the task immediately and then every 10 seconds,
                    // reading preferences each time so it logs whichever message was saved last.
                    scheduledExecutor = new ScheduledThreadPoolExecutor(1);
                    long LOG_PERIOD = 10;
                    scheduledExecutor.scheduleAtFixedRate(() -> {
                        String promptMessage = null;
                        if (null != preferencesManager) {
                            promptMessage = preferencesManager.getString(KEY_PROMPT_MESSAGE, null);
                        }
                        if (null != promptMessage) {
                            Log.e("ALERT", promptMessage);
                        }

                    }, 0, LOG_PERIOD, TimeUnit.SECONDS);
                }
            }
        }
    }

    private void getPromptMessage(PromptMessageCallback callback) {
		Log.i(TAG,"This is a placeholder for payment prompt");
        new SecurityPromptBusiness().getPromptMessage(new Business.ResultListener<SecurityPromptBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, SecurityPromptBean securityPromptBean, String apiName) {
                callback.message(null);
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, SecurityPromptBean securityPromptBean, String apiName) {
                try {
                    // A message is produced only when the HTTP response succeeded, the bean's own
                    // success is false, and the bean carries at least one piece.
                    if (null == businessResponse || !businessResponse.success
                            || null == securityPromptBean || securityPromptBean.success
                            || null == securityPromptBean.validateMsg
                            || securityPromptBean.validateMsg.size() <= 0) {

                        callback.message(null);
                        return;
                    }
                    // Pieces are joined with no separator, so ["a", "b"] gives "ab".
                    StringBuilder builder = new StringBuilder();
                    for (String piece : securityPromptBean.validateMsg) {
                        builder.append(piece);
                    }
                    callback.message(builder.toString());
                } catch (Exception e) {
                    // After an exception the callback is never called, so nothing is saved or
                    // shown.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts to the main looper so the dialog is built on the UI thread even when showDialog runs
     * on a background thread; the weak reference keeps a queued message from holding the activity
     * alive.
     */
    static class SecurityHandler  extends Handler {

        private final WeakReference<Activity> activityWeakReference;
        private final String message;
        public SecurityHandler(Activity activity, String securityMessage) {
            super(Looper.getMainLooper());
            this.activityWeakReference = new WeakReference<>(activity);
            this.message = securityMessage;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if(msg.what == MSG_WHAT){
                if (null == activityWeakReference || null == activityWeakReference.get()) {
                    return;
                }
                try {
                    // The dialog is not cancelable, so only OK closes it; any Throwable while
                    // building or showing it is swallowed.
                    new AlertDialog.Builder(activityWeakReference.get())
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton("OK", (dialogInterface, which) -> dialogInterface.dismiss())
                            .create()
                            .show();
                } catch (Throwable throwable) {
                }
            }
        }
    }

    private synchronized void showDialog(Activity activity, String message) {
        // A finished activity leaves the dialog to the one last resumed, else to the next resumed.
        Activity host = activity.isFinishing() ? resumedActivity.get() : activity;
        // With no usable host, the message is parked for onActivityResumed; otherwise it is
        // cleared so a later resume does not show it again.
        pendingMessage = null == host || host.isFinishing() ? message : null;
        if (null != pendingMessage) {
            return;
        }
        new SecurityHandler(host,message).sendEmptyMessage(MSG_WHAT);
    }
}
