/*
 * Handles the DECIMAL_V2 column type, a BigDecimal type that, unlike LDecimal, enforces a
 * precision of at most 38 and a scale from -38 to 38 before encoding. Encoding and decoding pass
 * DataType.DECIMAL_V2 to DataTypeUtils, so its byte layout is chosen separately from LDecimal's.
 * Object conversion is delegated entirely to LDecimal. The remaining methods build random values,
 * a default null encoding, and fixed values, bounds and partitions for test table creation.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class LDecimalV2 extends LRealNumberType<BigDecimal> {
  
  public static final LDecimalV2 INSTANCE = new LDecimalV2();
  public static final BigDecimal DEFAULT_NULL_VALUE = new BigDecimal(0);
  /**
   * These limits are checked in toBytes, where values outside them are rejected rather than
   * rounded.
   */
  public static final int DECIMAL_V2_MAX_PRECISION = 38;
  public static final int DECIMAL_V2_MAX_SCALE = 38;
  public static final int DECIMAL_V2_MIN_SCALE = -38;
  
  private LDecimalV2() {
    super(DataType.DECIMAL_V2, BigDecimal.class);
  }
  
  @Override
  public int getByteSize() {
    throw new UnsupportedOperationException("Please call LDataType#estimateByteSize() for variable length data types");
  }
  
  @Override
  public int getByteSize(Object o) {
    return DataTypeUtils.getDecimalByteSize((BigDecimal)o, DataType.DECIMAL_V2);
  }
  
  @Override
  public boolean isFixedWidth() {
    return false;
  }
  
  @Override
  public boolean isCastableTo(LDataType targetType) {
    return targetType instanceof LRealNumberType && DataTypeUtils.equalsAny(targetType, LDecimal.INSTANCE, INSTANCE);
  }
  
  @Override
  public byte[] toBytes(Object value) throws IllegalDataException {
    return toBytes(value, SortOrder.getDefault());
  }
  
  @Override
  public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
    if (value == null) {
      return null;
    }
    BigDecimal bd = (BigDecimal) value;
    // Precision counts the digits of the unscaled value, so a 39-digit integer fails here even at
    // scale 0.
    if (bd.precision() > DECIMAL_V2_MAX_PRECISION) {
      throw new IllegalDataException("decimalV2 type support max precision: " + DECIMAL_V2_MAX_PRECISION + ", yours: " + bd.precision());
    }
    // Scale is checked separately: new BigDecimal("1E+40") has precision 1 but scale -40 and is
    // rejected.
    if (bd.scale() > DECIMAL_V2_MAX_SCALE
        || bd.scale() < DECIMAL_V2_MIN_SCALE) {
      throw new IllegalDataException(String.format("decimalV2 type support scale range: [%d, %d], yours: %d", DECIMAL_V2_MIN_SCALE, DECIMAL_V2_MAX_SCALE, bd.scale()));
    }
    return DataTypeUtils.encodeDecimal(bd, sortOrder, DataType.DECIMAL_V2);
  }
  
  @Override
  public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
    // Both decimal types therefore accept exactly the same input types under the same conversion
    // rules.
    return LDecimal.INSTANCE.toObject(value, actualType);
  }
  
  @Override
  public Object toObject(byte[] value) throws IllegalDataException {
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
    return DataTypeUtils.decodeDecimal(value, offset, length, sortOrder, DataType.DECIMAL_V2);
  }
  
  @Override
  public byte[] getNullValue() throws IllegalDataException {
    // Null is stored as the encoded form of zero instead of null bytes, so it passes through the
    // same limit checks, which zero meets.
    return this.toBytes(DEFAULT_NULL_VALUE);
  }
  
  @Override
  public BigDecimal randomData(DataGenerator dataGenerator) {
    long unscaledVal = dataGenerator.getRandom().nextLong();
    // The scale bound is the string length of the unscaled value, including any minus sign, so for
    // -12345 the bound is 6 and the scale falls in 0 to 5. A long has at most 19 digits, so every
    // result stays within the toBytes limits, and the bound is never below 1, as nextInt requires.
    int scaleBound = String.valueOf(unscaledVal).length();
    return BigDecimal.valueOf(unscaledVal, dataGenerator.getRandom().nextInt(scaleBound));
  }
  
  /**
   * Returns the DECIMAL_V2 encodings of Long.MIN_VALUE and Long.MAX_VALUE as a start/end pair,
   * using the default sort order.
   */
  public Pair<byte[], byte[]> getValueBoundary() throws IllegalDataException {
    byte[] start = toBytes(BigDecimal.valueOf(Long.MIN_VALUE));
    byte[] end = toBytes(BigDecimal.valueOf(Long.MAX_VALUE));
    return new Pair<>(start, end);
  }
  
  public BigDecimal fixedTestData() {
    // Unscaled 1024 with scale 2, which is 10.24.
    return BigDecimal.valueOf(1024, 2);
  }
  
  public BigDecimal testDataFrom(int value) {
    return BigDecimal.valueOf(value);
  }
  
  public Pair<BigDecimal, BigDecimal> getTestMinMaxForTableCreation() {
    return new Pair<>(BigDecimal.valueOf(Long.MIN_VALUE), BigDecimal.valueOf(Long.MAX_VALUE));
  }
  
  /**
   * Returns four ascending values, -10, 0, 1 and 10, in a new mutable list.
   */
  public List<Object> getTestPartitionsForTableCreation() {
    List<Object> list = new ArrayList<>();
    list.add(BigDecimal.TEN.negate());
    list.add(BigDecimal.ZERO);
    list.add(BigDecimal.ONE);
    list.add(BigDecimal.TEN);
    return list;
  }
  
  @Override
  public byte[] toTransferBytes(Object data) throws IllegalDataException {
    return Bytes.toBytes((BigDecimal)data);
  }
  
  @Override
  public Object fromTransferBytes(byte[] bytes, int offset, int length) throws IllegalDataException {
    return Bytes.toBigDecimal(bytes, offset, length);
  }
}
