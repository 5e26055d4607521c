/*
 * Activity whose onCreate only prints the major and minor app version integers from resources to
 * standard output; it sets no content view.
 */
package com.soltatec.vakifbankandroid;

import android.app.Activity;
import android.os.Bundle;

import com.ralririx.mobile.R;

public class TempActivity extends Activity {
    /** Called when the activity is first created. */
        @Override
        public void onCreate(Bundle savedInstanceState) 
        {
            super.onCreate(savedInstanceState);
            
            System.out.println("after variables.appVersion = " + getResources().getInteger(R.integer.app_version_major) + " - " + getResources().getInteger(R.integer.app_version_minor));

            }
}
