/*
 * Maps BigDecimal values for the DECIMAL column type between Java objects, a sort-ordered storage
 * encoding and a separate transfer encoding. A single shared instance is used. The storage form is
 * encoded and decoded through DataTypeUtils, while toTransferBytes and fromTransferBytes use Bytes
 * helpers instead. toObject(Object, LDataType) widens values of the other numeric, date and time
 * types into BigDecimal, and LDecimalV2 delegates its own object conversion here. Random data
 * comes from LDecimalV2, so both decimal types share one generator.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

public class LDecimal extends LRealNumberType<BigDecimal> {
  
  public static final LDecimal INSTANCE = new LDecimal();
  public static final BigDecimal DEFAULT_NULL_VALUE = new BigDecimal(0);
  
  private LDecimal() {
    super(DataType.DECIMAL, BigDecimal.class);
  }
  
  /**
   * The type is variable length, so there is no single size; callers must size each value with
   * getByteSize(Object).
   */
  @Override
  public int getByteSize() {
    throw new UnsupportedOperationException("Please call LDataType#estimateByteSize() for variable length data types");
  }
  
  @Override
  public int getByteSize(Object o) {
    return DataTypeUtils.getDecimalByteSize((BigDecimal) o);
  }
  
  @Override
  public boolean isFixedWidth() {
    return false;
  }
  
  /**
   * Both decimal types extend LRealNumberType, so for them the instanceof check always holds and
   * equalsAny decides the result; casting is allowed only to the two decimal types.
   */
  @Override
  public boolean isCastableTo(LDataType targetType) {
    return targetType instanceof LRealNumberType
      && DataTypeUtils.equalsAny(targetType, INSTANCE, LDecimalV2.INSTANCE);
  }
  @Override
  public byte[] toBytes(Object value) throws IllegalDataException {
    return toBytes(value, SortOrder.getDefault());
  }
  
  @Override
  public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
    // A null value becomes null bytes instead of being encoded.
    if (value == null) {
      return null;
    }
    BigDecimal bd = (BigDecimal) value;
    return DataTypeUtils.encodeDecimal(bd, sortOrder);
  }
  
  @Override
  public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
    if (value == null) {
      return null;
    }
    if (DataTypeUtils.equalsAny(actualType, LInteger.INSTANCE, LUnsignedInteger.INSTANCE)) {
      return BigDecimal.valueOf((Integer) value);
    } else if (actualType == INSTANCE || actualType == LDecimalV2.INSTANCE) {
      return value;
    } else if (DataTypeUtils.equalsAny(actualType, LByte.INSTANCE, LUnsignedByte.INSTANCE)) {
      return BigDecimal.valueOf((Byte) value);
    } else if (DataTypeUtils.equalsAny(actualType, LShort.INSTANCE, LUnsignedShort.INSTANCE)) {
      return BigDecimal.valueOf((Short) value);
    } else if (DataTypeUtils.equalsAny(actualType, LLong.INSTANCE, LUnsignedLong.INSTANCE, LAccLong.INSTANCE)) {
      return BigDecimal.valueOf((Long) value);
    } else if (DataTypeUtils.equalsAny(actualType, LFloat.INSTANCE, LUnsignedFloat.INSTANCE)) {
      // The Float is widened to double before valueOf, which goes through Double.toString, so 0.1f
      // becomes 0.10000000149011612 rather than 0.1.
      return BigDecimal.valueOf((Float) value);
    } else if (DataTypeUtils.equalsAny(actualType, LDouble.INSTANCE, LUnsignedDouble.INSTANCE, LAccDouble.INSTANCE)) {
      return BigDecimal.valueOf((Double) value);
    } else if (DataTypeUtils.equalsAny(actualType, LDate.INSTANCE, LUnsignedDate.INSTANCE)) {
      // Dates and times become their epoch millisecond count, so a Date 1000 ms after the epoch
      // yields 1000.
      return BigDecimal.valueOf(((Date) value).getTime());
    } else if (DataTypeUtils.equalsAny(actualType, LTime.INSTANCE, LUnsignedTime.INSTANCE)) {
      return BigDecimal.valueOf(((Time) value).getTime());
    } else {
      // Any type not listed above is rejected, and the error reports both the actual and the
      // expected client types.
      throw new IllegalDataException(actualType.getClientType(), value, clientType);
    }
  }
  
  @Override
  public Object toObject(byte[] value) throws IllegalDataException {
    // A null array returns null instead of failing on value.length.
    if (value == null) {
      return null;
    }
    return toObject(value, 0, value.length, SortOrder.getDefault());
  }
  
  @Override
  public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
    if (value == null) {
      return null;
    }
    return DataTypeUtils.decodeDecimal(value, offset, length, sortOrder);
  }
  
  @Override
  public byte[] toTransferBytes(Object data) throws IllegalDataException {
    // The transfer form comes from Bytes rather than encodeDecimal and takes no SortOrder.
    return Bytes.toBytes((BigDecimal)data);
  }
  
  @Override
  public Object fromTransferBytes(byte[] bytes, int offset, int length) throws IllegalDataException {
    return Bytes.toBigDecimal(bytes, offset, length);
  }
  
  @Override
  public BigDecimal randomData(DataGenerator dataGenerator) {
    return LDecimalV2.INSTANCE.randomData(dataGenerator);
  }
}
