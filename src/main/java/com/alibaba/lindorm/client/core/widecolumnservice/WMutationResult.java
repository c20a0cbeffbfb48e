/*
 * Holds the outcome of each operation in a batch of mutations. Each slot is a result object, null
 * or a Throwable, and the whole array travels over the wire through writeTo and readFrom, which
 * use the same layout in the same order. The layout is the inherited attributes, a count, then for
 * each slot an exception flag followed by either the exception's class name and shortened text or
 * a serialized object.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.ipc.LindormObject;
import com.alibaba.lindorm.client.core.ipc.LindormRawObject;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.LDRemoteException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WMutationResult extends VersionedObjectWithAttributes {

    /**
     * Character limit passed to stringifyException when an exception is serialized; it is a
     * mutable static, so a change affects every instance written afterwards.
     */
    public static int                 EXCEPTIONLENGTHLIMIT = 256;

    private Object[]           results;

    public WMutationResult() {
    }

    /**
     * Wraps a single outcome in a one-element array so the other methods can treat it as a batch.
     */
    public WMutationResult(Object results) {
        this.results = new Object[1];
        this.results[0] = results;
    }

    public WMutationResult(Object[] results) {
        this.results = results;
    }

    /**
     * Get the number of rows affected
     * 
     * @return the count of non-null results that are not exceptions
     */
    public int getNumberOfRowsAffected() {
        if (results == null) {
            return 0;
        }
        int numberOfRowsAffected = 0;
        // Example: results {WResult, null, IOException} give 1, since null slots and Throwables
        // are both skipped.
        for (Object t : results) {
            if (t == null) {
                continue;
            }
            // check if it is a exception
            if (!(t instanceof Throwable)) {
                numberOfRowsAffected++;
            }
        }

        return numberOfRowsAffected;
    }

    public Object[] getResults() {
        return this.results;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);

        // Null and empty arrays are both written as count 0, which readFrom turns into an empty
        // array, not null.
        if (this.results == null || this.results.length == 0) {
            WritableUtils.writeVInt(out, 0);
            return;
        }

        WritableUtils.writeVInt(out, this.results.length);

        for (int i = 0; i < this.results.length; i++) {
            Object obj = this.results[i];
            if (obj instanceof Throwable) {
                out.writeBoolean(true);

                Throwable t = (Throwable) obj;
                WritableUtils.writeString(out, t.getClass().getName());
                WritableUtils.writeString(out, StringUtils.stringifyException(t, EXCEPTIONLENGTHLIMIT));
            } else {
                out.writeBoolean(false);

                // A value that is neither a Throwable nor a LindormObject is written as null, with
                // LindormObject as the declared class.
                if (!(obj instanceof LindormObject)) {
                    obj = null;
                }
                LindormRawObject.writeObject(out, obj, obj != null ? obj.getClass()
                    : LindormObject.class);
            }
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);

        int len = WritableUtils.readVInt(in);
        if (len == 0) {
            this.results = new Object[0];
            return;
        }

        this.results = new Object[len];
        for (int i = 0; i < len; i++) {
            boolean isException = in.readBoolean();
            if (isException) {
                String klass = WritableUtils.readString(in);
                String desc = WritableUtils.readString(in);
                // The exception is rebuilt from its class name and text rather than read back as a
                // serialized object.
                results[i] = new LDRemoteException(klass, desc).unwrapRemoteException();
            } else {
                results[i] = LindormRawObject.readObject(in);
            }
        }
    }

    public int getEstimatedSize() {
        int size = 8;

        if (this.results != null) {
            // One unit per slot for the exception flag on top of the base of 8; only WResult slots
            // add more. Example: three slots holding one WResult estimated at 40 give 8 + 3 + 40 =
            // 51.
            size += this.results.length * 1;
            for (int i = 0; i < this.results.length; i++) {
                if (this.results[i] instanceof WResult) {
                    WResult r = (WResult) this.results[i];
                    size += r.getEstimatedSize();
                }
            }
        }

        return size;
    }
}
