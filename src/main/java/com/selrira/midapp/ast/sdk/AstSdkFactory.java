/*
 * Hands out one shared AstSdkImpl: the first call builds it, and later calls rebind the existing
 * instance to the new context and listener and run checkLibraryBuild; both paths wrap the listener
 * in LoggingSdkListener.
 */
package com.selrira.midapp.ast.sdk;

import android.content.Context;

import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.sdk.comm.LoggingSdkListener;

import unnamed.AstSdkImpl;
import unnamed.Logger;

public class AstSdkFactory {

    private static AstSdkImpl sdk = null;


    public static AstSdk getSdk(Context ctx, AstSdkListener listener) {
        Logger.LOG.beginThreadBlock("API").appendCode(681).newLine();
        try {
            if (sdk == null) {
                sdk = new AstSdkImpl(ctx, new LoggingSdkListener(listener));
            } else {
                sdk.bindListener(ctx, new LoggingSdkListener(listener));
                AstSdkImpl.checkLibraryBuild(ctx);
            }
        } catch (Throwable e) {
            // Any Throwable, Errors included, is logged and then rethrown as an unchecked
            // RuntimeException.
            Logger.LOG.beginThreadBlock("API").appendCode(682).appendThrowable(e).newLine();
            throw new RuntimeException(e);
        }
        Logger.LOG.beginThreadBlock("API").appendCode(683).newLine();

        return sdk;
    }
}
