/*
 * Chained logger whose append methods each send one text piece to the native log through
 * InterfaceNative.nb_16 as a null-terminated byte string. A log line is built by beginThreadBlock,
 * any number of append calls, then newLine. Each method is synchronized on the single LOG
 * instance, but a chain is several separate calls, so chains from different threads can
 * interleave. The native library is loaded once, when LOG is first used, and the outcome is stored
 * in AstSdkImpl.nativeLoaded.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.InterfaceNative;

/**
 * Tag based logger that forwards its output to the native log.
 */
public enum Logger {

    /**
     * LOG is just a support for the Java/native glue code to have debug info
     * in the native C logging.
     */
    LOG;
    
    private InterfaceNative nativeLog;
    
    private Logger() {
        this.nativeLog=new InterfaceNative();
        
        // Any Throwable, including UnsatisfiedLinkError, is caught so a failed library load does
        // not abort enum initialization; the flag records which case happened.
        try {
            System.loadLibrary("nb");
            AstSdkImpl.nativeLoaded=true;
        } catch (Throwable pT) {
            AstSdkImpl.nativeLoaded=false;
        }
    }
    
    private void write(String pS){
    	nativeLog.nb_16(CommonUtils.toNullTerminatedBytes(pS));
    };

    public synchronized Logger appendDouble(double pD) {
        write(Double.toString(pD));
        return this;
    }

    /**
     * Codes are written as "$" plus the number, e.g. 644 becomes "$644"; appendVariable uses "$$"
     * as its prefix instead.
     */
    public synchronized Logger appendCode(int pCode) {
        write("$"+pCode);
        return this;
    }

    public synchronized <E extends Enum<E>> Logger appendEnum(E pE) {
        if(pE==null){
            write("null");
        }else{
            write(pE.toString());
        }
        return this;
    }

    public synchronized Logger appendString(String pString) {
        write(pString);
        return this;
    }

    /**
     * Builds text in the layout of a standard stack trace: the throwable, one "at" line per frame,
     * then its cause chain. The lock on the throwable is held while its trace and cause are read.
     */
    public synchronized Logger appendThrowable(Throwable pT) {
        if(pT==null){
            write(null);
            return this;
        }
        StringBuilder sb=new StringBuilder();
        synchronized (pT) {
            sb.append(pT.toString());
            StackTraceElement[] stackTraceElements=pT.getStackTrace();
            for (int i=0; i < stackTraceElements.length; i++) {
                sb.append("\n\tat " + stackTraceElements[i]);
            }

            Throwable cause=pT.getCause();
            if (cause != null)
                appendCauses(sb, cause, stackTraceElements);
        }
        write(sb.toString());
        return this;
    }
    
    /**
     * For each cause, frames matching the tail of the enclosing trace are counted and left out.
     * E.g. a cause with 5 frames whose last 3 equal the parent's last 3 prints 2 frames and then
     * "... 3 more". The cause then becomes the parent for the next level.
     */
    private static void appendCauses(StringBuilder sb, Throwable t, StackTraceElement[] parentElements) {
        
        do {
            StackTraceElement[] subElements=t.getStackTrace();
            int m=subElements.length - 1;
            int n=parentElements.length - 1;
            while ((m >= 0) && (n >= 0) && subElements[m].equals(parentElements[n])) {
                m--;
                n--;
            }
            int framesInCommon=subElements.length - 1 - m;
            sb.append("\nCaused by: " + t);
            for (int i=0; i <= m; i++)
                sb.append("\n\tat " + subElements[i]);
            if (framesInCommon != 0)
                sb.append("\n\t... " + framesInCommon + " more");
            parentElements=subElements;
            t=t.getCause();
        } while (t != null);
    }

    public synchronized Logger appendBoolean(boolean pBoolean) {
        write(Boolean.toString(pBoolean));
        return this;
    }

    public synchronized void newLine() {
        nativeLog.nb_16(CommonUtils.toNullTerminatedBytes("\n"));
    }

    public synchronized  Logger appendInt(int pI) {
        write(Integer.toString(pI));
        return this;
    }

    public synchronized Logger appendText(String pString) {
        write(pString);
        return this;
    }

    public synchronized Logger appendVariable(String pString) {
        write("$$"+pString);
        return this;
    }

    /**
     * Starts a line with the tag, a code, the current thread's name and a second code.
     */
    public synchronized Logger beginThreadBlock(String pBase) {
        write(pBase);
        appendCode(644);
        write(Thread.currentThread().getName());
        appendCode(645);
        return this;
    }

}
