/*
 * Relays update SDK callbacks to the owning UpdateManager's Handler. Each callback packs its
 * device, status and other arguments into a Bundle, with enums stored by name, and posts it under
 * its own message code. Any exception while building or sending is logged through D and is not
 * passed back to the SDK.
 */
package com.selrira.midapp.astdemo.sdk;

import android.os.Bundle;
import android.os.Message;

import com.selrira.midapp.ast.api.AstUpdateListener;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateType;
import com.selrira.midapp.astdemo.util.D;

public class UpdateListener implements AstUpdateListener
{
    private final String ID = D.getTag(this);
    private final String ID_COMM = ID + D.TAG_COMM;

    /**
     * Owner whose mHandler receives every message. sendMessage reads mHandler only at send time,
     * so the manager's handler just has to be set before the first callback arrives.
     */
    private UpdateManager mUpdateManager;

    public UpdateListener(UpdateManager activIn)
    {
        this.mUpdateManager = activIn;
    }

    @Override
    public void onUpdateBegin(AstDeviceType deviceIn, AstUpdateStatus statusIn)
    {
        D.debug(D.EX_D, this.ID_COMM + "onUpdateBegin", null);
        try
        {
            Bundle bundle = new Bundle();
            bundle.putString("DEVICE", deviceIn.name());
            bundle.putString("STATUS", statusIn.name());

            // Code 28 is sent only from this callback. Receivers tell the callbacks apart by this
            // code alone, then read the "DEVICE" and "STATUS" keys.
            sendMessage(28, bundle);
        }
        catch (Exception exception)
        {
            D.debug(D.EX_E, this.ID, exception);
        }
    }

    @Override
    public void onOpenInfoUrlEnd(AstDeviceType deviceIn, AstUpdateStatus statusIn)
    {
        D.debug(D.EX_D, this.ID_COMM + "onOpenInfoUrlBegin", null);
        try
        {
            Bundle bundle = new Bundle();
            bundle.putString("DEVICE", deviceIn.name());
            bundle.putString("STATUS", statusIn.name());

            sendMessage(30, bundle);
        }
        catch (Exception exception)
        {
            D.debug(D.EX_E, this.ID, exception);
        }
    }

    @Override
    public void onUpdateInformationAvailable(AstDeviceType deviceIn, AstStatus statusIn, String updateUrlIn, String infoUrlIn,
            AstUpdateType typeIn, int expiresInSecondsIn)
    {
        D.debug(D.EX_D, this.ID_COMM + "onUpdateInformationAvailable", null);
        try
        {
            Bundle bundle = new Bundle();
            bundle.putString("DEVICE", deviceIn.name());
            bundle.putString("STATUS", statusIn.name());
            bundle.putString("UPDATE_URL", updateUrlIn);
            bundle.putString("INFO_URL", infoUrlIn);
            bundle.putString("UPDATE_TYPE", typeIn.name());
            // Enum arguments are stored by name(), so a null enum throws here and no message is
            // posted. The URLs are stored as given, including null.
            bundle.putInt("EXPIRES_IN_SECONDS", expiresInSecondsIn);

            sendMessage(29, bundle);
        }
        catch (Exception exception)
        {
            D.debug(D.EX_E, this.ID, exception);
        }
    }

    /**
     * A new Message per call carries the code in what and the arguments in its data Bundle. The
     * Handler then delivers it on the thread of its own Looper.
     */
    void sendMessage(int what, Bundle bundle)
    {
        try
        {
            Message msg = new Message();
            msg.what = what;
            msg.setData(bundle);
            this.mUpdateManager.mHandler.sendMessage(msg);
        }
        catch (Exception exception)
        {
            D.debug(D.EX_E, this.ID, exception);
        }
    }
}
