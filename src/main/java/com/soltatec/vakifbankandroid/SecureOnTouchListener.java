package com.soltatec.vakifbankandroid;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/*
 * Consumes touches that were delivered while another window obscured this one.
 */

public class SecureOnTouchListener implements View.OnTouchListener{
    
	Context ctx;
  
    public SecureOnTouchListener(Context act){
        ctx = act;
    }

    /**
     * Returns true, which consumes the event, only when the system flags the window as obscured.
     * Unobscured touches go on to the view as normal.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event){
    	boolean overlay;
        // Detect if there is an overlay
        if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
            	Log.e("KB", "This touch was obscured!");
            }
            overlay = true;
        } else {
            overlay = false;
        }

        return overlay;
    }
}
