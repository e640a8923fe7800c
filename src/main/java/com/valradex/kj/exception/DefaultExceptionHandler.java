/*
 * Handles uncaught exceptions by building a text report, posting it to a crash-report endpoint
 * through the Volley queue when the network is up, showing a toast, and then ending the process.
 * The report holds the exception message, the stack traces of each nested cause, and the top-level
 * stack trace. It also adds the package name, app version, device model, SDK and release strings,
 * a timestamp and the device id. The upload is only queued, not awaited, so the three-second sleep
 * before the kill is all the time it gets to finish.
 */
package com.valradex.kj.exception;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valradex.kj.app.MyVolley;
import com.valradex.kj.utils.common.CommonUtil;
import com.valradex.kj.utils.https.NormalPostRequest;
import com.valradex.kj.utils.log.IWLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	/**
	 * Supplies the package name, the package manager, the telephony service, the network check and
	 * the toast.
	 */
	private Context context = null;
    public static final String TAG = "DefaultExceptionHandler";
    RequestQueue requestQueue;
    
    public DefaultExceptionHandler(Context ctx) {
        context = ctx;
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        sendCrashReport(ex);

        // Show the toast
        handleException();

        // Sleep for 3 seconds
        try {
            // Gives the queued upload and the toast thread time to run before the process is
            // killed; a shorter wait lowers the chance that the report is sent.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        }

        // Kill the process
        android.os.Process.killProcess(android.os.Process.myPid());
        // This is a fallback termination in case killProcess returns without ending the process.
        System.exit(10);

    }

    private void sendCrashReport(Throwable ex) {
        StringBuffer exceptionStr = new StringBuffer();
        // If the message is null, string concatenation appends the literal text "null".
        exceptionStr.append(ex.getMessage() + "\n");

        Throwable cause = ex.getCause();
        Writer info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);

        // Walks the chain starting at the first cause. Each printStackTrace already prints that
        // cause's own "Caused by" chain, so with two nested causes the innermost one is printed
        // twice.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        String result = info.toString();
        printWriter.close();
        exceptionStr.append("\n"
                + "==========cause========\n"
                + result
                + "\n"
                + "=============exception==============\n");

        StackTraceElement[] elements = ex.getStackTrace();

        // Lists only the top-level frames, one per line. The nested causes were already captured
        // by the loop above.
        for (int i = 0; i < elements.length; i++) {
            exceptionStr.append(elements[i].toString() + "\n");
        }

        String exception = String.valueOf(exceptionStr);

        IWLog.i("exception", "exception:" + exception);
        String appname =  context.getPackageName();
        // Joins the model, the API level string and the release with commas after a fixed label.
        String osversion = "Product Model: " + android.os.Build.MODEL + ","
                + android.os.Build.VERSION.SDK + ","
                + android.os.Build.VERSION.RELEASE;

        String device = Build.MODEL;

        // getDeviceId() requires the phone-state permission, and it runs here inside the crash
        // handler itself.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        SimpleDateFormat sDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd   HH:mm:ss");
        String memo = sDateFormat.format(new Date());

        
        // When there is no network the report is dropped rather than stored for a later attempt.
        if(CommonUtil.isNetworkConnected(context))
            sendException(exception, appname, osversion, device, memo, imei);

    }

    private void sendException(String exception, String appname, String osversion, String device, String memo, String imei) {
        final String url = "https://www.clinic-service.example/webservices/android/report_crash.php";
        Map<String, String> apiParmasExceptionReport = new HashMap<String, String>();
        apiParmasExceptionReport.put("exception", exception);
        apiParmasExceptionReport.put("appname", appname);
        try {
            apiParmasExceptionReport.put("appversion", context.getPackageManager().getPackageInfo(appname, 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            apiParmasExceptionReport.put("appversion", "0.0.0.0");
            e.printStackTrace();
        }
        apiParmasExceptionReport.put("osversion", osversion);
        apiParmasExceptionReport.put("device", device);
        apiParmasExceptionReport.put("memo", memo);
        apiParmasExceptionReport.put("imei", imei);
        requestQueue = MyVolley.getRequestQueue();
        Request<JSONObject> request = new NormalPostRequest(context, url,
            new Response.Listener<JSONObject>() {
                public void onResponse(JSONObject response) {
                    IWLog.i(TAG, "response" + response.toString());
                    
                    
                }
            },
            new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    IWLog.i(TAG, "error" + error.getMessage());

                }
            }, apiParmasExceptionReport);
        // Tagging requests with this handler lets the queue cancel them by tag.
        request.setTag(this);
        requestQueue.add(request);
    }

    private void handleException() {
        new Thread() {
            @Override
            public void run() {
                // A new thread has no Looper, so one is prepared for the Toast to post to. loop()
                // then blocks this thread until the process is killed.
                Looper.prepare();
                Toast.makeText(context, "send error log", Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();
    }
}
