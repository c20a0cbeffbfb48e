package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.core.ipc.LindormObject;
import com.alibaba.lindorm.client.core.ipc.LindormRawObject;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.LDRemoteException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Response to an upsert, delete, increase or append: the number of rows the server changed and
 * one result slot per row. A slot is a LindormObject (an {@link EmptyResult}, or the new
 * {@link com.alibaba.lindorm.client.dml.Row} of an increase or append), a Throwable when the
 * request asked for errors in the results, or null. The row count is sent on its own, since a
 * delete by condition or a failed condition changes a number of rows that the slots do not show.
 */
public class LMutationResult extends VersionedObjectWithAttributes {

    /**
     * Cap passed to stringifyException when an exception is serialized.
     */
    public static int  EXCEPTIONLENGTHLIMIT = 256;

    private int        numberOfRowsAffected;

    private Object[]   results;

    /** For deserialization */
    public LMutationResult() {
    }

    public LMutationResult(int numberOfRowsAffected, Object[] results) {
        this.numberOfRowsAffected = numberOfRowsAffected;
        this.results = results;
    }

    public int getNumberOfRowsAffected() {
        return numberOfRowsAffected;
    }

    /**
     * Never null after readFrom; an empty array when there are no slots.
     */
    public Object[] getResults() {
        return results;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVInt(out, numberOfRowsAffected);

        // A null array and an empty array both go out as count 0.
        if (results == null || results.length == 0) {
            WritableUtils.writeVInt(out, 0);
            return;
        }
        WritableUtils.writeVInt(out, results.length);
        for (Object obj : results) {
            // A boolean tag first: true means a class name and a message follow, false an object.
            if (obj instanceof Throwable) {
                out.writeBoolean(true);
                Throwable t = (Throwable) obj;
                WritableUtils.writeString(out, t.getClass().getName());
                WritableUtils.writeString(out, StringUtils.stringifyException(t, EXCEPTIONLENGTHLIMIT));
            } else {
                out.writeBoolean(false);
                // Values that are not LindormObjects are written as null.
                if (!(obj instanceof LindormObject)) {
                    obj = null;
                }
                LindormRawObject.writeObject(out, obj, obj != null ? obj.getClass() : LindormObject.class);
            }
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        numberOfRowsAffected = WritableUtils.readVInt(in);

        int len = WritableUtils.readVInt(in);
        results = new Object[len];
        for (int i = 0; i < len; i++) {
            if (in.readBoolean()) {
                String klass = WritableUtils.readString(in);
                String desc = WritableUtils.readString(in);
                results[i] = new LDRemoteException(klass, desc).unwrapRemoteException();
            } else {
                results[i] = LindormRawObject.readObject(in);
            }
        }
    }

    @Override
    public String toString() {
        return "LMutationResult{rowsAffected=" + numberOfRowsAffected + ", results="
               + (results == null ? 0 : results.length) + "}";
    }
}
