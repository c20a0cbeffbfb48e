package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.OpTimeout;
import com.alibaba.lindorm.client.core.ipc.LindormRawObject;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of puts and deletes that all target one row key; timeouts of -1 are the unset default.
 */
public class WRowMutations extends VersionedObjectWithAttributes implements OpTimeout {

       private byte[]           row;
    private List<WMutation> mutations = new ArrayList<WMutation>();
   
    private int                     operationTimeout = -1;
    private int                     glitchTimeout = -1;


    public WRowMutations() {

    }


   

    public WRowMutations(byte[] row) {
        this.row = row;
    }

    /**
     * Add a put to the list of mutations
     * 
     * @param p
     *            The Put to add
     * @throws IOException
     *             if the row specified in put doesn't match the original put
     */
    public void add(WPut p) throws IOException {
        internalAdd(p);
    }
  
    

    /**
     * Add a delete to the list of mutations
     * 
     * @param d
     *            The Delete to add
     * @throws IOException
     *             if no row specified or row doesn't match original put
     */
    public void add(WDelete d) throws IOException {
        internalAdd(d);
    }

    /**
     * Common add method for Put and Delete methods. Checks rows being operated
     * on.
     * 
     * @param m
     * @throws IOException
     */
    private void internalAdd(WMutation m) throws IOException {
        // Each mutation's key must match the key given at construction, compared by byte content.
        int res = Bytes.compareTo(row, m.getRowKey());
        if (res != 0) {
            throw new IOException("The row in the recently added Put/Delete "
                                  + Bytes.toStringBinary(m.getRowKey()) + " doesn't match "
                                  + "the original one " + Bytes.toStringBinary(this.row));
        }
        mutations.add(m);
    }

    public byte[] getRowKey() {
        return this.row;
    }

    public List<WMutation> getMutations() {
        return mutations;
    }

    @Override
    public int getOperationTimeout() {
        return operationTimeout;
    }

    @Override
    public void setOperationTimeout(int operationTimeout) {
        this.operationTimeout = operationTimeout;
    }
    
    @Override
    public int getGlitchTimeout() {
        return glitchTimeout;
    }


    @Override
    public void setGlitchTimeout(int glitchTimeout) {
        this.glitchTimeout = glitchTimeout;
    }


    @Override
    public void writeTo(DataOutput out) throws IOException {

        super.writeTo(out);
        
        Bytes.writeByteArray(out, this.row);
       
        WritableUtils.writeVInt(out, this.mutations.size());
        for (WMutation mutation : this.mutations) {
            // The concrete class of each mutation is written with it, so readFrom can rebuild puts
            // and deletes as their own types.
            LindormRawObject.writeObject(out, mutation, mutation.getClass());
        }
        
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // The existing list is cleared before mutations are read, so reading into a used
        // object drops the old ones.
        this.row = Bytes.readByteArray(in);
        this.mutations.clear();
       
        WMutation mutation = null;
        int size = WritableUtils.readVInt(in);
        for (int i = 0; i < size; i++) {
            // Each decoded object is cast to WMutation; anything else on the wire fails with
            // ClassCastException.
            mutation = (WMutation) LindormRawObject.readObject(in, null);
            this.mutations.add(mutation);
        }
        
    }

   
}
