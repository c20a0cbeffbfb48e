/*
 * Converts float values for the FLOAT column type to and from a 4-byte sort-ordered encoding via
 * DataTypeUtils. It also converts values of other numeric, decimal, date and time types to float.
 * Doubles and decimals are range-checked before narrowing, while integer, date and time inputs are
 * converted directly and may round. The null value is a shared zero array from DataTypeUtils.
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

public class LFloat extends LRealNumberType<Float> {
  public static final LFloat INSTANCE = new LFloat();
  
  private LFloat() {
    super(DataType.FLOAT, Float.class);
  }
  
  @Override
  public int getByteSize() {
    return 4;
  }
  
  @Override
  public boolean isFixedWidth() {
    return true;
  }
  
  @Override
  public boolean isCastableTo(LDataType targetType) {
    // A FLOAT may be cast to itself, to DOUBLE or to either decimal type.
    return targetType instanceof LRealNumberType && DataTypeUtils.equalsAny(targetType, INSTANCE, LDouble.INSTANCE, LDecimal.INSTANCE, LDecimalV2.INSTANCE);
  }
  
  @Override
  public byte[] toBytes(Object value) throws IllegalDataException {
    return toBytes(value, SortOrder.getDefault());
  }
  
  @Override
  public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
    byte [] ret = new byte[this.getByteSize()];
    // Any Number is reduced to float first, so a Double 0.1 is stored as the nearest float value.
    DataTypeUtils.encodeFloat(((Number) value).floatValue(), ret, 0, sortOrder);
    return ret;
  }
  
  @Override
  public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
    if (value == null) {
      return null;
    }
    // The plain and unsigned float types already hold a Float, so the value is returned unchanged.
    if (DataTypeUtils.equalsAny(actualType, INSTANCE, LUnsignedFloat.INSTANCE)) {
      return value;
    }
    float ret;
    if (DataTypeUtils.equalsAny(actualType, LDouble.INSTANCE, LUnsignedDouble.INSTANCE, LAccDouble.INSTANCE)) {
      Double v = (Double) value;
      // NaN and both infinities pass through unchanged, but a finite double beyond plus or minus
      // Float.MAX_VALUE, such as 1e39, is rejected instead of turning into infinity.
      if (!Double.isNaN(v)
          && v != Double.POSITIVE_INFINITY && v !=  Double.NEGATIVE_INFINITY
          && (v < -Float.MAX_VALUE || v > Float.MAX_VALUE)) {
        throw new IllegalDataException(actualType.getClientType(), value, clientType);
      }
      ret = v.floatValue();
    } else if (DataTypeUtils.equalsAny(actualType, LLong.INSTANCE, LUnsignedLong.INSTANCE, LAccLong.INSTANCE)) {
      // Conversions from integer types round above 2^24: 16777217L becomes 16777216.0f.
      ret = (Long) value;
    } else if (DataTypeUtils.equalsAny(actualType, LInteger.INSTANCE, LUnsignedInteger.INSTANCE)) {
      ret = (Integer) value;
    } else if (DataTypeUtils.equalsAny(actualType, LShort.INSTANCE, LUnsignedShort.INSTANCE)) {
      ret = (Short) value;
    } else if (DataTypeUtils.equalsAny(actualType, LByte.INSTANCE, LUnsignedByte.INSTANCE)) {
      ret = (Byte) value;
    } else if (actualType == LDecimal.INSTANCE || actualType == LDecimalV2.INSTANCE) {
      BigDecimal bd = (BigDecimal) value;
      // Decimals are checked against the DataTypeUtils float bounds and rejected when they fall
      // outside them.
      if (bd.compareTo(DataTypeUtils.MAX_FLOAT_AS_DECIMAL) <= 0
          && bd.compareTo(DataTypeUtils.MIN_FLOAT_AS_DECIMAL) >= 0) {
        ret = bd.floatValue();
      } else {
        throw new IllegalDataException(actualType.getClientType(), value, clientType);
      }
    } else if (DataTypeUtils.equalsAny(actualType, LDate.INSTANCE, LUnsignedDate.INSTANCE)) {
      // Epoch milliseconds above 2^24 round, so 1000000001 ms becomes 1.0E9.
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
    return toObject(value, 0, value.length, SortOrder.getDefault());
  }

  @Override
  public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
    // Rejects a slice shorter than 4 bytes before decodeFloat reads from offset.
    DataTypeUtils.checkForSufficientLength(length, this.getByteSize(), clientType);
    return DataTypeUtils.decodeFloat(value, offset, sortOrder);
  }
  
  @Override
  public byte[] getNullValue() {
    return DataTypeUtils.ZERO_FLOAT_ARRAY;
  }
  
  @Override
  public Float randomData(DataGenerator dataGenerator) {
    return dataGenerator.getRandom().nextFloat();
  }
}
