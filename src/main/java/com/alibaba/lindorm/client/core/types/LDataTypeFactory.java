/*
 * Holds the single registry of scalar LDataType instances, plus a cache of collection type
 * instances. The constructor sorts the scalar singletons by ordinal into an array, so that
 * getTypeInstance can index it directly by DataType ordinal. It also builds a Java-class-to-type
 * map for getTypeByClass. Collection types are created on first request under the instance lock
 * and reused for equal descriptions.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.CollectionDataType;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.ListType;
import com.alibaba.lindorm.client.schema.MapType;
import com.alibaba.lindorm.client.schema.SetType;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class LDataTypeFactory {
    public static final LDataTypeFactory INSTANCE = new LDataTypeFactory();

    private final SortedSet<LDataType> types;
    final Map<CollectionDataType, LCollectionType> collectionTypes = new HashMap<CollectionDataType, LCollectionType>();
    private final LDataType[] orderedTypes;
    private final Map<Class, LDataType> classToDataType;

    private LDataTypeFactory() {
        // Orders types by ordinal. Because the set is a TreeSet, a second instance with an ordinal
        // already present would be dropped.
        this.types = new TreeSet<>(new Comparator<LDataType>() {
            @Override
            public int compare(LDataType t1, LDataType t2) {
                int x = t1.getOrdinal();
                int y = t2.getOrdinal();
                return (x < y) ? -1 : ((x == y) ? 0 : 1);
            }
        });
        this.types.add(LByte.INSTANCE);
        this.types.add(LBoolean.INSTANCE);
        this.types.add(LShort.INSTANCE);
        this.types.add(LInteger.INSTANCE);
        this.types.add(LLong.INSTANCE);
        this.types.add(LFloat.INSTANCE);
        this.types.add(LDouble.INSTANCE);
        this.types.add(LString.INSTANCE);
        this.types.add(LVarbinary.INSTANCE);
        this.types.add(LBinary.INSTANCE);
        this.types.add(LDecimal.INSTANCE);

        this.types.add(LUnsignedByte.INSTANCE);
        this.types.add(LUnsignedShort.INSTANCE);
        this.types.add(LUnsignedInteger.INSTANCE);
        this.types.add(LUnsignedLong.INSTANCE);
        this.types.add(LUnsignedFloat.INSTANCE);
        this.types.add(LUnsignedDouble.INSTANCE);
        this.types.add(LEncodedVarbinary.INSTANCE);
        this.types.add(LAccLong.INSTANCE);
        this.types.add(LAccDouble.INSTANCE);

        this.types.add(LDate.INSTANCE);
        this.types.add(LUnsignedDate.INSTANCE);
        this.types.add(LTime.INSTANCE);
        this.types.add(LUnsignedTime.INSTANCE);
        this.types.add(LTimestamp.INSTANCE);
        this.types.add(LUnsignedTimestamp.INSTANCE);
        this.types.add(LChar.INSTANCE);
        this.types.add(LUUID.INSTANCE);
        this.types.add(LDecimalV2.INSTANCE);
        this.types.add(LNested.INSTANCE);

        // Slot i holds the i-th smallest ordinal. Lookups by DataType.ordinal hit the right type
        // only while the registered ordinals run from 0 upward without gaps.
        this.orderedTypes = this.types.toArray(new LDataType[0]);
        classToDataType = CollectionUtils.newHashMapWithExpectedSize(types.size());
        // The four skipped types are never chosen by class. Bytes types map to LVarbinary, LChar
        // maps to LString, and unsigned types are left out, so each Java class resolves to its
        // general signed type. When two remaining types share a class, the later ordinal's put
        // wins.
        for (LDataType type : orderedTypes) {
            if (type == LAccLong.INSTANCE || type == LAccDouble.INSTANCE || type == LDecimalV2.INSTANCE || type == LNested.INSTANCE) {
                continue;
            }
            if (DataTypeUtils.isBytesType(type.getClientType())) {
                classToDataType.put(type.getJavaClass(), LVarbinary.INSTANCE);
            } else if (type == LChar.INSTANCE) {
                classToDataType.put(type.getJavaClass(), LString.INSTANCE);
            } else if (!DataTypeUtils.isUnsignedType(type.getClientType())) {
                classToDataType.put(type.getJavaClass(), type);
            }
        }
    }

    /**
     * Returns the live sorted set, not a copy.
     */
    public Set<LDataType> getTypes() {
        return this.types;
    }

    public LDataType[] getOrderedTypes() {
        return this.orderedTypes;
    }

    public LDataType getTypeInstance(DataType type) {
        return this.orderedTypes[type.ordinal()];
    }

    /**
     * The lock guards the plain HashMap cache. Descriptions equal by equals and hashCode get one
     * shared instance, and an unknown kind throws IllegalArgumentException without caching
     * anything.
     */
    public synchronized LDataType getTypeInstance(CollectionDataType collectionDataType) {
        assert collectionDataType != null;
        LCollectionType result = collectionTypes.get(collectionDataType);
        if (result != null) {
            return result;
        }
        if (collectionDataType instanceof SetType) {
            result = new LSet((SetType) collectionDataType);
        } else if (collectionDataType instanceof MapType) {
            result = new LMap((MapType) collectionDataType);
        } else if (collectionDataType instanceof ListType) {
            result = new LList((ListType) collectionDataType);
        } else {
            String msg = String.format("type instance not found. collectionDataType: %s", collectionDataType);
            throw new IllegalArgumentException(msg);
        }

        collectionTypes.put(collectionDataType, result);
        return result;
    }

    /**
     * Ordinals outside the enum range throw IllegalDataException. A byte above 127 read from
     * stored bytes arrives here negative and is rejected.
     */
    public DataType getClientTypeByOrdinal(int ordinal) throws IllegalDataException {
        DataType[] clientTypes = DataType.values();
        if (ordinal >= 0 && ordinal < clientTypes.length) {
            return clientTypes[ordinal];
        } else
            throw new IllegalDataException("Unknown data type " + ordinal);
    }

    /**
     * Matches the exact class only, because a subclass of a registered class is not a key in the
     * map.
     */
    public LDataType getTypeByClass(Class clazz) throws LindormException {
        LDataType type = classToDataType.get(clazz);
        if (type == null) {
            throw new LindormException("Unknown data type " + clazz.getSimpleName());
        }
        return type;
    }


    public String dumpOrderedTypes() {
        StringBuilder ret = new StringBuilder();
        for (LDataType t : this.orderedTypes) {
            ret.append(t.getOrdinal());
            ret.append(" ");
            ret.append(t.getName());
            ret.append("\n");
        }
        return ret.toString();
    }
}
