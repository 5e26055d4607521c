/*
 * Key made of a device operation and a paging position. The operation is compared by identity and
 * the page size and index by value; the one-argument form sets both page numbers to 0.
 */
package com.selrira.midapp.ast.sdk.comm;

import unnamed.DeviceOperation;

public final class RefKey {

    public final DeviceOperation ref;

    public final int pageIndex;

    public final int pageSize;

    /**
     * Equals a paged key only if that key also has size 0 and index 0.
     */
    public RefKey(final DeviceOperation ref) {
        this.ref = ref;
        this.pageIndex = 0;
        this.pageSize = 0;
    }

    /**
     * Takes page size before page index, the reverse of the field order, so swapped arguments
     * silently make a different key.
     */
    public RefKey(final DeviceOperation ref, final int pageSize, final int pageIndex) {
        this.ref = ref;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    @Override
    public final boolean equals(final Object object) {
        boolean ret = false;

        if (object instanceof RefKey) {
            final RefKey other = (RefKey) object;

            // ref is compared with ==, so two distinct DeviceOperation objects give unequal keys
            // even if they are equal.
            if ((this.ref == other.ref) && (this.pageIndex == other.pageIndex) && (this.pageSize == other.pageSize)) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        // use 17 as first object of result and 31 for multiplication between elements
        int result = 17;
        // ref must not be null here. For ref hash h, index 2 and size 10 the result is ((527 + h)
        // * 31 + 2) * 31 + 10.
        result = prime * result + this.ref.hashCode();
        result = prime * result + this.pageIndex;
        result = prime * result + this.pageSize;
        return result;
    }

    @Override
    public final String toString() {
        return this.ref.toString();
    }
}
