/*
 * Central logging for the app. debug sends text and an optional throwable to android.util.Log
 * under one tag, at a level chosen by the category. Debug and error entries are also appended to
 * an in-memory TextView, which getDebugText reads back. Error entries that carry a throwable also
 * raise a toast. init must run first for the toast and the text buffer; before that, those steps
 * are skipped or logged as missing.
 */
package com.selrira.midapp.astdemo.util;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

public class D
{
    public static final boolean DEBUG = true;

    public static final String TAG_COMM = "<--> ";
    private static final String TAG = "MidApp";

    public static final int EX_V = 0; // VERBOSE
    public static final int EX_D = 1; // DEBUG
    public static final int EX_I = 2; // INFO
    public static final int EX_W = 3; // WARN
    public static final int EX_E = 4; // ERROR

    private static Context appContext;
    private static TextView debugView;

    public static void init(Context cntxt)
    {
        appContext = cntxt;
        // This private TextView is only used as an appendable text buffer for getDebugText and
        // clearDebugText.
        debugView = new TextView(cntxt);
    }

    public static CharSequence getDebugText()
    {
        CharSequence ret = null;
        if (debugView != null)
            ret = debugView.getText();
        return ret;
    }

    public static void clearDebugText()
    {
        if (debugView != null)
            debugView.setText("");
    }

    public static String getTag(Object obj)
    {
        // Left-justifies the simple class name to at least seven characters. For example, "D"
        // becomes "D" plus six spaces and " - ", while "UpdateListener" is kept whole as
        // "UpdateListener - ".
        return (String.format("%-7s - ", obj.getClass().getSimpleName()));
    }

    public static void debug(int category, String txt, Throwable ex)
    {
        switch (category) {
            case EX_V:
                if (ex != null)
                    Log.v(TAG, txt, ex);
                else
                    Log.v(TAG, txt);
                break;
            case EX_I:
                if (ex != null)
                    Log.i(TAG, txt, ex);
                else
                    Log.i(TAG, txt);
                break;
            case EX_W:
                if (ex != null)
                    Log.w(TAG, txt, ex);
                else
                    Log.w(TAG, txt);
                break;
            // Any category not matched above, EX_E included, lands here. The toast and the debug
            // text show the message, the throwable and its first one or two stack frames.
            default: // EX_E:
                if (ex != null) {
                    StackTraceElement[] stackTrace = ex.getStackTrace();
                    String toast = txt + "\n-" + ex + "\n-" + stackTrace[0];
                    if (stackTrace.length > 1)
                        toast += "\n-" + stackTrace[1];

                    if (appContext != null) {
                        try {
                            Toast.makeText(appContext, toast, Toast.LENGTH_LONG).show();
                        } catch (Exception exToast) {
                            Log.e(TAG, "exception on toast! - ", exToast);
                        }
                    } else {
                        Log.e(TAG, "no context! - ", ex);
                    }

                    if (debugView != null) {
                        try {
                            debugView.append("!!ERROR!! " + toast + "\n");
                        } catch (Exception exToast) {
                            Log.e(TAG, "exception on debugView! - ", exToast);
                        }
                    } else {
                        Log.e(TAG, "no debugView! - ", ex);
                    }
                }

                if (ex != null)
                    Log.e(TAG, txt, ex);
                else
                    Log.e(TAG, txt);
                break;
            case EX_D:
                // Only debug and error entries reach the debug text; verbose, info and warn
                // entries go to the log alone.
                if (debugView != null) {
                    try {
                        debugView.append("- " + txt + "\n");
                    } catch (Exception exView) {
                        Log.e(TAG, "exception on debugView! - ", exView);
                    }
                }

                if (ex != null)
                    Log.d(TAG, txt, ex);
                else
                    Log.d(TAG, txt);
                break;
        }
    }
}
