/*
 * Pairs a Hint with an optional detail string and serializes it after the inherited attributes as
 * a one-byte hint id followed by the detail. toBytes and fromBytes wrap WritableUtils round-trips
 * and rethrow any failure as an unchecked RuntimeException.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.Hint;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class HintInfo extends VersionedObjectWithAttributes {

    private Hint    hint;
    private String  detail;
    
    /**
     * Empty instance that fromBytes fills through readFrom; hint stays null until then.
     */
    public HintInfo() {}

    public HintInfo(Hint hint, String detail) {
        this.hint = hint;
        this.detail = detail;
    }
    
    public Hint getHint() {
        return hint;
    }

    public String getDetail() {
        return detail;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        
        // hint must be non-null here; its id is narrowed to a single byte, and readFrom maps it
        // back through Hint.fromId.
        out.writeByte(hint.getId());
        WritableUtils.writeString(out, detail);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        
        this.hint = Hint.fromId(in.readByte());
        this.detail =  WritableUtils.readString(in);
    }

    
    @Override
    public String toString() {
        // Example: a hint with detail "x" prints as the hint followed by "(x)"; with a null
        // detail, only the hint prints.
        if (this.detail != null) {
            return hint.toString() + "(" + this.detail + ")";
        } else {
            return hint.toString();
        }
    }
    
    
    /**
     * Any serialization error, including a null hint, surfaces as a RuntimeException wrapping the
     * cause.
     */
    public static byte[] toBytes(HintInfo hint) {
        try {
            return WritableUtils.getBytes(hint);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
    
    /**
     * Builds a fresh HintInfo and fills it from the bytes; malformed input surfaces as a
     * RuntimeException rather than an IOException.
     */
    public static HintInfo fromBytes(byte[] bytes) {
        try {
            HintInfo ret = new HintInfo();
            WritableUtils.getWritable(bytes, ret);
            return ret;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
