package com.soltatec.helper;

import android.app.Activity;

/**
 * Base of the graphics sample screens: a plain Activity whose subclass sets a drawing View as its
 * content.
 */
public class GraphicsActivity extends Activity {
}
