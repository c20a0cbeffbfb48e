/*
 * Turns a disjunction of AND-clauses into row-key interval queries, each carrying the filters that
 * still have to be checked within its interval. compile() makes a PrefixQuery from each clause
 * based on its leading run of single-valued primary-key slots. optimize() then groups these by
 * filter info and unions the intervals inside each group. updateIntervalQueries folds the groups
 * in one at a time, splitting intervals where groups overlap and giving each overlapping piece the
 * filters of both groups. A null DNF, or one whose clause list is null, gives a full-range scan; a
 * degenerate DNF, or one where no clause yields prefixes, gives null.
 */
package com.alibaba.lindorm.client.core.compile;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * 对析取范式进行编译
 *
 */
public class DNFCompiler implements Compilable<List<IntervalQuery>> {
    private TableMeta             table;
    private DisjunctiveNormalForm dnf;

    public DNFCompiler(TableMeta table, DisjunctiveNormalForm dnf) {
        this.table = table;
        this.dnf = dnf;
    }

    @Override
    public List<IntervalQuery> compile() throws LindormException {
        // A null DNF, or one whose clauses were never set, means there is no condition, so the
        // whole table is scanned.
        if (dnf == null || dnf.getConjunctiveClauses() == null) {
            return Collections.singletonList(new IntervalQuery(Interval.EVERYTHING_RANGE));
        }

        // Degenerate means the clause list exists but is empty, because and() dropped every clause
        // as contradictory; returning null tells the caller there is nothing to read.
        if (dnf.isDegenerate()) {
            return null;
        } else {
            List<ConjunctiveClause> conjunctiveClauses = dnf.getConjunctiveClauses();
            List<PrefixQuery> prefixQueries = new ArrayList<PrefixQuery>(conjunctiveClauses.size());

            //把每个合取子句生成一个PrefixQuery
            //每个PrefixQuery中也会有多个prefix组成
            for (ConjunctiveClause conjunctiveClause : conjunctiveClauses) {
                // A clause is skipped when compileConjunctions returns null, which happens when a
                // leading key slot holds a null value, and also when the query it builds has no
                // prefixes.
                PrefixQuery query = compileConjunctions(table, conjunctiveClause);
                if (query != null && !query.getPrefixes().isEmpty()) {
                    prefixQueries.add(query);
                }
            }

            //生成查询区间集合
            return optimize(prefixQueries);
        }
    }

    /**
     * 将一个合取子句（多个条件的合取（单项的合取等同于原子的合取）），编译生成一个PrefixQuery
     *
     * @param table
     * @param expression
     */
    private PrefixQuery compileConjunctions(TableMeta table, ConjunctiveClause expression) {
        List<ColumnSlot> columnSlots = expression.getColumnSlots();

        //生成前缀value数组
        List<ColumnSlot> consecutivePKColumns = pickUpConsecutivePKColumns(columnSlots);
        if (hasNullValue(consecutivePKColumns)) {
            //如果pk列中有某个列包含null值
            return null;
        } else {
            //进行编译
            return CompilerUtils.generatePrefixQuery(table, columnSlots, consecutivePKColumns);
        }
    }

    /**
     * 合并IntervalQuery
     *
     * @param prefixQueries
     * @return
     */
    private List<IntervalQuery> optimize(List<PrefixQuery> prefixQueries) {
        // When every clause was skipped, the result is null, just as in the degenerate case.
        if (prefixQueries == null || prefixQueries.isEmpty()) {
            return null;
        }

        //按照filterInfo分组
        Map<QueryFilterInfo, Queue<Interval>> queries = groupByFilterInfo(prefixQueries);

        //进行合并
        List<PrefixQuery> mergedPrefixQueries = new ArrayList<PrefixQuery>(prefixQueries.size());
        // Each group becomes one PrefixQuery whose intervals have already been merged by union.
        for (Map.Entry<QueryFilterInfo, Queue<Interval>> entry : queries.entrySet()) {
            Queue<Interval> prefixes = entry.getValue();
            //区间union
            List<Interval> intervals = union(prefixes);
            mergedPrefixQueries.add(new PrefixQuery(intervals, entry.getKey()));
        }

        //返回一个区间队列
        return generateIntervalQueries(mergedPrefixQueries);
    }

