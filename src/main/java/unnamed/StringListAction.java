package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

import java.util.List;

/**
 * Delegates a task that reports a list of strings.
 */
public final class StringListAction extends BaseTask {

    /**
     * The list of strings contained by the task.
     */
    private final List<String> values;

    /**
     * Constructor with task data.
     * 
     * @param values
     *            the values to provide
     */
    public StringListAction(List<String> values) {
        super();
        this.values = values;
    }

    @Override
    public void execute() throws CommException {
        ((DeviceSession) callback).onDetected(values);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StringListAction)) {
            return false;
        }
        StringListAction that = (StringListAction) obj;
        
        // Two tasks with null lists are equal, but hashCode below still throws on a null list.
        if (this.values == null) {
            return that.values == null;
        }
        // Compares the lists element by element and in order, as List.equals requires.
        return this.values.equals(that.values);
    }
    
    @Override
    public int hashCode() {
        // Agrees with equals for non-null lists only.
        return values.hashCode();
    }
}
