/*
 * Holds the allowed ranges for one primary-key column together with the filter expressions that
 * produced them, or, when built without a column, a span over a composite key. intersect and union
 * combine two slots for the same key position by delegating to the list operations in Interval and
 * pooling their expressions. tryCreateSpan turns a run of slots that each pin a single value into
 * one span slot, whose key is those values laid end to end.
 */
package com.alibaba.lindorm.client.core.compile;

import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;
import java.util.Set;

/**
 * 用来存储行健字段的取值记录和对应的所有expression
 * 单值点查
 * 范围查询
 * 等
 */
public class KeySlot {
    /**
     * Taken from the column; span slots have no column and use 0.
     */
    private int                pkPosition;
    private boolean            isSpan;
    private LColumn            column;
    /**
     * 用来存储该行健对应的过滤条件
     * 比如 提交的text如下
     * SELECT * FROM POI_INFO
     * WHERE  poi.id = 'pkId' and user >1
     * 则这里会存储poi.id = 'pkId'
     */
    private Set<Expression>    expressions;
    /**
     * 此列允许的取值记录
     */
    private List<Interval>     ranges;

    /**
     * ranges must be non-empty, which is checked only by assertions; the list and the set are
     * stored as given, not copied.
     */
    public KeySlot(LColumn column, List<Interval> ranges, Set<Expression> expressions) {
        assert (ranges != null);
        assert (!ranges.isEmpty());
        this.column = column;
        if (column != null) {
            this.pkPosition = column.getPosition();
            this.isSpan = false;
        } else {
            this.pkPosition = 0;
            this.isSpan = true;
        }
        this.ranges = ranges;
        this.expressions = expressions;
    }

    /**
     * Span form: no column and a single range.
     */
    public KeySlot(Interval range, Set<Expression> expressions) {
        this((LColumn) null, CollectionUtils.newArrayList(range), expressions);
    }

    public LColumn getColumn() {
        return column;
    }

    public int getPkPosition() {
        return pkPosition;
    }

    public boolean isSpan() {
        return isSpan;
    }

    public Set<Expression> getExpressions() {
        return expressions;
    }

    public List<Interval> getIntervals() {
        return ranges;
    }

    public static KeySlot intersect(KeySlot ks1, KeySlot ks2) throws LindormException {
        assert (ks1.pkPosition == ks2.pkPosition);
        assert (ks1.isSpan == ks2.isSpan);
        assert (!ks1.isSpan);

        //Interval的merge 做交集
        List<Interval> results = Interval.intersect(ks1.getIntervals(), ks2.getIntervals());
        // The result reuses ks1's expression set, so ks2's expressions are added to ks1's set in
        // place and both slots then share it.
        Set<Expression> expressions = ks1.getExpressions();
        expressions.addAll(ks2.expressions);
        return new KeySlot(ks1.getColumn(), results, expressions);
    }

    /**
     * 做并集
     * a.openId = 1 or a.openId =2
     * 此时merge出来的会有2个区间单点，
     * [1-1]和[2-2]
     */
    public static KeySlot union(KeySlot ks1, KeySlot ks2) {
        assert (ks1.pkPosition == ks2.pkPosition);
        assert (ks1.isSpan == ks2.isSpan);

        // Example: openId = 1 or openId = 2 yields [1] and [2], which do not touch, so both stay
        // in the list. The expression set is shared with ks1 as in intersect.
        List<Interval> results = Interval.union(ks1.getIntervals(), ks2.getIntervals());
        Set<Expression> expressions = ks1.getExpressions();
        expressions.addAll(ks2.expressions);
        return new KeySlot(ks1.getColumn(), results, expressions);
    }

    public static KeySlot tryCreateSpan(KeySlot[] slots) {
        int numberOfValidSlots = 0;
        boolean allSingleValueInterval = true;

        for (KeySlot ks : slots) {
            // A null marks the end of the filled slots; stopping here leaves numberOfValidSlots
            // below slots.length, so no span is built.
            if (ks == null) {
                break;
            }

            numberOfValidSlots++;
            List<Interval> itvls = ks.getIntervals();

            if (itvls == null || itvls.size() != 1 || !itvls.get(0).isSingleValue()) {
                allSingleValueInterval = false;
                break;
            }
        }

        KeySlot ret = null;

        // Example: slots holding the single values ab and c give the key abc. The bytes are joined
        // with no separator, so slot order decides the key. An empty array passes this check and
        // yields a zero-length key, which create turns into EVERYTHING_RANGE.
        if (numberOfValidSlots == slots.length && allSingleValueInterval) {
            //分配能够包含这几个区间值的个数
            Set<Expression> exprs = CollectionUtils.newHashSetWithExpectedSize(slots.length);
            Interval[] toMerge = new Interval[slots.length];
            int keyLength = 0;

            for (int i = 0; i < slots.length; i++) {
                KeySlot ks = slots[i];
                //取出expression
                exprs.addAll(ks.getExpressions());
                //这里拿出的是[X-X]区间_size为1的
                Interval v = ks.getIntervals().get(0);
                toMerge[i] = v;
                keyLength += v.getLower().length;
            }

            //把这几个区间拆分出来的value融合到一个row中
            byte[] key = new byte[keyLength];
            int offset = 0;
            for (Interval itvl : toMerge) {
                //依次拼接各区间的下界字节
                System.arraycopy(itvl.getLower(), 0, key, offset, itvl.getLower().length);
                offset += itvl.getLower().length;
            }

            ret = new KeySlot(Interval.create(key), exprs);
        }

        return ret;
    }
}
