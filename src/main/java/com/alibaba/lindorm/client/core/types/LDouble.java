/*
 * Converts double values for the DOUBLE column type to and from an 8-byte sort-ordered encoding
 * via DataTypeUtils. It also widens values of the other numeric, decimal, date and time types to
 * double. The protected constructor lets subclasses reuse this logic under another DataType, while
 * the private one builds the shared DOUBLE instance. Decoding checks the byte length before
 * reading, and the null value is a shared zero array from DataTypeUtils.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

public class LDouble extends LRealNumberType<Double> {
  public static final LDouble INSTANCE = new LDouble();
  
  protected LDouble(DataType dataType) {
    super(dataType, Double.class);
  }
  
  private LDouble() {
    this(DataType.DOUBLE);
  }
  
  @Override
  public int getByteSize() {
    return 8;
  }
  
  @Override
  public boolean isFixedWidth() {
    return true;
  }
  
  @Override
  public boolean isCastableTo(LDataType targetType) {
    // The allowed targets are DOUBLE itself and both decimal types; FLOAT is not among them.
    return targetType instanceof LRealNumberType
      && DataTypeUtils.equalsAny(targetType, INSTANCE, LDecimal.INSTANCE, LDecimalV2.INSTANCE);
  }

  @Override
  public byte[] toBytes(Object value) throws IllegalDataException {
    return toBytes(value, SortOrder.getDefault());
  }

  @Override
  public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
    // Any Number is accepted and reduced to its double value, so an Integer 3 is encoded as 3.0 in
    // a fresh 8-byte array.
    byte[] ret = new byte[this.getByteSize()];
    DataTypeUtils.encodeDouble(((Number) value).doubleValue(), ret, 0, sortOrder);
    return ret;
  }
  
  @Override
  public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
    if (value == null) {
      return null;
    }
    // The plain, unsigned and Acc double types already hold a Double, so the value is returned
    // unchanged.
    if (DataTypeUtils.equalsAny(actualType, INSTANCE, LUnsignedDouble.INSTANCE, LAccDouble.INSTANCE)) {
      return value;
    }
    double ret;
    if (DataTypeUtils.equalsAny(actualType, LFloat.INSTANCE, LUnsignedFloat.INSTANCE)) {
      ret = (Float) value;
    } else if (DataTypeUtils.equalsAny(actualType, LLong.INSTANCE, LUnsignedLong.INSTANCE, LAccLong.INSTANCE)) {
      // A long beyond 2^53 loses precision here: 9007199254740993L becomes 9007199254740992.0.
      ret = (Long) value;
    } else if (DataTypeUtils.equalsAny(actualType, LInteger.INSTANCE, LUnsignedInteger.INSTANCE)) {
      ret = (Integer) value;
    } else if (DataTypeUtils.equalsAny(actualType, LShort.INSTANCE, LUnsignedShort.INSTANCE)) {
      ret = (Short) value;
    } else if (DataTypeUtils.equalsAny(actualType, LByte.INSTANCE, LUnsignedByte.INSTANCE)) {
      ret = (Byte) value;
    } else if (actualType == LDecimal.INSTANCE || actualType == LDecimalV2.INSTANCE) {
      BigDecimal bd = (BigDecimal) value;
      // Decimals are checked against the DataTypeUtils double bounds, and any value outside them
      // raises IllegalDataException instead of being converted.
      if (bd.compareTo(DataTypeUtils.MAX_DOUBLE_AS_DECIMAL) <= 0
          && bd.compareTo(DataTypeUtils.MIN_DOUBLE_AS_DECIMAL) >= 0) {
        ret = bd.doubleValue();
      } else {
        throw new IllegalDataException(actualType.getClientType(), value, clientType);
      }
    } else if (DataTypeUtils.equalsAny(actualType, LDate.INSTANCE, LUnsignedDate.INSTANCE)) {
      // Dates and times are converted as their epoch millisecond count.
      ret = ((Date) value).getTime();
    } else if (DataTypeUtils.equalsAny(actualType, LTime.INSTANCE, LUnsignedTime.INSTANCE)) {
      ret = ((Time) value).getTime();
    } else {
      throw new IllegalDataException(actualType.getClientType(), value, clientType);
    }
    return ret;
  }
  
  @Override
  public Object toObject(byte[] value) throws IllegalDataException {
    // Decodes the whole array using the default sort order.
    return toObject(value, 0, value.length, SortOrder.getDefault());
  }

  @Override
  public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
    // Rejects a slice shorter than 8 bytes before decodeDouble reads from offset.
    DataTypeUtils.checkForSufficientLength(length, this.getByteSize(), clientType);
    return DataTypeUtils.decodeDouble(value, offset, sortOrder);
  }
  
  @Override
  public byte[] getNullValue() {
    return DataTypeUtils.ZERO_DOUBLE_ARRAY;
  }
  
  @Override
  public Double randomData(DataGenerator dataGenerator) {
    return dataGenerator.getRandom().nextDouble();
  }
}
