/*
 * Column pagination filter holding a column limit and offset, which are serialized after the base
 * filter fields as two variable-length ints in that order; readFrom reads them back in the same
 * order.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Preconditions;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WColumnPaginationFilter extends WFilter {
  /**
   * Both fields stay 0 when built by the no-argument constructor, which readFrom then fills.
   */
  private int limit = 0;
  private int offset = 0;

  public WColumnPaginationFilter() {
    super();
  }
  
  public WColumnPaginationFilter(final int limit, final int offset) {
    // Zero is accepted for both values; only negative values fail these checks.
    Preconditions.checkArgument(limit >= 0, "limit must be positive %s", limit);
    Preconditions.checkArgument(offset >= 0, "offset must be positive %s", offset);
    this.limit = limit;
    this.offset = offset;
  }

  public int getLimit() {
    return limit;
  }

  public int getOffset() {
    return offset;
  }

  @Override public String toString() {
    return String.format("%s (%d, %d)", this.getClass().getSimpleName(),
      this.limit, this.offset);
  }

  @Override public void writeTo(DataOutput out) throws IOException {
    super.writeTo(out);
    WritableUtils.writeVInt(out, this.limit);
    WritableUtils.writeVInt(out, this.offset);
  }

  @Override public void readFrom(DataInput in) throws IOException {
    super.readFrom(in);
    this.limit = WritableUtils.readVInt(in);
    this.offset = WritableUtils.readVInt(in);
  }

  @Override public Type getType() {
    return Type.WColumnPaginationFilter;
  }
}
