/*
 * Handles the ENCODED_VARBINARY column type, which holds raw byte arrays and stores them with the
 * sort-order-aware EVarbinary encoding in DataTypeUtils. Values are variable length, and validate
 * forbids empty arrays, so null is the only way to express absence. Values of other types are
 * turned into bytes by that type's own toBytes. The transfer form is the raw array itself.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class LEncodedVarbinary extends LDataType<byte[]> {
  
  public static final LEncodedVarbinary INSTANCE = new LEncodedVarbinary();
  
  private LEncodedVarbinary() {
    super(DataType.ENCODED_VARBINARY, byte[].class);
  }
  
  @Override
  public int getByteSize() {
    throw new UnsupportedOperationException("LEncodedVarbinary is variable length");
  }

  @Override
  public void validate(Object data) throws IllegalDataException {
    super.validate(data);
    // After the base checks, the value is cast to byte[], and a zero-length array is refused with
    // a hint to use null instead.
    byte[] bytes = (byte[]) data;
    if (bytes.length == 0) {
      throw new IllegalDataException("Must not use byte[0] for ENCODED_VARBINARY, please use null instead");
    }
  }
  
  @Override
  public int getByteSize(Object obj) {
    // The size is the raw array length, not the encoded length, and null counts as 0.
    return obj == null ? 0 : ((byte[])obj).length;
  }
  
  @Override
  public boolean isFixedWidth() {
    return false;
  }
  
  @Override
  public boolean isCastableTo(LDataType targetType) {
    // Castable only to itself, VARBINARY and BINARY.
    return targetType == INSTANCE || targetType == LVarbinary.INSTANCE || targetType == LBinary.INSTANCE;
  }
  
  @Override
  public byte[] toBytes(Object value) throws IllegalDataException {
    return toBytes(value, SortOrder.getDefault());
  }
  
  @Override
  public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
    byte[] v = (byte[])value;
    // The whole array, from offset 0 to its full length, is encoded.
    return DataTypeUtils.encodeEVarbinary(v, 0, v.length, sortOrder);
  }
  
  @Override
  public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
    if (actualType == INSTANCE) {
      return value;
    }
    // A value of another type is serialized by that type, so an LDouble value becomes its 8
    // encoded bytes.
    return actualType.toBytes(value);
  }
  
  @Override
  public Object toObject(byte[] value) throws IllegalDataException {
    return toObject(value, 0, value.length, SortOrder.getDefault());
  }

  @Override
  public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) {
    return DataTypeUtils.decodeEVarbinary(value, offset, length, sortOrder);
  }

  @Override
  public byte[] getNullValue() throws IllegalDataException {
    // Encodes a single zero byte rather than an empty array, which matches the rule validate
    // enforces.
    byte[] ret = new byte[1];
    ret[0] = 0;
    return toBytes(ret);
  }

  @Override
  public byte[] randomData(DataGenerator dataGenerator) {
    return LBinary.INSTANCE.randomData(dataGenerator);
  }

  @Override
  public byte[] toTransferBytes(Object data) throws IllegalDataException {
    return (byte[])data;
  }

  @Override
  public Object fromTransferBytes(byte[] bytes, int offset, int length) throws IllegalDataException {
    // A slice spanning the whole array returns the same array instance, so the result shares
    // storage with the input; a narrower slice goes through Bytes.copy.
    if (offset == 0 && length == bytes.length) {
      return bytes;
    }
    return Bytes.copy(bytes, offset, length);
  }
}
