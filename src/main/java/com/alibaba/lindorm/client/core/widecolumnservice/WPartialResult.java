/*
 * Carries one page of scan results to the client: a list of WResult rows, the key to start the
 * next page from, a count of skipped rows, and optional resume row, select context and quota
 * context. The resume row and quota context exist only as attributes. The select context is kept
 * in a field, copied into an attribute just before writeTo and parsed back just after readFrom,
 * because the inherited serialization carries only attributes. After the attributes, the wire
 * layout is the row count, each row, the next start key and the skipped count, read back in that
 * order.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.tableservice.LQueryResults;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.quota.ClientQuotaContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WPartialResult extends VersionedObjectWithAttributes {

    /**
     * Attribute keys; writer and reader must use the same strings for these values to survive a
     * round trip.
     */
    private final static String       RESUME_ROW     = "_resume_";
    private final static String       SELECT_CONTEXT = "_select_context_";
    private final static String       QUOTACONTEXT   = "_quotacontext_";

    private List<WResult>       results;
    /**
     * Cache of the summed row estimates, where 0 means not yet computed.
     */
    private int                       estimatedSize  = 0;
    private byte[]                    nextStartKey   = null;
    private int                       skipped        = 0;
    private LQueryResults.SelectContext selectContext;

    public WPartialResult() {
    }

    public WPartialResult(List<WResult> results, byte[] nextStartKey) {
        super();
        this.results = results;
        this.nextStartKey = nextStartKey;
    }

    public WPartialResult(List<WResult> results, byte[] nextStartKey, byte[] resumeRow) {
        this(results, nextStartKey);
        // The resume row is stored as an attribute, so the superclass serializes it and it needs
        // no field of its own.
        setAttribute(RESUME_ROW, resumeRow);
    }

    public int getSkipped() {
        return skipped;
    }

    public void setSkipped(int skipped) {
        this.skipped = skipped;
    }

    public List<WResult> getResults() {
        return results;
    }

    public void setResults(List<WResult> results) {
        this.results = results;
    }

    public byte[] getNextStartKey() {
        return nextStartKey;
    }

    public void setNextStartKey(byte[] nextStartPrimaryKey) {
        this.nextStartKey = nextStartPrimaryKey;
    }

    public byte[] getResumeRow() {
        return this.getAttribute(RESUME_ROW);
    }

    public void setSelectContext(LQueryResults.SelectContext context) {
        // Replacing an existing context with a non-null one is refused, while passing null always
        // clears it.
        if (context != null && this.selectContext != null) {
            throw new RuntimeException("There is already a Select contex, old one="
                                       + selectContext + ", new one= " + context);
        }
        this.selectContext = context;
    }

    public ClientQuotaContext getClientQuotaContext() {
        byte[] bytes = getAttribute(QUOTACONTEXT);
        // A missing attribute, an empty one or one that fails to deserialize each give null; every
        // call builds a new object from the bytes.
        if (bytes != null && bytes.length > 0) {
            ClientQuotaContext clientQuotaContext = new ClientQuotaContext();
            try {
                return (ClientQuotaContext) WritableUtils.getWritable(bytes, clientQuotaContext);
            } catch (Throwable t) {
                return null;
            }
        } else {
            return null;
        }

    }

    public void setClientQuotaContext(ClientQuotaContext clientQuotaContext) {
        // Passing null removes the attribute, so a later getClientQuotaContext returns null.
        if (clientQuotaContext != null) {
            try {
                byte[] bytes = WritableUtils.getBytes(clientQuotaContext);
                setAttribute(QUOTACONTEXT, bytes);
            } catch (Throwable t) {

            }
        } else {
            removeAttribute(QUOTACONTEXT);
        }
    }

    public LQueryResults.SelectContext getSelectContext() {
        return selectContext;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // Must run before super.writeTo, because the superclass writes the attribute map and the
        // select context has to be in it by then.
        setupAttributes();

        super.writeTo(out);

        // A null list is written as count 0, and readFrom then builds an empty list, not null.
        if (results == null || results.size() == 0) {
            WritableUtils.writeVInt(out, 0);
        } else {
            WritableUtils.writeVInt(out, results.size());
            for (WResult wResult : results) {
                wResult.writeTo(out);
            }
        }

        // The reader uses readByteArrayNullable for this field, and the skipped count follows it.
        Bytes.writeByteArray(out, nextStartKey);
        WritableUtils.writeVInt(out, skipped);
    }

    private void setupAttributes() throws IOException {

        if (selectContext != null) {
            setupSelectContextAttribute(selectContext);
        } else {
            // Removing the attribute when there is no context stops serialized context bytes left
            // by an earlier write or read from being sent.
            removeAttribute(SELECT_CONTEXT);
        }
    }

    private void setupSelectContextAttribute(LQueryResults.SelectContext selectContext) throws IOException {
        ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytesStream);
        try {
            // Serializes the field rather than the parameter; the only caller passes that same
            // field, so the two are equal.
            this.selectContext.writeTo(out);
        } finally {
            out.close();
        }
        setAttribute(SELECT_CONTEXT, bytesStream.toByteArray());
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);

        results = new ArrayList<>();
        int size = WritableUtils.readVInt(in);
        for (int i = 0; i < size; i++) {
            WResult wResult = new WResult();
            wResult.readFrom(in);
            results.add(wResult);
        }

        nextStartKey = Bytes.readByteArrayNullable(in);
        skipped = WritableUtils.readVInt(in);

        // Attributes are loaded by super.readFrom, so the select context can only be rebuilt after
        // that; with no such attribute the field keeps its previous value.
        initFromAttributes();
    }

    private void initFromAttributes() throws IOException {
        byte[] bytes = getAttribute(SELECT_CONTEXT);
        if (bytes != null) {
            readSelectContextFrom(bytes);
        }
    }

    private void readSelectContextFrom(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        // A new context object is created on each read, so any context set earlier is replaced,
        // not merged.
        selectContext = new LQueryResults.SelectContext();
        selectContext.readFrom(in);
    }

    public long getEstimatedSize() {
    	// The sum over results is cached in estimatedSize; the attribute, context and key
    	// sizes below are added to a local total on each call and are not cached.
    	if(estimatedSize == 0) {
    		// Because 0 marks the cache as empty, rows whose estimates total 0 are summed again on
    		// every call.
    		if(results != null && !results.isEmpty()) {
    			for(WResult r: results) {
    				estimatedSize += r.getEstimatedSize();
    			}
    		}
    	}
    	// Example: rows summing to 500, attributes estimated at 30, no context and a 12-byte next
    	// start key give 542.
    	long size = estimatedSize + getAttrEstimatedSize();
        if (selectContext != null) {
            size += selectContext.getEstimatedSize();
        }

        if (nextStartKey != null) {
            size += nextStartKey.length;
        }

        return size;
    }
}
