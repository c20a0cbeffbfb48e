/*
 * Holds the client-side metadata for one table column (its key, data type, sort order,
 * nullability, key flag and position) and writes it to and reads it from a binary stream. Optional
 * settings such as length, scale, the linked data-table column, null storage, hashing and a
 * collection type's full definition live in both typed fields and the inherited attribute map.
 * setupAttributes copies the fields into the map, and initFromAttributes copies the map back into
 * the fields after a read. Factory methods build columns from schema objects, as defaults or
 * dynamic columns, and as index columns copied from a data-table column. The cached full name must
 * be rebuilt by init whenever the column key is replaced.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.types.LCollectionType;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.core.types.LEncodedVarbinary;
import com.alibaba.lindorm.client.core.types.LVarbinary;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.IndexUtils;
import com.alibaba.lindorm.client.core.utils.LindormObjectUtils;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.exception.ColumnNotFoundException;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.IndexedColumnSchema;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LColumn extends VersionedObjectWithAttributes {

    /**
     * Attribute key under which the linked data-table column key is stored in serialized form.
     */
    private static final String         DATA_COLUMN_KEY_ATTR     = "DATA_COLUMN_KEY";
    /**
     * Attribute key holding a collection type's full byte form, because the stream itself carries
     * only the type's ordinal.
     */
    private static final String         COLLECTION_DATA_TYPE_ATTR = "COLLECTION";

    private ColumnKey                   columnKey;
    private LDataType                   dataType;
    private SortOrder                   sortOrder;
    private boolean                     isNullable;
    private boolean                     isPrimaryKey;
    private int                         position;

    /**
     * These nullable settings travel only through attributes, and a null value means the attribute
     * is absent.
     */
    private Integer                     maxLength                = null;
    private Integer                     scale                    = null;
    private ColumnKey                   dataColumnKey            = null;
    private Boolean                     storeNull                = null;
    private Boolean                     hashed                   = null;

    /**
     * Cached full name of columnKey. init must rerun after any change to the key, or this value
     * goes stale.
     */
    private byte[]                      fullName;

    /**
     * Runtime-only links: dataColumnMeta, leadingKeyIndexes and isDynamicColumn are not written by
     * writeTo and are not kept in attributes.
     */
    private LColumn                     dataColumnMeta           = null;
    private List<TableMeta> leadingKeyIndexes             = null;
    private boolean                     isDynamicColumn;

    public LColumn() {
    }

    /**
     * A primary-key column has a null family and is not nullable. setupAttributes runs last
     * because the private constructor returns before maxLength, scale and hashed are set.
     */
    public LColumn(PrimaryKeySchema pk, int position) {
        this(null, pk.getName(), LDataTypeFactory.INSTANCE.getTypeInstance(pk.getDataType()), pk
                .getSortOrder(), false, true, position);
        this.maxLength = pk.getMaxLength();
        this.scale = pk.getScale();
        this.hashed = pk.isHashed();
        setupAttributes();
    }

    /**
     * A collection data type, when present, takes precedence over the plain data type. Non-key
     * columns get the default sort order and are also marked not nullable.
     */
    public LColumn(ColumnSchema col, int position) {
        this(
                col.getFamilyName(),
                col.getColumnName(),
                col.getCollectionDataType() == null ? LDataTypeFactory.INSTANCE
                        .getTypeInstance(col.getDataType()) : LDataTypeFactory.INSTANCE
                        .getTypeInstance(col.getCollectionDataType()), SortOrder
                        .getDefault(), false, false, position);
        this.maxLength = col.getMaxLength();
        this.scale = col.getScale();
        setupAttributes();
    }

    /**
     * Builds an index key column. It resolves the column in the data table, copies it, gives it
     * the index qualifier and the index family, and links it back to the data column.
     */
    public static LColumn createIndexColumnMeta(IndexedColumnSchema columnSchema, int position,
                                                TableMeta dataTable, TableMeta indexTable)
            throws ColumnNotFoundException {
        LColumn colInDataTable = dataTable.resolveColumn(columnSchema.getColumnKey());
        LColumn ret = colInDataTable.deepCopy();
        byte[] qualifier = IndexUtils.getIndexColumnQualifier(colInDataTable.getColumnKey(),
                indexTable);
        // The qualifier must change before setFamilyName, because setFamilyName calls init, and
        // init recomputes fullName from the new qualifier.
        ret.columnKey.setQualifier(qualifier);
        ret
                .setFamilyName(indexTable.isLocalIndex() ? SchemaUtils.DEFAULT_LOCAL_INDEX_FAMILY_NAME_BYTES
                        : SchemaUtils.DEFAULT_FAMILY_NAME_BYTES);
        // These field writes bypass setupAttributes, so dataColumnKey reaches the attribute map
        // only when setupAttributes next runs, which writeTo does first.
        ret.sortOrder = columnSchema.getSortOrder();
        ret.position = position;
        ret.isPrimaryKey = true;
        ret.dataColumnKey = colInDataTable.getColumnKey();
        ret.dataColumnMeta = colInDataTable;
        // In an index key, a plain varbinary type is replaced by its encoded variant. Other types
        // are kept unchanged.
        if (ret.dataType == LVarbinary.INSTANCE) {
            ret.dataType = LEncodedVarbinary.INSTANCE;
        }
        // deepCopy does not copy hashed, so an index key column is hashed only when the index
        // schema asks for it; a hashed data key does not make its index key column hashed.
        if (columnSchema.isHashed()) {
            ret.hashed = columnSchema.isHashed();
        }
        return ret;
    }

    /**
     * Builds a non-key index column. Unlike the key variant, it keeps the data column's sort order
     * and data type, and it sets no hashing.
     */
    public static LColumn createIndexColumnMeta(ColumnKey columnKey, TableMeta dataTable,
                                                TableMeta indexTable, int position)
            throws ColumnNotFoundException {
        LColumn colInDataTable = dataTable.resolveColumn(columnKey);
        LColumn ret = colInDataTable.deepCopy();
        byte[] qualifier = IndexUtils.getIndexColumnQualifier(colInDataTable.getColumnKey(),
                indexTable);
        ret.columnKey.setQualifier(qualifier);
        ret
                .setFamilyName(indexTable.isLocalIndex() ? SchemaUtils.DEFAULT_LOCAL_INDEX_FAMILY_NAME_BYTES
                        : SchemaUtils.DEFAULT_FAMILY_NAME_BYTES);
        ret.isPrimaryKey = false;
        ret.position = position;
        ret.dataColumnKey = colInDataTable.getColumnKey();
        ret.dataColumnMeta = colInDataTable;
        return ret;
    }

    /**
     * Position -1 is used for every column built here without a schema. The column is a nullable
     * varbinary in the default family.
     */
    public static LColumn createDefaultColumnMeta() {
        LColumn ret = new LColumn();
        ret.columnKey = new ColumnKey(SchemaUtils.DEFAULT_FAMILY_NAME_BYTES,
                SchemaUtils.DEFAULT_COLUMN_NAME_BYTES);
        ret.dataType = LVarbinary.INSTANCE;
        ret.sortOrder = SortOrder.getDefault();
        ret.isNullable = true;
        ret.isPrimaryKey = false;
        ret.position = -1;
        ret.init();
        return ret;
    }

    public static LColumn createDefaultLocalIndexColumnMeta() {
        LColumn ret = new LColumn();
        ret.columnKey = new ColumnKey(SchemaUtils.DEFAULT_LOCAL_INDEX_FAMILY_NAME_BYTES,
                SchemaUtils.DEFAULT_COLUMN_NAME_BYTES);
        ret.dataType = LVarbinary.INSTANCE;
        ret.sortOrder = SortOrder.getDefault();
        ret.isNullable = true;
        ret.isPrimaryKey = false;
        ret.position = -1;
        ret.init();
        return ret;
    }

    /**
     * A key without a family is moved into the default family, keeping its qualifier. A key that
     * has a family is used as is, with no copy.
     */
    public static LColumn createDynamicColumnMeta(ColumnKey ck) {
        LColumn ret = new LColumn();
        if (!ck.hasFamily()) {
            ret.columnKey = new ColumnKey(SchemaUtils.DEFAULT_FAMILY_NAME_BYTES, ck.getQualifier());
        } else {
            ret.columnKey = ck;
        }
        ret.dataType = LVarbinary.INSTANCE;
        ret.sortOrder = SortOrder.getDefault();
        ret.isNullable = true;
        ret.isPrimaryKey = false;
        ret.position = -1;
        ret.isDynamicColumn = true;
        ret.init();
        return ret;
    }

    /**
     * All constructors that take a family and name pass through here. init must run last so
     * fullName matches the new key.
     */
    private LColumn(byte[] familyName, byte[] columnName, LDataType dataType, SortOrder sortOrder,
                    boolean isNullable, boolean isPrimaryKey, int position) {
        this.columnKey = new ColumnKey(familyName, columnName);
        this.dataType = dataType;
        this.sortOrder = sortOrder;
        this.isNullable = isNullable;
        this.isPrimaryKey = isPrimaryKey;
        this.position = position;
        init();
    }

    private void init() {
        this.fullName = this.columnKey.getFullName();
    }

    /**
     * Reverses setupAttributes for the scalar settings after a read. Each absent attribute leaves
     * its field unchanged, which is null for a freshly built object. The collection type is
     * restored separately in readFrom.
     */
    private void initFromAttributes() {
        try {
            byte[] lengthBytes = getAttribute("MAX_LENGTH");
            if (lengthBytes != null) {
                maxLength = Bytes.toInt(lengthBytes);
            }
            byte[] scaleBytes = getAttribute("SCALE");
            if (scaleBytes != null) {
                scale = Bytes.toInt(scaleBytes);
            }
            byte[] dataColumnKeyBytes = getAttribute(DATA_COLUMN_KEY_ATTR);
            if (dataColumnKeyBytes != null) {
                dataColumnKey = new ColumnKey();
                LindormObjectUtils.getWritable(dataColumnKeyBytes, dataColumnKey);
            }
            byte[] storeNullsBytes = getAttribute("STORE_PK_NULLS");
            if (storeNullsBytes != null) {
                storeNull = Bytes.toBoolean(storeNullsBytes);
            }
            byte[] hashedBytes = getAttribute("PK_HASHED");
            if (hashedBytes != null) {
                hashed = Bytes.toBoolean(hashedBytes);
            }
        } catch (Throwable t) {
            // Decoding failures are wrapped unchecked, so callers see a RuntimeException rather
            // than an IOException.
            throw new RuntimeException(t);
        }
    }

    /**
     * Keeps the attribute map in step with the fields: each set field writes its attribute and
     * each null field removes it.
     */
    private void setupAttributes() {
        try {
            if (maxLength != null) {
                setAttribute("MAX_LENGTH", Bytes.toBytes(maxLength.intValue()));
            } else {
                removeAttribute("MAX_LENGTH");
            }
            if (scale != null) {
                setAttribute("SCALE", Bytes.toBytes(scale.intValue()));
            } else {
                removeAttribute("SCALE");
            }
            if (dataColumnKey != null) {
                setAttribute(DATA_COLUMN_KEY_ATTR, LindormObjectUtils.getBytes(dataColumnKey));
            } else {
                removeAttribute(DATA_COLUMN_KEY_ATTR);
            }
            if (storeNull != null) {
                setAttribute("STORE_PK_NULLS", Bytes.toBytes(storeNull.booleanValue()));
            } else {
                removeAttribute("STORE_PK_NULLS");
            }
            // Only a true hashed flag is stored. After a write and read, a false flag comes back
            // as null, and isHashed still reports false.
            if (hashed != null && hashed) {
                setAttribute("PK_HASHED", Bytes.toBytes(hashed.booleanValue()));
            } else {
                removeAttribute("PK_HASHED");
            }
            // The cast is valid because isCollectionType has just confirmed a collection client
            // type.
            if (isCollectionType()) {
                setAttribute(COLLECTION_DATA_TYPE_ATTR, ((LCollectionType) dataType).asBytes());
            } else {
                removeAttribute(COLLECTION_DATA_TYPE_ATTR);
            }
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    public boolean isCollectionType() {
        return dataType.getClientType().isCollection();
    }

    public byte[] getFullName() {
        return fullName;
    }

    public byte[] getFamilyName() {
        return columnKey.getFamily();
    }

    /**
     * Replaces the key object rather than mutating it, then rebuilds the cached full name.
     */
    public void setFamilyName(byte[] familyName) {
        this.columnKey = new ColumnKey(familyName, columnKey.getQualifier());
        init();
    }

    public byte[] getColumnName() {
        return columnKey.getQualifier();
    }

    public byte[] getCollectionColumnPrefix() {
        // The assertion is checked only when the JVM runs with assertions enabled. Otherwise, a
        // non-collection column is not rejected here.
        assert (isCollectionType());
        return columnKey.getCollectionColumnPrefix();
    }

    public ColumnKey getColumnKey() {
        return columnKey;
    }

    public LDataType getDataType() {
        return dataType;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public boolean isNullable() {
        return isNullable;
    }

    public boolean isPrimaryKey() {
        return isPrimaryKey;
    }

    public ColumnKey getDataColumnKey() {
        return dataColumnKey;
    }

    /**
     * Refreshes the attributes at once, so equals and serialization see the new key.
     */
    public void setDataColumnKey(ColumnKey dataColumnKey) {
        this.dataColumnKey = dataColumnKey;
        setupAttributes();
    }

    public LColumn getDataColumnMeta() {
        return dataColumnMeta;
    }

    public void setDataColumnMeta(LColumn dataColumnMeta) {
        this.dataColumnMeta = dataColumnMeta;
    }

    public List<TableMeta> getLeadingKeyIndexes() {
        return leadingKeyIndexes;
    }

    /**
     * The list is created lazily, so getLeadingKeyIndexes returns null until the first add.
     * Duplicate indexes are not filtered.
     */
    public void addLeadingKeyIndexes(TableMeta index) {
        if (leadingKeyIndexes == null) {
            leadingKeyIndexes = new ArrayList<TableMeta>();
        }
        leadingKeyIndexes.add(index);
    }

    public int getPosition() {
        return position;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    /**
     * Precision is not stored separately; it shares the maxLength field.
     */
    public Integer getPrecision() {
        return maxLength;
    }

    public Integer getScale() {
        return scale;
    }

    /**
     * An unset value counts as false.
     */
    public boolean isStoreNull() {
        return storeNull == null ? false : storeNull.booleanValue();
    }

    public void setStoreNull(boolean storeNull) {
        this.storeNull = storeNull;
        setupAttributes();
    }

    @Override
    public String toString() {
        // The conditional wraps the hashed suffix inside its else branch. So " DESC" appears for a
        // descending key column, and " true" appears only when " DESC" does not and hashed is
        // true.
        return Bytes.toString(fullName)
                + " "
                + dataType.toString()
                + DataTypeUtils.lengthToString(maxLength, scale)
                + (isPrimaryKey() && sortOrder == SortOrder.DESC ? " DESC"
                        : "" + ((hashed != null && hashed) ? " true" : ""));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof LColumn)) {
            return false;
        }
        LColumn other = (LColumn) obj;
        // Two columns are equal when they match on key flag, column key, client type and
        // attributes. Sort order, nullability and position are not compared.
        if (this.isPrimaryKey != other.isPrimaryKey) {
            return false;
        }
        if (!this.columnKey.equals(other.columnKey)) {
            return false;
        }
        if (this.dataType.getClientType() != other.getDataType().getClientType()) {
            return false;
        }
        // The optional settings are compared only through attributes, so they count only after
        // setupAttributes has run on both sides.
        if (!equalsAttributes(other)) {
            return false;
        }
        return true;
    }

    public boolean equalsName(LColumn other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        return columnKey.equals(other.columnKey);
    }

    @Override
    public int hashCode() {
        // Hashing on the column key alone stays consistent with equals, because equal columns
        // always share a key.
        return this.columnKey.hashCode();
    }

    //-------------------------------------------------------------------
    // For SerDe

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // The attribute map is rebuilt first, so that super.writeTo serializes the current
        // optional settings.
        setupAttributes();
        super.writeTo(out);
        columnKey.writeTo(out);
        // The field order must match readFrom exactly: attributes, key, type ordinal, sort order
        // ordinal, nullable, primary key, position.
        WritableUtils.writeVInt(out, dataType.getOrdinal());
        WritableUtils.writeVInt(out, sortOrder.ordinal());
        out.writeBoolean(isNullable);
        out.writeBoolean(isPrimaryKey);
        WritableUtils.writeVInt(out, position);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        // Attributes are read first because a collection type and the optional settings are
        // recovered from them below.
        super.readFrom(in);
        this.columnKey = new ColumnKey();
        this.columnKey.readFrom(in);
        int typeOrdinal = WritableUtils.readVInt(in);
        DataType clientType = LDataTypeFactory.INSTANCE.getClientTypeByOrdinal(typeOrdinal);
        if (clientType.isCollection()) {
            // collection types are serialized in full within the attributes
            byte[] bytes = getAttribute(COLLECTION_DATA_TYPE_ATTR);
            assert (bytes != null && bytes.length > 0);
            this.dataType = LDataType.fromBytes(bytes);
        } else {
            this.dataType = LDataTypeFactory.INSTANCE.getTypeInstance(clientType);
        }
        // The ordinal indexes SortOrder.values() directly, so an ordinal outside that array throws
        // ArrayIndexOutOfBoundsException.
        this.sortOrder = SortOrder.values()[WritableUtils.readVInt(in)];
        this.isNullable = in.readBoolean();
        this.isPrimaryKey = in.readBoolean();
        this.position = WritableUtils.readVInt(in);
        // init must follow the key read, and initFromAttributes restores the nullable settings the
        // stream does not carry.
        init();
        initFromAttributes();
    }

    /**
     * The column key is copied. The data type, dataColumnKey and dataColumnMeta are shared by
     * reference. leadingKeyIndexes, hashed and isDynamicColumn keep their defaults in the copy.
     */
    public LColumn deepCopy() {
        LColumn ret = new LColumn();
        ret.columnKey = new ColumnKey(this.columnKey);
        ret.dataType = this.dataType;
        ret.sortOrder = this.sortOrder;
        ret.isNullable = this.isNullable;
        ret.isPrimaryKey = this.isPrimaryKey;
        ret.position = this.position;
        ret.maxLength = this.maxLength;
        ret.scale = this.scale;
        ret.dataColumnKey = this.dataColumnKey;
        ret.dataColumnMeta = this.dataColumnMeta;
        ret.storeNull = this.storeNull;

        // Both calls are needed: init rebuilds fullName for the new key object, and
        // setupAttributes fills the fresh attribute map from the copied fields.
        ret.init();
        ret.setupAttributes();
        return ret;
    }

    public LColumn deepCopy(int position) {
        LColumn ret = this.deepCopy();
        // Position is not an attribute, so changing it after deepCopy needs no attribute refresh.
        ret.position = position;
        return ret;
    }

    public LColumn deepCopy(int position, boolean isPrimaryKey) {
        LColumn ret = this.deepCopy();
        ret.position = position;
        // The key flag is not an attribute either, so setupAttributes need not rerun.
        ret.isPrimaryKey = isPrimaryKey;
        return ret;
    }

    public boolean isHashed() {
        return hashed == null ? false : hashed.booleanValue();
    }

    public boolean isDynamicColumn() {
        return isDynamicColumn;
    }

}