    private boolean hasNullValue(List<ColumnSlot> columnSlots) {
        for (ColumnSlot columnSlot : columnSlots) {
            if (columnSlot.isNullValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 抽取连续的主键列
     *
     * @param columnSlots
     * @return
     */
    private List<ColumnSlot> pickUpConsecutivePKColumns(List<ColumnSlot> columnSlots) {
        // The key position expected next; the run has to start at the first primary-key column,
        // position 0.
        int position = 0;
        List<ColumnSlot> consecutivePKColumns = new ArrayList<ColumnSlot>();
        for (ColumnSlot columnSlot : columnSlots) {
            LColumn column = columnSlot.getColumn();
            Interval interval = columnSlot.getInterval();
            // The run stops at the first slot that is not a primary key, skips a key position, or
            // is a range rather than a single value. Null-valued slots are kept so that
            // hasNullValue can reject the clause. Example: key columns k0, k1, k2 with k0 = 1, k1
            // > 5 and k2 = 3 give only [k0].
            if (!column.isPrimaryKey() || column.getPosition() != position
                || (!columnSlot.isNullValue() && !interval.isSingleValue())) {
                break;
            }
            consecutivePKColumns.add(columnSlot);
            position++;
        }
        return consecutivePKColumns;
    }

    /**
     * 按照filterInfo进行分组，在每个分组里面按照区间的下边界进行排序
     *
     * @param prefixQueries
     * @return
     */
    private Map<QueryFilterInfo, Queue<Interval>> groupByFilterInfo(List<PrefixQuery> prefixQueries) {
        Map<QueryFilterInfo, Queue<Interval>> groupByFilterInfo = new HashMap<QueryFilterInfo, Queue<Interval>>();
        for (PrefixQuery prefixQuery : prefixQueries) {
            QueryFilterInfo filterInfo = prefixQuery.getFilterInfo();
            if (!groupByFilterInfo.containsKey(filterInfo)) {
                // Intervals whose lower bound is unbounded sort first; 11 is the default initial
                // capacity of PriorityQueue.
                groupByFilterInfo.put(filterInfo, new PriorityQueue<Interval>(11, new Comparator<Interval>() {

                    @Override
                    public int compare(Interval interval, Interval otherInterval) {
                        //下边界比较
                        if (interval.isLowerUnbound()) {
                            return -1;
                        }
                        if (otherInterval.isLowerUnbound()) {
                            return 1;
                        }
                        // Bounded lower bounds are ordered by byte comparison of their values.
                        return Bytes.compareTo(interval.getLower(), otherInterval.getLower());
                    }

                }));
            }
            Queue<Interval> intervals = groupByFilterInfo.get(filterInfo);
            // Prefixes from several queries that share a filter are pooled into one queue so they
            // can be merged together.
            intervals.addAll(prefixQuery.getPrefixes());
        }
        return groupByFilterInfo;
    }

    /**
     * 返回多个区间的合并集。
     *
     * @param prefixes
     */
    private List<Interval> union(Queue<Interval> prefixes) {
        // Sweeps the intervals in lower-bound order while keeping one pending interval,
        // lower..upper, that grows until a gap appears.
        List<Interval> intervals = new ArrayList<Interval>();
        byte[] lower = null;
        byte[] upper = null;
        boolean isUpperInclusive = false;
        for (;;) {
            if (prefixes.isEmpty()) {
                break;
            }
            Interval prefix = prefixes.poll();
            // Only true before anything has been taken from the queue, so the first interval,
            // which has the smallest lower bound, becomes the pending one.
            if (lower == null && upper == null) {
                //初始，第一个区间，队列以下边界进行排序，所以下边界是最小的
                lower = prefix.getLower();
                upper = prefix.getUpper();
                isUpperInclusive = prefix.isUpperInclusive();
            } else if (upper != Interval.UNBOUND && Bytes.compareTo(prefix.getLower(), upper) > 0) {
                //p的下边界大于当前上边界，将之前暂存的区间增加到区间集合中
                intervals.add(Interval.create(lower, true, upper, isUpperInclusive));
                lower = prefix.getLower();
                upper = prefix.getUpper();
                isUpperInclusive = prefix.isUpperInclusive();
            } else if (upper != Interval.UNBOUND
                       && (prefix.isUpperUnbound() || Bytes.compareTo(upper, prefix.getUpper()) <= 0)) {
                //区间重叠，扩展上边界
                isUpperInclusive = prefix.isUpperInclusive()
                    || (isUpperInclusive && !prefix.isUpperUnbound() && Bytes.compareTo(upper, prefix.getUpper()) == 0);
                upper = prefix.getUpper();
            }
        }

        // Emits the last pending interval; lower bounds produced by union are always inclusive.
        if (lower != null && upper != null) {
            intervals.add(Interval.create(lower, true, upper, isUpperInclusive));
        }

        return intervals;
    }

    /**
     * 将合并后的PrefixQuery集合生成IntervalQuery的集合。主要把PrefixQuery里面的每个Interval
     * 转换为IntervalQuery
     *
     * @param prefixQueries
     */
    private List<IntervalQuery> generateIntervalQueries(List<PrefixQuery> prefixQueries) {
        // Starting from null makes the first PrefixQuery's intervals get copied unchanged; each
        // later one is merged into the running list.
        List<IntervalQuery> intervalQueries = null;
        for (PrefixQuery prefixQuery : prefixQueries) {
            intervalQueries = updateIntervalQueries(intervalQueries, prefixQuery);
        }
        return intervalQueries;
    }

    /**
     * 将PrefixQuery的区间并入已有的IntervalQuery集合，重叠部分合并过滤条件
     *
     * @param intervalQueries
     * @param prefixQuery
     */
    private List<IntervalQuery> updateIntervalQueries(List<IntervalQuery> intervalQueries, PrefixQuery prefixQuery) {
        // Sweeps the existing queries (p, index i) and the new prefixes (q, index j) in ascending
        // order. pLower and qLower hold the start of the part of the current p or q that has not
        // been emitted yet; null means the interval's own lower bound is used.
        List<IntervalQuery> newIntervalQueries = new ArrayList<IntervalQuery>();
        List<Interval> prefixes = prefixQuery.getPrefixes();
        QueryFilterInfo filterInfo = prefixQuery.getFilterInfo();

        if (intervalQueries == null) {
            for (Interval prefix : prefixes) {
                newIntervalQueries.add(new IntervalQuery(prefix, filterInfo));
            }
            return newIntervalQueries;
        }

        int i = 0;
        int j = 0;
        IntervalQuery query = null;
        Interval pInterval = null;
        Interval qInterval = null;
        byte[] pLower = null;
        byte[] qLower = null;
        for (;;) {
            if (i >= intervalQueries.size() && j >= prefixes.size()) {
                //都遍历完，结束循环
                break;
            }

            if (i >= intervalQueries.size()) {
                //intervalQueries集合遍历完，prefixes集合还存在数据，直接添加到新的队列就行
                addTo(newIntervalQueries, qLower, qInterval.getUpper(), qInterval.isUpperInclusive(), filterInfo);
                // A non-null qLower means the current q was only partly emitted; its remainder was
                // flushed just above, so j moves past it before the remaining prefixes are copied.
                if (qLower != null) {
                    j++;
                }
                while (j < prefixes.size()) {
                    newIntervalQueries.add(new IntervalQuery(prefixes.get(j++), filterInfo));
                }
                break;
            }

            //intervalQueries集合还有数据，prefixes集合遍历完，剩余区间直接添加到新的队列
            if (j >= prefixes.size()) {
                addTo(newIntervalQueries, pLower, pInterval.getUpper(), pInterval.isUpperInclusive(),
                    query.getFilters());
                // Likewise, the partly consumed p is skipped after its remainder has been flushed
                // with its own filters.
                if (pLower != null) {
                    i++;
                }
                while (i < intervalQueries.size()) {
                    newIntervalQueries.add(intervalQueries.get(i++));
                }
                break;
            }

            //都还有数据，开始进行遍历
            query = intervalQueries.get(i);
            pInterval = query.getInterval();
            if (pLower == null) {
                pLower = pInterval.getLower();
            }

            qInterval = prefixes.get(j);
            if (qLower == null) {
                qLower = qInterval.getLower();
            }

            // The current p ends before q's remaining start, so the rest of p is emitted with only
            // its existing filters.
            if (isIntervalOnTheLeft(pInterval, qLower)) {
                //p区间和q无交集，且p区间在q区间左边，当前p压入结果队列
                addTo(newIntervalQueries, pLower, pInterval.getUpper(), pInterval.isUpperInclusive(), query.getFilters());
                i++;
                pLower = null;
            } else if (isIntervalOnTheLeft(qInterval, pLower)) {
                //p区间和q无交集，且q区间在p区间左边, 当前q压入结果队列
                addTo(newIntervalQueries, qLower, qInterval.getUpper(), qInterval.isUpperInclusive(), filterInfo);
                j++;
                qLower = null;
            } else {
                //p和q两个区间有交集
                int lowerCompare = Bytes.compareTo(pLower, qLower);
                if (lowerCompare <= 0) {
                    //q下边界不在p下边界左边，p下边界到q下边界之间的区间直接压入；下边界相等时不压入

                    if (lowerCompare != 0) {
                        // The part before the overlap begins at pLower and stops just before
                        // qLower, so its upper bound is exclusive.
                        addTo(newIntervalQueries, pLower, qLower, false, query.getFilters());
                    }

                    // When the upper bounds are equal, both p and q are fully used by the overlap
                    // piece.
                    int upperCompare = compareUpper(pInterval, qInterval);
                    if (upperCompare <= 0) {
                        //p上边界在q上边界左边，下边界选择q下边界
                        addTo(newIntervalQueries, qLower, pInterval.getUpper(), pInterval.isUpperInclusive(),
                            unionFilters(query.getFilters(), filterInfo));
                        if (upperCompare == 0) {
                            //上边界相等，p和q同时移动一个
                            j++;
                            qLower = null;
                        } else {
                            // q resumes where p stopped: right after an inclusive upper, taking
                            // the value from getNextValueByPaddingZeroByte, or at an exclusive
                            // upper itself, so no key is covered twice.
                            qLower = pInterval.isUpperInclusive() ? CompilerUtils.getNextValueByPaddingZeroByte(pInterval
                                .getUpper()) : pInterval.getUpper();
                        }
                        i++;
                        pLower = null;
                    } else {
                        //p上边界在q上边界右边，下边界选择q下边界
                        addTo(newIntervalQueries, qLower, qInterval.getUpper(), qInterval.isUpperInclusive(),
                            unionFilters(query.getFilters(), filterInfo));
                        // p stays current, and its remaining part starts where q stopped, by the
                        // same inclusive and exclusive rule.
                        pLower = qInterval.isUpperInclusive() ? CompilerUtils.getNextValueByPaddingZeroByte(qInterval
                            .getUpper()) : qInterval.getUpper(); //p保持不变
                        j++;
                        qLower = null;
                    }
                } else {
                    //q下边界在p下边界左边，q下边界到p下边界之间的区间直接压入
                    addTo(newIntervalQueries, qLower, pLower, false, filterInfo);

                    // Mirror of the branch above, with q starting first; the piece before the
                    // overlap gets only the new filter info.
                    int upperCompare = compareUpper(qInterval, pInterval);
                    if (upperCompare <= 0) {
                        //q上边界在p上边界左边，下边界选择p下边界
                        addTo(newIntervalQueries, pLower, qInterval.getUpper(), qInterval.isUpperInclusive(),
                            unionFilters(query.getFilters(), filterInfo));
                        if (upperCompare == 0) {
                            //上边界相等，p和q同时移动一个
                            i++;
                            pLower = null;
                        } else {
                            pLower = qInterval.isUpperInclusive() ? CompilerUtils.getNextValueByPaddingZeroByte(qInterval
                                .getUpper()) : qInterval.getUpper();
                        }
                        j++;
                        qLower = null;
                    } else {
                        //q上边界在p上边界右边，下边界选择p下边界
                        addTo(newIntervalQueries, pLower, pInterval.getUpper(), pInterval.isUpperInclusive(),
                            unionFilters(query.getFilters(), filterInfo));
                        // q stays current and continues after p's upper bound.
                        qLower = pInterval.isUpperInclusive() ? CompilerUtils.getNextValueByPaddingZeroByte(pInterval
                            .getUpper()) : pInterval.getUpper();
                        i++;
                        pLower = null;
                    }
                }
            }
        }
        return newIntervalQueries;
    }

    /**
     * 加入一个区间，若生成的区间为EMPTY_RANGE则忽略
     *
     * @param intervalQueries
     * @param lower
     * @param upper
     * @param upperInclusive
     * @param filterInfo
     */
    private void addTo(List<IntervalQuery> intervalQueries, byte[] lower, byte[] upper, boolean upperInclusive,
                       QueryFilterInfo filterInfo) {
        // Lower bounds are always inclusive here; pieces that Interval.create turns into
        // EMPTY_RANGE are dropped rather than queried.
        Interval interval = Interval.create(lower, true, upper, upperInclusive);
        if (!interval.equals(Interval.EMPTY_RANGE)) {
            intervalQueries.add(new IntervalQuery(interval, filterInfo));
        }
    }

    private void addTo(List<IntervalQuery> intervalQueries, byte[] lower, byte[] upper, boolean upperInclusive,
                       List<QueryFilterInfo> filters) {
        Interval interval = Interval.create(lower, true, upper, upperInclusive);
        if (!interval.equals(Interval.EMPTY_RANGE)) {
            intervalQueries.add(new IntervalQuery(interval, filters));
        }
    }

    /**
     * True when the interval ends strictly before lower: its upper is below lower, or equal to it
     * and exclusive. An unbounded upper, or an unbounded lower, never counts as left.
     */
    private boolean isIntervalOnTheLeft(Interval interval, byte[] lower) {
        if (interval.isUpperUnbound() || lower == Interval.UNBOUND) {
            return false;
        }
        int compare = Bytes.compareTo(interval.getUpper(), lower);
        return compare < 0 || (compare == 0 && !interval.isUpperInclusive());
    }

    /**
     * An unbounded upper is the largest. For equal bytes an inclusive bound counts as larger, e.g.
     * ..c] sorts after ..c).
     */
    private int compareUpper(Interval interval, Interval otherInterval) {
        if (interval.isUpperUnbound()) {
            return otherInterval.isUpperUnbound() ? 0 : 1;
        }
        if (otherInterval.isUpperUnbound()) {
            return -1;
        }
        int compare = Bytes.compareTo(interval.getUpper(), otherInterval.getUpper());
        if (compare != 0) {
            return compare;
        }
        if (interval.isUpperInclusive() == otherInterval.isUpperInclusive()) {
            return 0;
        }
        return interval.isUpperInclusive() ? 1 : -1;
    }

    /**
     * When either side has no filter content (a null list, null info, or info without slots), the
     * overlap piece gets a null filter list; otherwise the new info is added to a copy of the
     * existing filters.
     */
    private List<QueryFilterInfo> unionFilters(List<QueryFilterInfo> filters, QueryFilterInfo filterInfo) {
        if (filters == null || filterInfo == null || filterInfo.getColumnSlots() == null) {
            return null;
        }
        List<QueryFilterInfo> newFilters = new ArrayList<QueryFilterInfo>(filters.size() + 1);
        newFilters.addAll(filters);
        newFilters.add(filterInfo);
        return newFilters;
    }
}
