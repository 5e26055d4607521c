/*
 * Sends HTTP requests through native calls keyed by the id of the thread that created the channel,
 * and can keep cookies in step with Android's CookieManager. transfer takes a lock and checks that
 * the channel is connected and that the caller is the creating thread. On its first successful
 * pass it waits for InterfaceNative.thread, then loads trusted certificates and runs native init.
 * It then swaps in stored cookies, makes the native transfer and maps the return code to an
 * AstTransferStatus. A finally block collects the received data and headers on every outcome.
 * closeConnection, release and cancelTransfer stop or free native state for the same thread id.
 */
package unnamed;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.selrira.midapp.ast.api.astchannel.AstChannel;
import com.selrira.midapp.ast.api.astchannel.AstHttpMethod;
import com.selrira.midapp.ast.api.astchannel.AstRequest;
import com.selrira.midapp.ast.api.astchannel.AstResponse;
import com.selrira.midapp.ast.api.astchannel.AstTransferStatus;
import com.selrira.midapp.ast.sdk.comm.AppContext;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.InterfaceNative;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class NativeChannel
    implements AstChannel
{
    private final static String TAG = CommonUtils.classSimpleName(NativeChannel.class);

    /**
     * A single native interface is shared by every channel; each call on it passes this channel's
     * thread id.
     */
    private static InterfaceNative nativeInterface = new InterfaceNative();

    /**
     * Static, so the cookie-sync setting applies to all channels; it is changed through
     * setCookieSync.
     */
    private static boolean cookieSyncEnabled = true;

    /**
     * Becomes true only after native init in transfer succeeds, so a failed attempt is retried on
     * the next transfer.
     */
    private boolean initialized;

    /**
     * Held for the whole of a transfer; release uses tryLock on it to tell whether a transfer is
     * running.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * The id of the constructing thread. transfer and closeConnection return WRONG_THREAD from any
     * other thread, and every native call is keyed by this id.
     */
    private long threadId;
    /**
     * Cleared by closeConnection and release; once false, transfer answers CONN_CLOSED without any
     * native call.
     */
    private Boolean connected = true;
    /**
     * Keyed by thread id and shared with whoever passed it in; closeConnection removes this
     * channel while synchronized on the map itself.
     */
    private HashMap<Long, AstChannel> channels;

    public NativeChannel(HashMap<Long, AstChannel> channels)
    {
        threadId = Thread.currentThread().getId();
        this.channels = channels;
        this.initialized = false;
        this.connected = true;
    }

    public static void clearCookies()
    {
        CookieSyncManager syncManager = CookieSyncManager.createInstance(AppContext.INSTANCE.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        // The native side gets the current sync flag before any cookies are removed.
        nativeInterface.nb_13(cookieSyncEnabled);
        // Removal is repeated with a sync every 100 ms until the manager reports no cookies; an
        // interrupted sleep is logged and the loop goes on.
        while(cookieManager.hasCookies())
        {
            cookieManager.removeAllCookie();
            syncManager.sync();
            try
            {
                Thread.sleep(100);
            }
            catch(InterruptedException e)
            {
                Logger.LOG.beginThreadBlock(TAG).appendCode(116).newLine();
            }
        }
    }

    /**
     * Applies the Set-Cookie lines of a response header to the cookie manager for the request URL.
     */
    private static void storeCookies(AstRequest astRequest, List<String> headerLines)
    {
        CookieSyncManager syncManager = CookieSyncManager.createInstance(AppContext.INSTANCE.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        for(String headerLine : headerLines)
        {
            if(headerLine.startsWith("Set-Cookie:"))
            {
                // 11 is the length of Set-Cookie:, and the rest is trimmed, so the line
                // Set-Cookie: a=1; Path=/ stores a=1; Path=/ for the request URL.
                String cookiesValue = headerLine.substring(11).trim();
                Logger.LOG.beginThreadBlock(TAG).appendCode(115).newLine();
                cookieManager.setCookie(astRequest.getUrl(), cookiesValue);
            }
        }
        // A single sync follows all header lines.
        syncManager.sync();
    }

    public static void setCookieSync(boolean useCookieSync)
    {
        // clear cookies before setting up cookie sync value
        clearCookies();

        // The flag changes only after clearing, so clearCookies still passes the old value to
        // native code before nb_13 gets the new one.
        cookieSyncEnabled = useCookieSync;

        nativeInterface.nb_13(useCookieSync);
    }

    @Override
    public AstResponse transfer(AstRequest astRequest)
    {
        HttpResponse response;
        HttpResponseBuilder builder = new HttpResponseBuilder();
        Logger.LOG.beginThreadBlock(TAG).appendCode(110).newLine();
        // Every branch below unlocks before returning; the lock is held across the native transfer
        // and the response collection.
        lock.lock();
        if(!connected)
        {
            // A closed channel answers CONN_CLOSED with HTTP code -1 and internal error 2, and
            // makes no native call.
            Logger.LOG.beginThreadBlock(TAG).appendText(AstTransferStatus.CONN_CLOSED.name())
                    .appendCode(111).appendDouble(threadId).newLine();
            response = builder.setStatus(AstTransferStatus.CONN_CLOSED)
                    .setHttpCode(-1)
                    .setInternalError(2)
                    .build();
            lock.unlock();
        }
        else
        {
            // Only the constructing thread may transfer; any other thread gets WRONG_THREAD with
            // HTTP code -1.
            if(Thread.currentThread().getId() != threadId)
            {
                Logger.LOG.beginThreadBlock(TAG).appendText(AstTransferStatus.WRONG_THREAD.name())
                        .appendCode(112).appendDouble(threadId).newLine();
                response = builder.setStatus(AstTransferStatus.WRONG_THREAD)
                        .setHttpCode(-1)
                        .build();
                lock.unlock();
            }
            else
            {
                try
                {
                    // First transfer on this channel: native init runs here and is skipped on
                    // later calls.
                    if(!initialized)
                    {
                        try
                        {
                            // Waits for the shared InterfaceNative.thread to finish; an error
                            // stored on it becomes INTERNAL_ERROR carrying that error's subCode.
                            InterfaceNative.thread.join();
                        }
                        catch(InterruptedException e)
                        {
                            Logger.LOG.beginThreadBlock(TAG).appendText(e.getMessage()).newLine();
                            ChannelException exception = new ChannelException(AstTransferStatus.INTERNAL_ERROR, 9997);
                            throw exception;

                        }
                        CommException thrError = InterfaceNative.thread.getError();
                        if(thrError != null)
                        {
                            Logger.LOG.beginThreadBlock(TAG).appendText(thrError.toString()).newLine();
                            ChannelException exception = new ChannelException(AstTransferStatus.INTERNAL_ERROR, thrError.subCode);
                            throw exception;
                        }

                        //first read trusted certs and then call init
                        byte[] certs;
                        try
                        {
                            // The trusted certificates must be read before the native init call,
                            // which receives them; a failed read becomes INVALID_PARAMETER.
                            certs = ConfigStorage.INSTANCE.readTrustedCerts();
                        }
                        catch(IOException e)
                        {
                            Logger.LOG.beginThreadBlock(TAG).appendText(ChannelErrorCode.TRUSTED_CERTS_PEM_READ_ERROR.toString()).newLine();
                            ChannelException exception = new ChannelException(AstTransferStatus.INVALID_PARAMETER, ChannelErrorCode.TRUSTED_CERTS_PEM_READ_ERROR.code);
                            throw exception;
                        }
                        int ret = nativeInterface.nb_11(threadId, ComponentType.AST_CHANNEL.code, certs);
                        Logger.LOG.beginThreadBlock(TAG).appendCode(125).appendInt(ret).newLine();
                        // An init result of 0 is success; 15 maps to INTERNAL_ERROR and any other
                        // non-zero value to INVALID_PARAMETER, each carrying the code.
                        if(ret == 15)
                        {
                            ChannelException exception = new ChannelException(AstTransferStatus.INTERNAL_ERROR,ret);
                            throw exception;
                        }
                        else if(ret != 0)
                        {
                            ChannelException exception = new ChannelException(AstTransferStatus.INVALID_PARAMETER, ret);
                            throw exception;
                        }
                        initialized = true;
                    }
                    
                    boolean httpPost = astRequest.getHttpMethod() == AstHttpMethod.POST;
                    List<String> httpHeader = astRequest.getHeader();
                    // With cookie sync on, every header line starting with Cookie:
                    // (case-sensitive) is removed from the list getHeader returned. One line built
                    // from the cookie manager for the URL is then added, so the request carries
                    // only stored cookies, and none at all if the manager has none.
                    if(cookieSyncEnabled)
                    {
                        CookieSyncManager syncManager = CookieSyncManager.createInstance(AppContext.INSTANCE.getContext());
                        CookieManager cookieManager = CookieManager.getInstance();
                        syncManager.sync();
                        String cookies = cookieManager.getCookie(astRequest.getUrl());
                        Iterator<String> headerIterator = httpHeader.iterator();
                        while(headerIterator.hasNext())
                        {
                            if(headerIterator.next().startsWith("Cookie:"))
                            {
                                headerIterator.remove();
                            }
                        }
                        if(cookies != null)
                        {
                            String fullCookie = "Cookie: " + cookies;
                            Logger.LOG.beginThreadBlock(TAG).appendCode(117)
                                    .appendText(astRequest.getUrl()).newLine();
                            httpHeader.add(fullCookie);
                        }
                    }
                    // The header list becomes a String array and the URL a null-terminated byte
                    // array for the native call, which also gets the body, the timeout and a POST
                    // flag.
                    String[] nativeHeader = httpHeader.toArray(new String[httpHeader.size()]);
                    byte[] uByteUrl = CommonUtils.toNullTerminatedBytes(astRequest.getUrl());
                    int ret = nativeInterface.nb_3a(threadId, uByteUrl, astRequest.getSendData(),
                            astRequest.getTimeout(), httpPost, nativeHeader);

                    // Native return codes are mapped to statuses in this order, and each failure
                    // throws a ChannelException that the catch below records on the builder.
                    if(ret == 151 || ret == 158 || ret == 159 || ret == 160 || ret == 183)
                    {
                        Logger.LOG.beginThreadBlock(TAG).appendCode(118)
                                .appendInt(ret).newLine();
                        ChannelException exception = new ChannelException(AstTransferStatus.SSL_ERROR,ret);
                        throw  exception;
                    }
                    else if(ret == 128)
                    {
                        Logger.LOG.beginThreadBlock(TAG).appendCode(119)
                                .appendInt(ret).newLine();
                        ChannelException exception = new ChannelException(AstTransferStatus.CONN_TIMEOUT, ret);
                        throw exception;
                    }
                    else if(ret == 106)
                    {
                        Logger.LOG.beginThreadBlock(TAG).appendCode(120)
                                .appendInt(ret).newLine();
                        ChannelException exception = new ChannelException(AstTransferStatus.CONN_FAILED, ret) ;
                        throw exception;
                    }
                    else if(ret == 142)
                    {
                        Logger.LOG.beginThreadBlock(TAG).appendCode(121)
                                .appendInt(ret).newLine();
                        ChannelException exception = new ChannelException(AstTransferStatus.CONN_ABORTED,ret);
                        throw exception;
                    }
                    else if(ret == 2)
                    {
                        Logger.LOG.beginThreadBlock(TAG).appendCode(122)
                                .appendInt(ret).newLine();
                        ChannelException exception = new ChannelException(AstTransferStatus.CONN_CLOSED,ret);
                        throw exception;
                    }
                    else if(ret > 1000)
                    {
                        // Values above 1000 carry an HTTP status offset by 1000; for example 1404
                        // is reported as HTTP_STATUS with error code 1404 and HTTP status 404.
                        Logger.LOG.beginThreadBlock(TAG).appendCode(123)
                                .appendInt(ret).newLine();
                        ChannelException exception = new ChannelException(AstTransferStatus.HTTP_STATUS,ret,ret-1000);
                        throw exception;
                    }
                    else if(ret != 0)
                    {
                        // Any other non-zero code becomes INTERNAL_ERROR; 0 falls through as
                        // success.
                        Logger.LOG.beginThreadBlock(TAG).appendCode(124)
                                .appendInt(ret).newLine();
                        ChannelException exception = new ChannelException(AstTransferStatus.INTERNAL_ERROR,ret);
                        throw exception;
                    }
                }
                catch(ChannelException exception)
                {
                    // The exception's status, error code and HTTP status go onto the builder; the
                    // HTTP status is -1 unless the three-argument constructor was used.
                    builder.setStatus(exception.status).setInternalError(exception.errorCode)
                            .setHttpCode(exception.httpStatus).build();
                }
                finally
                {
                    // Runs on success and failure alike, so whatever data and header lines the
                    // native side received go into the response, even with an error status.
                    byte[] data = nativeInterface.nb_4(threadId);
                    if(data != null)
                    {
                        builder.setReceivedData(data);
                    }
                    String[] headerLines = nativeInterface.nb_12(threadId);
                    List<String> receivedHeaderLines = Arrays.asList(headerLines);
                    builder.setHeader(receivedHeaderLines);
                    // Received Set-Cookie lines are stored only while cookie sync is on and the
                    // channel has not been closed or released.
                    if(cookieSyncEnabled && connected)
                    {
                        storeCookies(astRequest, receivedHeaderLines);
                    }
                }
                response = builder.build();
                Logger.LOG.beginThreadBlock(TAG).appendCode(113)
                        .appendText(response.toString()).newLine();
                // The lock is released before the connected check. So when release ran during this
                // transfer, found the lock busy and cleared connected, this thread makes the nb_6b
                // call once the transfer ends.
                lock.unlock();
                if(!connected)
                {
                    nativeInterface.nb_6b(threadId);
                }
                Logger.LOG.beginThreadBlock(TAG).appendCode(114).newLine();
            }
        }
        return response;
    }

    @Override
    public AstTransferStatus closeConnection()
    {
        AstTransferStatus channelCloseResult;
        // As with transfer, closing is allowed only from the constructing thread; other threads
        // get WRONG_THREAD and nothing changes.
        if(Thread.currentThread().getId() != threadId)
        {
            Logger.LOG.beginThreadBlock(TAG).appendText(AstTransferStatus.WRONG_THREAD.name())
                    .appendCode(109).appendDouble(threadId).newLine();
            channelCloseResult = AstTransferStatus.WRONG_THREAD;
        }
        else
        {
            // Marked closed before the native call, so any later transfer answers CONN_CLOSED.
            connected = false;
            nativeInterface.nb_6b(threadId);
            synchronized(channels)
            {
                channels.remove(threadId);
            }
            channelCloseResult = AstTransferStatus.OK;
        }
        return channelCloseResult;
    }

    @Override
    public void cancelTransfer()
    {
        // No thread check here, so any thread may call this with the channel's id, unlike transfer
        // and closeConnection.
        nativeInterface.nb_6a(threadId);
    }

    /**
     * Marks the channel closed, then frees native state at once; if a transfer holds the lock, it
     * instead calls nb_6a as cancelTransfer does and leaves the nb_6b call to that transfer.
     */
    public final void release()
    {
        connected = false;
        // tryLock fails only when another thread holds the lock, which transfer does for its whole
        // run; ReentrantLock lets the owning thread itself succeed.
        if (!lock.tryLock()) 
        {
            nativeInterface.nb_6a(threadId);
        } 
        else 
        {
            nativeInterface.nb_6b(threadId);
            lock.unlock();
        }
    }
    
    public final boolean isConnected()
    {
        return connected;
    }

    /**
     * Carries a transfer status, an error code and an HTTP status out of the try block in transfer
     * to the catch that copies them onto the response builder.
     */
    final class ChannelException extends Exception
    {
        AstTransferStatus status;
        int errorCode;
        int httpStatus;

        public ChannelException(AstTransferStatus status, int errorCode)
        {
            this.status = status;
            this.errorCode = errorCode;
            // The HTTP status defaults to -1, the same value the CONN_CLOSED and WRONG_THREAD
            // responses use.
            this.httpStatus = -1;
        }

        public ChannelException(AstTransferStatus status, int errorCode, int httpStatus)
        {
            this.status = status;
            this.errorCode = errorCode;
            this.httpStatus = httpStatus;
        }
    }
}
