/*
 * Holds a status, name, description, update type and optional numeric code as one value, with
 * equals and hashCode built over all five fields. Two such keys count as equal exactly when every
 * field matches, so they can serve as hash-based map or set keys. The four-argument constructor
 * leaves code null.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateType;

public final class UpdateStatusKey {
    protected AstStatus status;
    protected String name;
    protected String description;
    protected AstUpdateType updateType;
    protected Integer code;

    public UpdateStatusKey(AstStatus status, String name, String description, AstUpdateType updateType) {
        this.status = status;
        this.name = name;
        this.description = description;
        this.updateType = updateType;
        this.code = null;
    }

    public UpdateStatusKey(AstStatus status, String name, String description, AstUpdateType updateType, Integer code) {
        this.status = status;
        this.name = name;
        this.description = description;
        this.updateType = updateType;
        this.code = code;
    }

    @Override
    public final boolean equals(Object other) {
        if(!(other instanceof UpdateStatusKey)) {
            return false;
        } else {
            UpdateStatusKey otherKey = (UpdateStatusKey)other;
            boolean result;
            // status and updateType are dereferenced without a null check on this key, so a null
            // in either throws NullPointerException, while null name and description compare equal
            // only to null.
            if(this.status.equals(otherKey.status) && (this.name != null?this.name.equals(otherKey.name):otherKey.name == null) && (this.description != null?this.description.equals(otherKey.description):otherKey.description == null) && this.updateType.equals(otherKey.updateType)) {
                // A null code matches only a null code in the other key.
                if(this.code == null) {
                    if(this.code == otherKey.code) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    // Compares by value, so two distinct Integer objects holding the same number
                    // are equal.
                    result = this.code.equals(otherKey.code);
                }
            } else {
                result = false;
            }

            return result;
        }
    }

    @Override
    public final int hashCode() {
        // Combines the same five fields that equals compares, each step multiplying by 31. A null
        // name, description or code adds 0, so keys that are equal always hash alike.
        int initial = 17 * 31 + this.status.hashCode();
        int result = initial * 31 + (this.name != null ? this.name.hashCode() : 0);
        result = result * 31 + (this.description != null ? this.description.hashCode() : 0);
        result = result * 31 + this.updateType.hashCode();
        result *= 31;
        if(this.code != null) {
            result += this.code.hashCode();
        }

        return result;
    }

    @Override
    public final String toString() {
        // Object.toString supplies the class name and identity hash, so two equal keys print
        // differently and only the update type is shown.
        return super.toString() + "(" + this.updateType + ")";
    }
}
