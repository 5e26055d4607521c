package unnamed;

import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Delegates a task that provides a map with byte data,
 * accessed by type {@link AstInformationKey}.
 */
public final class InformationMapAction extends BaseTask {

    /**
     * The data map contained by the task.
     */
    private HashMap<AstInformationKey, byte[]> informations;

    /**
     * Constructor with task data.
     * 
     * @param data
     *            the map contained by the task
     */
    public InformationMapAction(HashMap<AstInformationKey, byte[]> data) {
        super();
        this.informations = data;
    }

    @Override
    public void execute() throws CommException {
        ((DeviceSession) callback).sendDeviceInformation(informations);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof InformationMapAction)) {
            return false;
        }
        InformationMapAction that = (InformationMapAction) obj;
        // A size mismatch ends the check early, so the nested key scan below only runs on maps
        // with the same number of entries.
        if (this.informations.entrySet().size() != that.informations.entrySet().size()) {
            return false;
        }
        for (AstInformationKey thisKey : this.informations.keySet()) {
            boolean keyFound = false;
            for (AstInformationKey thatKey : that.informations.keySet()) {
                // Identity comparison is enough because the keys are enum constants.
                if (thisKey == thatKey) {
                    keyFound = true;
                    // The length check returns early for arrays of different sizes; Arrays.equals
                    // below would reach the same result.
                    if (this.informations.get(thisKey).length != that.informations.get(thatKey).length) {
                        return false;
                    }
                    if (!Arrays.equals(this.informations.get(thisKey), that.informations.get(thatKey))) {
                        return false;
                    }
                }
            }
            // A key missing from the other map makes the maps unequal, even when the sizes match.
            if (!keyFound) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        // HashMap iteration order can differ between two maps with equal content, so the
        // entries are combined by addition, which does not depend on that order.
        int result = 17;
        for (AstInformationKey key : this.informations.keySet()) {
            result += key.hashCode() ^ java.util.Arrays.hashCode(this.informations.get(key));
        }
        return result;
    }
}
