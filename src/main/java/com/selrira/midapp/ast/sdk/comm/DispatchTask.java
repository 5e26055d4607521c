/*
 * Task that, when executed, passes its stored error and request to the handle method of its
 * callback.
 */
package com.selrira.midapp.ast.sdk.comm;

public final class DispatchTask extends BaseTask {

    private CommException error;
    private Request       request;

    public DispatchTask(final CommException error, final Request request) {
        this.error = error;
        this.request = request;
    }

    /**
     * The callback is cast to Request, so setCallback must have received a Request before execute;
     * anything else throws ClassCastException, and null throws NullPointerException.
     */
    @Override
    public final void execute() {
        ((Request) this.callback).handle(this.error, this.request);
    }

    @Override
    public final boolean equals(final Object object) {
        // True only when the errors match by code and subCode and the request is the same object.
        // The error must not be null, since it is dereferenced.
        boolean defaultResult = false;
        boolean ret;
        if (!(object instanceof DispatchTask)) {
            ret = defaultResult;
        } else {
            ret = defaultResult;
            if (this.error.equals(((DispatchTask) object).error)) {
                ret = defaultResult;
                if (this.request == ((DispatchTask) object).request) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    @Override
    public final int hashCode() {
        // For error hash h and request hash r the result is 31 * (527 + h) + r, with r = 0 for a
        // null request.
        int result = 31 * (17 * 31 + this.error.hashCode());
        return (this.request != null ? this.request.hashCode() : 0) + result;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + "(" + this.error + ")";
    }
}
