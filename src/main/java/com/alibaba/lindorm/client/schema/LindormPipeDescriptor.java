package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.exception.IllegalRequestException;

/**
 * Descriptor of a pipe (a feed stream): its name, how long messages live, whether idempotent ids
 * are checked and for how long, and optionally the families that hold values, sequences and
 * idempotent ids. FeedStreamUtils turns it into the table that stores the pipe and back. Table
 * and family level settings come from {@link DescriptorAttributes}.
 */
public class LindormPipeDescriptor extends DescriptorAttributes {
    private String name;
    /** seconds */
    private int messageTTL;
    private boolean idempotentEnabled;
    /** seconds */
    private int idempotentWindow;
    private ColumnFamilyDescriptor valueFamilyDescriptor;
    private ColumnFamilyDescriptor sequenceFamilyDescriptor;
    private ColumnFamilyDescriptor idempotentFamilyDescriptor;

    public LindormPipeDescriptor() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return seconds a message is kept; must be greater than 0
     */
    public int getMessageTTL() {
        return messageTTL;
    }

    public void setMessageTTL(int messageTTL) {
        this.messageTTL = messageTTL;
    }

    public boolean isIdempotentEnabled() {
        return idempotentEnabled;
    }

    public void setIdempotentEnabled(boolean idempotentEnabled) {
        this.idempotentEnabled = idempotentEnabled;
    }

    /**
     * @return seconds an idempotent id is remembered; must be greater than 0 when idempotency is
     * enabled
     */
    public int getIdempotentWindow() {
        return idempotentWindow;
    }

    public void setIdempotentWindow(int idempotentWindow) {
        this.idempotentWindow = idempotentWindow;
    }

    /**
     * @return the value family, or null for the default one
     */
    public ColumnFamilyDescriptor getValueFamilyDescriptor() {
        return valueFamilyDescriptor;
    }

    public void setValueFamilyDescriptor(ColumnFamilyDescriptor valueFamilyDescriptor) {
        this.valueFamilyDescriptor = valueFamilyDescriptor;
    }

    /**
     * @return the sequence family, or null for the default one
     */
    public ColumnFamilyDescriptor getSequenceFamilyDescriptor() {
        return sequenceFamilyDescriptor;
    }

    public void setSequenceFamilyDescriptor(ColumnFamilyDescriptor sequenceFamilyDescriptor) {
        this.sequenceFamilyDescriptor = sequenceFamilyDescriptor;
    }

    /**
     * @return the idempotent family, or null for the default one
     */
    public ColumnFamilyDescriptor getIdempotentFamilyDescriptor() {
        return idempotentFamilyDescriptor;
    }

    public void setIdempotentFamilyDescriptor(ColumnFamilyDescriptor idempotentFamilyDescriptor) {
        this.idempotentFamilyDescriptor = idempotentFamilyDescriptor;
    }

    /**
     * Sets an attribute on one of the families given to this descriptor.
     */
    @Override
    public void setFamilyAttributes(byte[] familyName, String name, String value) throws IllegalRequestException {
        for (ColumnFamilyDescriptor family : new ColumnFamilyDescriptor[] { valueFamilyDescriptor,
                sequenceFamilyDescriptor, idempotentFamilyDescriptor }) {
            if (family != null && Bytes.equals(family.getName(), familyName)) {
                family.getFamilyAttributes().setAttribute(name, value);
                return;
            }
        }
        throw new IllegalRequestException("Unknown family name " + Bytes.toStringBinary(familyName));
    }
}
