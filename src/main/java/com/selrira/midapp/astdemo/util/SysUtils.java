/*
 * Static helpers for the demo's activities. They cover typed SharedPreferences reads and writes,
 * getting and setting view text, checkbox and background state by view id, reading raw resources,
 * parsing certificates, formatting bytes as grouped decimal digits and listing config bundle
 * folders in the assets. Nearly every helper catches its own exceptions and logs them through D at
 * error level. It then returns a fallback such as the given default, "", false or null instead of
 * throwing.
 */
package com.selrira.midapp.astdemo.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralririx.mobile.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class SysUtils
{
    /**
     * getTag needs an instance, so a throwaway SysUtils is created only to supply its class name.
     */
    private static final String ID = D.getTag(new SysUtils());

    public static String loadPreference(SharedPreferences prefs, String prefName, String prefDefault)
    {
        // Starts from the default so that a read which throws still returns it, for example when
        // the stored value has another type.
        String value = prefDefault;

        try {
            value = prefs.getString(prefName, prefDefault);
        } catch (Exception exPrefs) {
            D.debug(D.EX_E, ID, exPrefs);
        }

        return value;
    }

    public static int loadPreferenceInt(SharedPreferences prefs, String prefName, int prefDefault)
    {
        int value = prefDefault;

        try {
            value = prefs.getInt(prefName, prefDefault);
        } catch (Exception exPrefs) {
            D.debug(D.EX_E, ID, exPrefs);
        }

        return value;
    }

    public static boolean loadPreferenceBool(SharedPreferences prefs, String prefName, boolean prefDefault)
    {
        boolean value = prefDefault;

        try {
            value = prefs.getBoolean(prefName, prefDefault);
        } catch (Exception exPrefs) {
            D.debug(D.EX_E, ID, exPrefs);
        }

        return value;
    }

    public static String loadRawResource(Context appContext, int ressId)
    {
        InputStream inputReader = appContext.getResources().openRawResource(ressId);

        ByteArrayOutputStream ostream = new ByteArrayOutputStream();

        // read the resource one byte at a time
        int i;
        try {
            // Reads one byte per call until -1 marks the end. On a read error, the bytes read so
            // far are kept and returned.
            i = inputReader.read();
            while (i != -1) {
                ostream.write(i);
                i = inputReader.read();
            }
        } catch (Exception e) {
            D.debug(D.EX_E, ID, e);
        } finally {
            try {
                inputReader.close();
            } catch (IOException e) {
                D.debug(D.EX_E, ID, e);
            }
        }

        // The collected bytes are decoded with the platform default charset.
        return ostream.toString();
    }

    public static void savePreference(SharedPreferences.Editor prefsEditorIn, String prefNameIn, String prefValueIn)
    {
        try {
            // Only stages the value in the editor; it is stored once the caller commits or applies
            // that editor.
            prefsEditorIn.putString(prefNameIn, prefValueIn);
        } catch (Exception exPrefs) {
            D.debug(D.EX_E, ID, exPrefs);
        }
    }

    public static void savePreferenceBool(SharedPreferences.Editor prefsEditorIn, String prefNameIn, boolean prefValueIn)
    {
        try {
            prefsEditorIn.putBoolean(prefNameIn, prefValueIn);
        } catch (Exception exPrefs) {
            D.debug(D.EX_E, ID, exPrefs);
        }
    }

    public static void savePreferenceInt(SharedPreferences.Editor prefsEditorIn, String prefNameIn, int prefValueIn)
    {
        try {
            prefsEditorIn.putInt(prefNameIn, prefValueIn);
        } catch (Exception exPrefs) {
            D.debug(D.EX_E, ID, exPrefs);
        }
    }

    public static void setViewText(Activity parentIn, int viewId, String txtIn)
    {
        // A null text leaves the view unchanged instead of clearing it.
        if (null == txtIn)
            return;

        try {
            TextView txtView = (TextView) parentIn.findViewById(viewId);
            if (txtView != null) {
                txtView.setText(txtIn);
            }
        } catch (Exception exSystem) {
            D.debug(D.EX_E, ID, exSystem);
        }
    }

    public static void setBackgroundDrawable(Activity parentIn, int viewId, int bg)
    {
        try
        {
            LinearLayout view = (LinearLayout) parentIn.findViewById(viewId);
            if (view != null) view.setBackgroundResource(bg);
        } catch (Exception exSystem)
        {
            D.debug(D.EX_E, ID, exSystem);
        }
    }

    public static String getViewText(Activity parentIn, int viewId)
    {
        String value = "";
        try {
            View viewEdit = parentIn.findViewById(viewId);
            if (null != viewEdit) {
                // EditText and other TextView subclasses take this branch. Any other view is
                // treated as a Spinner whose selected item must be a String; a failed cast is
                // logged and yields "".
                if (viewEdit instanceof TextView)
                    value = ((TextView) viewEdit).getText().toString();
                else
                    value = (String) ((Spinner) viewEdit).getSelectedItem();
            }
        } catch (Exception exSystem) {
            D.debug(D.EX_E, ID, exSystem);
        }

        return value;
    }

    public static void setCheckBoxBool(Activity parentIn, int viewIdIn, boolean valueIn)
    {
        try {
            CheckBox box = (CheckBox) parentIn.findViewById(viewIdIn);
            if (box != null) {
                box.setChecked(valueIn);
            }
        } catch (Exception exSystem) {
            D.debug(D.EX_E, ID, exSystem);
        }
    }

    public static boolean getCheckBoxBool(Activity parentIn, int viewIdIn)
    {
        boolean value = false;
        try {
            View view = parentIn.findViewById(viewIdIn);
            // A missing view, or one that is not a CheckBox, reads as false.
            if (view != null && view instanceof CheckBox) {
                value = ((CheckBox) view).isChecked();
            }
        } catch (Exception exSystem) {
            D.debug(D.EX_E, ID, exSystem);
        }

        return value;
    }

    /*
     * Builds X509Certificate objects from their byte representation and
     * returns the last one; null on any error
     */
    public static X509Certificate getCertificateFromByteArray(byte[] certByteArray)
    {
        X509Certificate ca = null;
        try {
            BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(certByteArray));
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Each generateCertificate call consumes one certificate from the stream. The loop
            // therefore walks through concatenated certificates while bytes remain, overwriting ca
            // each time.
            while (bis.available() > 0) {
                ca = (X509Certificate) cf.generateCertificate(bis);
            }

        } catch (Exception ex) {
            D.debug(D.EX_E, ID, ex);
            return null;
        }
        return ca;
    }

    public static String toDecimal(byte[] buf)
    {
        String sData = "";
        if (buf != null) {
            // BigInteger reads the bytes as a signed big-endian two's complement number. A first
            // byte of 0x80 or above therefore gives a negative value with a leading minus sign.
            sData = new BigInteger(buf).toString(10);

            int nLength = sData.length();
            StringBuffer stringBuffer = new StringBuffer(nLength / 4 + nLength - 1);

            // split the string into blocks of 4 characters
            stringBuffer.append(sData.charAt(0));
            // A dash goes before every fourth character counted from the start, so "123456789"
            // becomes "1234-5678-9". The minus sign of a negative value counts as one of those
            // characters.
            for (int i = 1; i < nLength; i++) {
                if (i % 4 == 0) {
                    stringBuffer.append("-");
                }
                stringBuffer.append(sData.charAt(i));
            }

            sData = stringBuffer.toString();
        }

        return sData;

    }

    static public String[] getConfigBundles(Context context) {
        String[] configBundles = null;

        try {
            AssetManager assetManager = context.getAssets();
            // Lists only the top level of the assets folder; an empty listing returns null.
            String[] files = assetManager.list("");
            if(files.length == 0) return (configBundles);
            List<String> bundleList = new ArrayList<String>();
            for (String filename : files) {
                // entries that cannot be opened as files are directories
                try {
                    assetManager.open(filename);
                    D.debug(D.EX_D, ID + "assets file: " + filename, null);
                } catch (IOException ignored) {
                    D.debug(D.EX_D, ID + "assets dir: " + filename, null);
                    // Only directories whose name starts with "config-" are collected, and they
                    // keep their listing order.
                    if(filename.startsWith("config-")) bundleList.add(filename);
                }
            }

            String defItem = context.getResources().getString(R.string.dlg_cfg_config_bundle_default);

            // The default entry from the string resources always goes first, so a non-null result
            // has at least one element; for example, two config- folders give three entries.
            bundleList.add(0, defItem);

            configBundles = new String[bundleList.size()];
            bundleList.toArray(configBundles);
        } catch (Exception ex) {
            D.debug(D.EX_E, ID, ex);
        }

        return configBundles;
    }



}
