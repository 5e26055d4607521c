/*
 * Holds one Android Context for the whole process in an enum singleton. setContext must run before
 * any getContext, which throws while no context is set.
 */
package com.selrira.midapp.ast.sdk.comm;

import android.content.Context;

public enum AppContext {

    INSTANCE;

    private Context context = null;

    public final Context getContext() {
        if (this.context == null) {
            throw new RuntimeException("No context was set.");
        }
        return this.context;
    }

    public final void setContext(final Context context) {
        this.context = context;
    }
}
