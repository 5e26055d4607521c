package com.soltatec.vakifbankandroid;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

/*
 * Detect an overlay attack. Compare the current top app with the previous.
 * Show a warning if they are not the same but previously they were the same.
 */

public class TaskChecker implements Runnable {
    
	Context ctx;
    Activity act;
    ActivityManager am;
    String currentTopTask;
    String previousTopTask = "";
    String activityName;
    private Handler mHandler = new Handler();
    
    /**
     * Starts polling immediately on the main-thread handler. getRunningTasks(1).get(0) assumes at
     * least one task is returned.
     */
    TaskChecker(Context ctx, Activity act, String activityName){
        this.ctx = ctx;
        this.act = act;
        this.activityName = activityName;
        
        am = (ActivityManager) ctx.getSystemService( Context.ACTIVITY_SERVICE );
        mHandler.removeCallbacks(this);
        mHandler.post(this);
        Log.e("TaskChecker", "Checker started. Current TopTask: " + am.getRunningTasks (1).get(0).baseActivity.toString());
    }
    
    
    /**
     * Runs once a second. It finishes the activity only when the top task moves from activityName
     * to a different one. A top task that never matched triggers nothing.
     */
    @Override
    public void run(){
        currentTopTask = am.getRunningTasks(1).get(0).baseActivity.toString();

        if (!currentTopTask.equals(activityName)) {                  // Check if current top activity is not the SecureKeyboard
            if (previousTopTask.equals(activityName)) {              // Previous activity was the SecureKeyboard
                if (!currentTopTask.equals(previousTopTask)) {    // Now another task went top
                    Log.d("FAIL: ", "SECURE KEYBOARD IS NOT ON TOP! TOP ACTIVITY: " + currentTopTask);
                    String text = "SECURE KEYBOARD IS NOT ON TOP ANYMORE!\n\nTOP ACTIVITY:\n " + currentTopTask;
                    

                        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
                        exit();
                        mHandler.removeCallbacks(this);
                        act.finish();
                        return;
                }
            }
        }
        // Stored even when nothing matched, so the check always compares only consecutive polls.
        previousTopTask = currentTopTask;
        mHandler.postDelayed(this, 1000);
    }
   
    public void exit(){
        mHandler.removeCallbacks(this);
    }
    
}
