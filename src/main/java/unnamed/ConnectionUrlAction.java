package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;

import java.net.URL;

/**
 * Delegates a task that indicates a connection should be
 * made to the server address defined by the message content.
 */
public final class ConnectionUrlAction extends BaseTask {

    /**
     * The URL contained by the task.
     */
    private final URL url;

    /**
     * Constructor with task data.
     * 
     * @param url
     *            the URL to store
     */
    public ConnectionUrlAction(URL url) {
        super();
        this.url = url;
    }

    @Override
    public void execute() {
        ((NativeConnection) callback).connect(url);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ConnectionUrlAction)) {
            return false;
        }
        ConnectionUrlAction that = (ConnectionUrlAction) obj;

        // Two tasks with null URLs are equal, which matches hashCode using 0 for a null URL.
        if (this.url == null) {
            return that.url == null;
        }
        return this.url.equals(that.url);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // With a null URL the result is 17 * 31 + 0 = 527.
        result = result * 31 + (this.url == null ? 0 : this.url.hashCode());
        return result;
    }
    
    @Override
    public String toString() {
        return (url == null) ? this.getClass().getSimpleName() : 
            (url.getPort() == -1) ? this.getClass().getSimpleName()  + "(" + url + ")" : 
            this.getClass().getSimpleName()  + "(" + url + ":" + url.getPort() + ")";
    }
}
