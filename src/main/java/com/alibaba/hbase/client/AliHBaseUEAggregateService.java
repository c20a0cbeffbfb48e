/*
 * Serves HBase aggregation endpoint calls (max, min, sum, row count, average) by turning each
 * protobuf AggregateRequest into one Lindorm aggregate query on a fixed table, then packing the
 * result into an AggregateResponse. Each service method first calls toLindormAggregate. It decodes
 * the request's Scan, turns its filter and row range into a Lindorm Condition, picks the first
 * family and qualifier, and maps the interpreter class to a DataType. LindormAggregate then adds
 * one aggregate expression and executes it. Except for the row count, a ColumnInterpreter loaded
 * by reflection decodes the result bytes and re-encodes them as its protobuf cell message.
 */
package com.alibaba.hbase.client;

import com.alibaba.lindorm.client.TableService;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.dml.Aggregate;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.dml.ConditionList;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;

import java.io.IOException;
import java.util.List;
import java.util.NavigableSet;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.hadoop.hbase.HBaseIOException;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.coprocessor.AggregationHelper;
import org.apache.hadoop.hbase.coprocessor.ColumnInterpreter;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.ByteArrayComparable;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.InclusiveStopFilter;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.AggregateProtos.AggregateRequest;
import org.apache.hadoop.hbase.protobuf.generated.AggregateProtos.AggregateResponse;
import org.apache.hadoop.hbase.protobuf.generated.AggregateProtos.AggregateService;
import org.apache.hadoop.hbase.protobuf.generated.ClientProtos;
import org.apache.hadoop.hbase.shaded.protobuf.ResponseConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T, S, P, Q and R are the ColumnInterpreter's type parameters; P is the message type parsed from
 * the request's interpreter-specific bytes to initialize it.
 */
