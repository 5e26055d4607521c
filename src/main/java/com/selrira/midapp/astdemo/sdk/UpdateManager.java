/*
 * Connects the update SDK to an activity. It owns the UpdateListener that posts its messages to
 * the given Handler, and it forwards start-update and open-info-URL requests to the AstUpdate
 * object. setAstUpdate must be called before either request, because mUpdate starts out null.
 */
package com.selrira.midapp.astdemo.sdk;

import android.app.Activity;
import android.os.Handler;

import com.selrira.midapp.ast.api.AstUpdate;
import com.selrira.midapp.astdemo.util.D;
import com.soltatec.vakifbankandroid.AppData;

public class UpdateManager
{
    private final String ID = D.getTag(this);
    private final String ID_COMM = this.ID + D.TAG_COMM;

    /**
     * Package-visible so that UpdateListener can post messages to it.
     */
    Handler mHandler;
    Activity mActivity;
    private AstUpdate mUpdate;
    private UpdateListener mUpdateListener;



    public UpdateManager(Activity activ, Handler handler) throws Exception
    {
        this.mActivity = activ;
        this.mUpdateListener = new UpdateListener(this);
        this.mHandler = handler;
    }

    public void sdkDoStartUpdate()
    {
        D.debug(D.EX_D, this.ID_COMM + "sdkDoStartUpdate", null);
        this.mUpdate.doStartUpdate(AppData.INSTANCE.appDeviceType);
    }

    public void sdkDoOpenInfoUrl()
    {
        D.debug(D.EX_D, this.ID_COMM + "sdkDoOpenInfoUrl", null);
        this.mUpdate.doOpenInfoUrl(AppData.INSTANCE.appDeviceType);
    }

    public UpdateListener getUpdateListener()
    {
        return this.mUpdateListener;
    }

    public void setAstUpdate(AstUpdate update)
    {
        this.mUpdate = update;
    }
}