public class AliHBaseUEAggregateService<T, S, P extends Message, Q extends Message, R extends Message>
    extends AggregateService {
  private static final Logger LOG              = LoggerFactory.getLogger(AliHBaseUEAggregateService.class);
  /**
   * Lindorm client and table name that every aggregate is built against; both are set once in the
   * constructor and shared by all calls.
   */
  private TableService        tableService;
  private String              table;
  /**
   * Column name that row-range conditions are written against; it matches the name used in
   * getFirstPkSchema.
   */
  private static byte[]       PK_COLUMN_NAME   = "ROW".getBytes();
  /**
   * Result column name read back by LindormAggregate.count when no qualifier was given.
   */
  private static byte[]       COUNT_ALL        = Bytes.toBytes("COUNT(*)");

  public AliHBaseUEAggregateService(TableService tableService, String table){
    this.tableService = tableService;
    this.table = table;
  }

  /**
   * Gives the maximum for a given combination of column qualifier and column family, in the given
   * row range as defined in the Scan object. In its current implementation, it takes one column
   * family and one column qualifier (if provided).
   */
  @Override
  public void getMax(RpcController controller, AggregateRequest request,
                     RpcCallback<AggregateResponse> done) {
    // Stays null if any step throws an IOException, so the callback then gets null and the error
    // sits on the controller. Runtime exceptions, such as UnsupportedOperationException from the
    // request checks, are not caught here; they leave the method without running done.
    AggregateResponse response = null;
    try {
      LindormAggregate lindormAggregate = toLindormAggregate(request);
      ColumnValue cv = lindormAggregate.max();
      ColumnInterpreter<T, S, P, Q, R> ci = constructColumnInterpreterFromRequest(request);
      // Max keeps the column's own type, so the raw binary is handed to the interpreter as it is.
      byte[] value = cv.getBinary();
      // The interpreter reads only the cell value, so the value is wrapped in a KeyValue with an
      // empty row plus the aggregated family and qualifier.
      T max = ci.getValue(lindormAggregate.getCfName(),
                          lindormAggregate.getColName(),
                          new KeyValue(HConstants.EMPTY_BYTE_ARRAY,
                                       lindormAggregate.getCfName(),
                                       lindormAggregate.getColName(),
                                       value));
      // The interpreter encodes the typed result as its cell protobuf message, which the client
      // decodes with the same interpreter class.
      response = AggregateResponse.newBuilder()
          .addFirstPart(ci.getProtoForCellType(max).toByteString()).build();
    } catch (IOException ioe) {
      ResponseConverter.setControllerException(controller, ioe);
    }
    if (done != null) {
      done.run(response);
    }
  }

  /**
   * Gives the minimum for a given combination of column qualifier and column family, in the given
   * row range as defined in the Scan object. In its current implementation, it takes one column
   * family and one column qualifier (if provided).
   */
  @Override
  public void getMin(RpcController controller, AggregateRequest request,
                     RpcCallback<AggregateResponse> done) {
    AggregateResponse response = null;
    try {
      LindormAggregate lindormAggregate = toLindormAggregate(request);
      // Same flow as getMax, with the Lindorm minimum in place of the maximum.
      ColumnValue cv = lindormAggregate.min();
      ColumnInterpreter<T, S, P, Q, R> ci = constructColumnInterpreterFromRequest(request);
      byte[] value = cv.getBinary();
      T min = ci.getValue(lindormAggregate.getCfName(),
                          lindormAggregate.getColName(),
                          new KeyValue(HConstants.EMPTY_BYTE_ARRAY,
                                       lindormAggregate.getCfName(),
                                       lindormAggregate.getColName(),
                                       value));
      response = AggregateResponse.newBuilder()
          .addFirstPart(ci.getProtoForCellType(min).toByteString()).build();
    } catch (IOException ioe) {
      ResponseConverter.setControllerException(controller, ioe);
    }
    if (done != null) {
      done.run(response);
    }
  }

  /**
   * Gives the sum for a given combination of column qualifier and column family, in the given row
   * range as defined in the Scan object. In its current implementation, it takes one column family
   * and one column qualifier (if provided).
   */
  @Override
  public void getSum(RpcController controller, AggregateRequest request,
                     RpcCallback<AggregateResponse> done) {
    AggregateResponse response = null;
    try {
      LindormAggregate lindormAggregate = toLindormAggregate(request);
      ColumnValue cv = lindormAggregate.sum();
      ColumnInterpreter<T, S, P, Q, R> ci = constructColumnInterpreterFromRequest(request);
      // The sum was requested in the interpreter's DataType (see LindormAggregate.sum), so
      // ElementConvertor turns it into bytes the interpreter can read, rather than taking the raw
      // binary as getMax does.
      byte[] value = ElementConvertor.toValueBytes(cv, ci);
      T sum = ci.getValue(lindormAggregate.getCfName(),
                          lindormAggregate.getColName(),
                          new KeyValue(HConstants.EMPTY_BYTE_ARRAY,
                                       lindormAggregate.getCfName(),
                                       lindormAggregate.getColName(),
                                       value));
      response = AggregateResponse.newBuilder().addFirstPart(ci.getProtoForCellType(sum).toByteString()).build();
    } catch (IOException ioe) {
      ResponseConverter.setControllerException(controller, ioe);
    }
    if (done != null) {
      done.run(response);
    }
  }

  /**
   * Gives the row count for the given column family and column qualifier, in the given row range as
   * defined in the Scan object.
   */
  @Override
  public void getRowNum(RpcController controller, AggregateRequest request,
                        RpcCallback<AggregateResponse> done) {
    AggregateResponse response = null;
    try {
      LindormAggregate lindormAggregate = toLindormAggregate(request);
      // With no qualifier in the scan this counts rows via COUNT(*); otherwise it counts the
      // qualifier's values.
      ColumnValue cv = lindormAggregate.count();
      // No interpreter is involved: the count is sent as the bytes Bytes.toBytes(long) produces.
      response = AggregateResponse.newBuilder()
          .addFirstPart(ByteString.copyFrom(Bytes.toBytes(cv.getLong()))).build();
    } catch (IOException ioe) {
      ExceptionUtils.getFullStackTrace(ioe);
      ResponseConverter.setControllerException(controller, ioe);
    }
    if (done != null) {
      done.run(response);
    }
  }

  /**
   * Gives a Pair with first object as the average computed by Lindorm and second object as a row
   * count of 1, for a given combination of column qualifier and column family in the given row
   * range as defined in the Scan object. In its current implementation, it takes one column family
   * and one column qualifier (if provided).
   * <p>
   * Since the client divides the first part by the second part, passing the average with a count
   * of 1 yields the average.
   */
  @Override
  public void getAvg(RpcController controller, AggregateRequest request,
                     RpcCallback<AggregateResponse> done) {
    AggregateResponse response = null;
    try {
      LindormAggregate lindormAggregate = toLindormAggregate(request);
      ColumnValue cv = lindormAggregate.avg();
      ColumnInterpreter<T, S, P, Q, R> ci = constructColumnInterpreterFromRequest(request);
      // Converted like the sum, since avgAs was also given the interpreter's DataType.
      byte[] value = ElementConvertor.toValueBytes(cv, ci);
      T avg = ci.getValue(lindormAggregate.getCfName(),
                          lindormAggregate.getColName(),
                          new KeyValue(HConstants.EMPTY_BYTE_ARRAY,
                                       lindormAggregate.getCfName(),
                                       lindormAggregate.getColName(),
                                       value));

      AggregateResponse.Builder pair = AggregateResponse.newBuilder();
      pair.addFirstPart(ci.getProtoForCellType(avg).toByteString());
      // The count half is a long 1, written in the same long layout getRowNum uses.
      pair.setSecondPart(ByteString.copyFrom(Bytes.toBytes(1l)));
      response = pair.build();
    } catch (IOException ioe) {
      ResponseConverter.setControllerException(controller, ioe);
    }
    if (done != null) {
      done.run(response);
    }
  }

  /**
   * Standard deviation is not supported.
   */
  @Override
  public void getStd(RpcController controller, AggregateRequest request,
                     RpcCallback<AggregateResponse> done) {
    // Thrown straight to the caller, so done is never run.
    throw new UnsupportedOperationException("GetStd unsupported !");
  }

  /**
   * Median is not supported either; like getStd it throws before done can run.
   */
  @Override
  public void getMedian(RpcController controller, AggregateRequest request,
                        RpcCallback<AggregateResponse> done) {
    throw new UnsupportedOperationException("GetMedian unsupported !");
  }

  /**
   * 将AggregateRequest转为LindormAggregate
   * 
   * @param request
   * @return
   */
  private LindormAggregate toLindormAggregate(AggregateRequest request) throws IOException {
    ClientProtos.Scan scan = request.getScan();
    Scan scanner = ProtobufUtil.toScan(scan);
    // Throws UnsupportedOperationException for multi-version scans, or for filters other than
    // RowFilter, InclusiveStopFilter and SingleColumnValueFilter (alone or nested in FilterLists).
    // A comparator other than BinaryComparator gives HBaseIOException.
    Condition condition = convertRequestToCondition(scanner);
    Aggregate aggregate = tableService.aggregate().from(table);
    // A null condition means the scan had no filter and no row bounds, so the aggregate covers the
    // whole table.
    if (condition != null) {
      aggregate.where(condition);
    }
    aggregate.allowFiltering(true);
    if (!request.hasScan()) {
      throw new UnsupportedOperationException("Scan is null !");
    }
    byte[] colFamily = null;
    byte[] qualifier = null;
    // Scan设置的family和qualifier参数
    if (scanner.getFamilies() != null) {
      // Extra families are only logged; the aggregate always uses the first entry returned by
      // getFamilies.
      if (scanner.getFamilies().length > 1) {
        LOG.warn("Only support one family in sum, max, min, avg");
      }
      colFamily = scanner.getFamilies()[0];
      // pollFirst takes the first qualifier in the set's order and ignores the rest. When the
      // family lists no qualifiers, qualifier stays null and count falls back to COUNT(*).
      NavigableSet<byte[]> qualifiers = scanner.getFamilyMap().get(colFamily);
      if (qualifiers != null && !qualifiers.isEmpty()) {
        qualifier = qualifiers.pollFirst();
      }
    }
    if (!request.hasInterpreterClassName()) {
      throw new UnsupportedOperationException("Must provide interpreter class");
    }
    // The interpreter class name decides the DataType that sum and avg are computed in.
    DataType interpreterDatype = ElementConvertor.toInterpreterDataType(request.getInterpreterClassName());
    return new LindormAggregate(colFamily, qualifier, interpreterDatype, aggregate);
  }

  /**
   * ANDs the scan's filter condition with its row-key bounds. Returns null when there is none, the
   * single condition when there is one, and the AND list otherwise.
   */
  public Condition convertRequestToCondition(Scan scan) throws HBaseIOException {
    try {
      ConditionList conditionList = ConditionFactory.and();
      // Rejects unsupported filters and multi-version scans before any condition is built.
      checkAggregateSupport(scan);

      if (scan.hasFilter()) {
        conditionList.add(covertFilterToCondition(scan.getFilter(), scan.isReversed()));
      }

      Condition startRow = null;
      Condition stopRow = null;
      if (scan != null) {
        // An empty start row means no lower bound. The operator follows the scan direction. On a
        // forward scan, an included start row 'b' gives ROW >= 'b' and an excluded one gives ROW >
        // 'b'. A reversed scan starts from the high end, so an included start row 'm' gives ROW <=
        // 'm'.
        if (scan.getStartRow() != null && scan.getStartRow().length > 0) {
          startRow =
              ConditionFactory.compare(PK_COLUMN_NAME,
                                       scan.includeStartRow()
                                           ? (scan.isReversed() ? CompareOp.LESS_OR_EQUAL : CompareOp.GREATER_OR_EQUAL)
                                           : (scan.isReversed() ? CompareOp.LESS : CompareOp.GREATER),
                                       scan.getStartRow());
        }
        // Mirrors the start bound. On a forward scan, a stop row 'k' that is not included gives
        // ROW < 'k'. On a reversed scan, an included stop row 'c' gives ROW >= 'c'.
        if (scan.getStopRow() != null && scan.getStopRow().length > 0) {
          stopRow =
              ConditionFactory.compare(PK_COLUMN_NAME,
                                       scan.includeStopRow()
                                           ? (scan.isReversed() ? CompareOp.GREATER_OR_EQUAL : CompareOp.LESS_OR_EQUAL)
                                           : (scan.isReversed() ? CompareOp.GREATER : CompareOp.LESS),
                                       scan.getStopRow());
        }
      }

      if (startRow != null) {
        conditionList.add(ConditionFactory.and(startRow));
      }
      if (stopRow != null) {
        conditionList.add(ConditionFactory.and(stopRow));
      }

      // Example: a scan with a filter and both bounds yields three conditions and returns the AND
      // list. A scan with only a start row returns just that bound, wrapped in its one-element
      // AND.
      List<Condition> conditions = conditionList.getConditions();
      if (conditions == null || conditions.isEmpty()) {
        return null;
      } else if (conditions.size() > 1) {
        return conditionList;
      } else {
        return conditions.get(0);
      }
    } catch (LindormException e) {
      throw new HBaseIOException(e);
    }
  }

  /**
   * 将hbase的filter转成lindorm的condition
   * 
   * @param filter
   * @param reversed
   * @return 转换后的condition
   * @throws HBaseIOException 不支持的filter抛出异常
   */
  public Condition covertFilterToCondition(Filter filter,
                                           boolean reversed) throws HBaseIOException {
    try {
      // FilterLists take the recursive list path; anything else must be one of the three single
      // filter types. A LindormException from building conditions is rethrown as HBaseIOException.
      if (filter instanceof FilterList) {
        return generateConditionByFilterList((FilterList) filter, reversed);
      } else {
        return generateConditionBySingleFilter(filter, reversed);
      }
    } catch (LindormException e) {
      throw new HBaseIOException(e);
    }
  }

  /**
   * Generate condition by FilterList. MUST_PASS_ALL turns to an and-condition, otherwise an
   * or-condition.
   */
  private Condition generateConditionByFilterList(FilterList filter,
                                                  boolean reversed) throws HBaseIOException,
                                                                   LindormException {
    // Each sub-filter is converted recursively, so nested FilterLists become nested AND/OR
    // conditions; an empty FilterList gives an empty condition list.
    ConditionList conditionList = (filter.getOperator() == FilterList.Operator.MUST_PASS_ALL) ? ConditionFactory.and()
                                                                                             : ConditionFactory.or();
    List<Filter> filters = filter.getFilters();
    for (Filter subFilter : filters) {
      conditionList.add(covertFilterToCondition(subFilter, reversed));
    }
    return conditionList;
  }

  /**
   * Generate condition by Single filter.
   */
  public Condition generateConditionBySingleFilter(Filter filter,
                                                   boolean reversed) throws HBaseIOException,
                                                                    LindormException {
    // The types handled here must match those accepted by checkSupportedFilters; any other filter
    // is rejected with HBaseIOException.
    if (filter instanceof RowFilter) {
      return generateCondition((RowFilter) filter);
    } else if (filter instanceof InclusiveStopFilter) {
      return generateCondition((InclusiveStopFilter) filter, reversed);
    } else if (filter instanceof SingleColumnValueFilter) {
      return generateCondition((SingleColumnValueFilter) filter);
    } else {
      throw new HBaseIOException("Unsupported filter [type: " + filter.toString() + "]");
    }
  }

  private Condition generateCondition(RowFilter filter) throws HBaseIOException, LindormException {
    // The row filter's comparison is aimed at the row-key column built from getFirstPkSchema.
    LColumn column = new LColumn(getFirstPkSchema(), 0);
    return generateCondition(column, filter.getOperator(), filter.getComparator());
  }

  private Condition generateCondition(LColumn column,
                                      CompareFilter.CompareOp operator,
                                      ByteArrayComparable comparator) throws HBaseIOException,
                                                                     LindormException {
    // Only a BinaryComparator passes; its value bytes become the right-hand side of the
    // comparison.
    checkComparator(comparator);
    CompareOp compareOp = transformOp(operator);
    return ConditionFactory.compare(column.getFamilyName(),
                                    column.getColumnName(),
                                    compareOp,
                                    comparator.getValue());
  }

  private void checkComparator(ByteArrayComparable comparator) throws HBaseIOException {
    // A null comparator also fails here, with null shown as its class.
    if (!(comparator instanceof BinaryComparator)) {
      throw new HBaseIOException("Compiling the comparator " + "[class: " +
                                 ((comparator == null) ? null : comparator.getClass().getName()) +
                                 "] is not supported.");
    }
  }

  /**
   * Converts the inclusive stop row into a range condition on the row key: at most the stop row,
   * or at least the stop row for reversed scans.
   */
  private Condition generateCondition(InclusiveStopFilter filter,
                                      boolean reversed) throws LindormException {
    LColumn column = new LColumn(getFirstPkSchema(), 0);
    CompareOp op = !reversed ? CompareOp.LESS_OR_EQUAL : CompareOp.GREATER_OR_EQUAL;
    return ConditionFactory.compare(column.getFamilyName(),
                                    column.getColumnName(),
                                    op,
                                    filter.getStopRowKey());
  }

  private Condition generateCondition(SingleColumnValueFilter filter) throws HBaseIOException,
                                                                     LindormException {
    ByteArrayComparable comparator = filter.getComparator();
    // Only the family, qualifier, operator and comparator value are carried into the condition.
    checkComparator(comparator);
    CompareOp compareOp = transformOp(filter.getOperator());
    Condition condition = ConditionFactory.compare(filter.getFamily(),
                                                   filter.getQualifier(),
                                                   compareOp,
                                                   comparator.getValue());
    return condition;
  }

  /**
   * @return PrimaryKeySchema for scan row key
   */
  public static PrimaryKeySchema getFirstPkSchema() {
    // A new schema named ROW, of type VARBINARY, is built on each call; the name matches
    // PK_COLUMN_NAME, so filter conditions and range conditions hit the same column.
    return new PrimaryKeySchema("ROW", DataType.VARBINARY);
  }

  /**
   * transform the {@link CompareFilter.CompareOp} to {@link ConditionFactory.CompareOp}
   */
  public static CompareOp transformOp(CompareFilter.CompareOp operator) {
    // Maps the six comparison operators one to one; any other operator, such as NO_OP, throws
    // IllegalArgumentException.
    switch (operator) {
      case LESS:
        return ConditionFactory.CompareOp.LESS;
      case LESS_OR_EQUAL:
        return ConditionFactory.CompareOp.LESS_OR_EQUAL;
      case EQUAL:
        return ConditionFactory.CompareOp.EQUAL;
      case NOT_EQUAL:
        return ConditionFactory.CompareOp.NOT_EQUAL;
      case GREATER_OR_EQUAL:
        return ConditionFactory.CompareOp.GREATER_OR_EQUAL;
      case GREATER:
        return ConditionFactory.CompareOp.GREATER;
      default:
        throw new IllegalArgumentException("Invalid compare operator " + operator);
    }
  }

  public static void checkAggregateSupport(Scan scan) {
    // A null scan passes unchecked.
    if (scan == null) {
      return;
    }

    if (scan.hasFilter() && !checkSupportedFilters(scan.getFilter())) {
      // checkSupportedFilters 对不支持的返回false，所以在这里可直接抛异常
      throw new UnsupportedOperationException("Filter unsupported !");
    }

    // Only single-version scans are allowed; a max versions of 2 or more throws.
    if (scan.getMaxVersions() > 1) {
      throw new UnsupportedOperationException("Versions unsupported ! current : " +
                                              scan.getMaxVersions());
    }
  }

  public static boolean checkSupportedFilters(Filter filter) {
    // A null filter counts as unsupported, so a null inside a FilterList rejects the whole list.
    if (filter == null) {
      return false;
    }
    if (filter instanceof FilterList) {
      // Every nested filter must pass, checked recursively; an empty FilterList passes because
      // allMatch is true on an empty stream.
      return ((FilterList) filter).getFilters().stream().allMatch(AliHBaseUEAggregateService::checkSupportedFilters);
    } else if (filter instanceof RowFilter) {
      return true;
    } else if (filter instanceof InclusiveStopFilter) {
      return true;
    } else if (filter instanceof SingleColumnValueFilter) {
      return true;
    }
    return false;
  }

  ColumnInterpreter<T, S, P, Q, R> constructColumnInterpreterFromRequest(AggregateRequest request)
      throws IOException {
    // Any failure here surfaces as IOException, from an unknown class name to a missing
    // no-argument constructor or unparsable init bytes. The service methods then report it on the
    // controller.
    String className = request.getInterpreterClassName();
    try {
      @SuppressWarnings("unchecked")
      Class<ColumnInterpreter<T, S, P, Q, R>> cls = (Class<ColumnInterpreter<T, S, P, Q, R>>) Class.forName(className);
      ColumnInterpreter<T, S, P, Q, R> ci = cls.newInstance();
      if (request.hasInterpreterSpecificBytes()) {
        ByteString b = request.getInterpreterSpecificBytes();
        // Index 2 selects the interpreter's third type parameter, P, as the message type the bytes
        // are parsed into before initialize is called.
        P initMsg = AggregationHelper.getParsedGenericInstance(ci.getClass(), 2, b);
        ci.initialize(initMsg);
      }
      return ci;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * Per-request holder for the target family and qualifier, the DataType used for sum and avg, and
   * the Aggregate built in toLindormAggregate. Each method adds one aggregate aliased by the
   * qualifier name, executes it, and reads the value back under the qualifier bytes.
   */
  class LindormAggregate {

    private byte[]                       cfName;
    private byte[]                       colName;
    private DataType                     interpreterDatype;
    private com.alibaba.lindorm.client.dml.Aggregate aggregate;

    public LindormAggregate(byte[] cfName, byte[] colName, DataType interpreterDatype,
                            Aggregate aggregate){
      this.cfName = cfName;
      this.colName = colName;
      this.interpreterDatype = interpreterDatype;
      this.aggregate = aggregate;
    }

    public byte[] getCfName() {
      return cfName;
    }

    public byte[] getColName() {
      return colName;
    }

    public DataType getInterpreterDatype() {
      return interpreterDatype;
    }

    public Aggregate getAggregate() {
      return aggregate;
    }

    public ColumnValue sum() throws LindormException {
      String colStrName = Bytes.toString(colName);
      // Giving the result the qualifier's own name as its alias lets the value be fetched by
      // colName after execution.
      aggregate.sumAs(Bytes.toString(cfName), colStrName, colStrName, interpreterDatype);
      Row row = aggregate.execute();
      return row.getColumnValue(colName);
    }

    public ColumnValue max() throws LindormException {
      String colStrName = Bytes.toString(colName);
      // Unlike sum and avg, max, min and count pass no DataType, so Lindorm returns them in the
      // column's own type.
      aggregate.maxAs(Bytes.toString(cfName), colStrName, colStrName);
      Row row = aggregate.execute();
      return row.getColumnValue(colName);
    }

    public ColumnValue min() throws LindormException {
      String colStrName = Bytes.toString(colName);
      aggregate.minAs(Bytes.toString(cfName), colStrName, colStrName);
      Row row = aggregate.execute();
      return row.getColumnValue(colName);
    }

    public ColumnValue avg() throws LindormException {
      String colStrName = Bytes.toString(colName);
      aggregate.avgAs(Bytes.toString(cfName), colStrName, colStrName, interpreterDatype);
      Row row = aggregate.execute();
      return row.getColumnValue(colName);
    }

    public ColumnValue count() throws LindormException {
      // A null qualifier means counting rows. The result then sits under COUNT_ALL instead of an
      // alias, which is why the same null check picks the result column below.
      if (colName == null) {
        aggregate.count();
      } else {
        String colStrName = Bytes.toString(colName);
        aggregate.countAs(Bytes.toString(cfName), colStrName, colStrName);
      }
      Row row = aggregate.execute();
      if (this.colName == null) {
        return row.getColumnValue(COUNT_ALL);
      }
      return row.getColumnValue(colName);
    }
  }

}
