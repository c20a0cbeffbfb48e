/*
 * Models a range of byte-array keys whose two ends are each inclusive or exclusive, where a
 * zero-length array stands for an open end and two shared instances stand for the empty range and
 * the whole key space. Every factory goes through create, which normalizes the bounds and returns
 * the shared empty instance for impossible ranges, so the rest of the code can test emptiness by
 * identity. Pairwise intersect and union combine the bounds end by end, and the static list
 * versions sort with COMPARATOR and then fold neighbours into a list of disjoint ranges. contains
 * tests a single key against the bounds.
 */
package com.alibaba.lindorm.client.core.compile;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.core.utils.ComparisonChain;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Interval {
    private final byte[]         lower;

    private final boolean        lowerInclusive;

    private final byte[]         upper;

    private final boolean        upperInclusive;

    /**
     * Computed once in the constructor: true only when both ends are bounded, inclusive and
     * byte-equal, as for create(point).
     */
    private final boolean        isSingleValue;

    /**
     * Lazy cache where 0 means not yet computed, so a hash that really is 0 is recomputed on every
     * call.
     */
    private int                  hashCode     = 0;

    /**
     * Unbound tests elsewhere compare by reference against this array, which is why create swaps
     * every zero-length bound for it.
     */
    public static final byte[]   UNBOUND      = Bytes.EMPTY_BYTE_ARRAY;
    /**
     * Gives EMPTY_RANGE a pair of equal, exclusive bounds, which is a range that holds no key.
     */
    private static final byte[]  DEGENERATE_KEY = new byte[] { 1 };
    /**
     * 对于为何此值对象来说，我们仍然期望是单例的
     */
    public static final Interval EVERYTHING_RANGE = new Interval(UNBOUND, false, UNBOUND, false);

    /**
     * 同上
     */
    public static final Interval EMPTY_RANGE      = new Interval(DEGENERATE_KEY, false, DEGENERATE_KEY, false);

    /**
     * Sorting with this puts ranges in ascending order of their start, and the list intersect and
     * union rely on that order when they fold each range into its successor.
     */
    public static final Comparator<Interval> COMPARATOR = new Comparator<Interval>() {
        @Override
        public int compare(Interval o1, Interval o2) {
            return ComparisonChain.start() //
                    //o1下界为默认值时，把o1应该排在前面
                    .compare(o2.isLowerUnbound(), o1.isLowerUnbound()) //
                    //o1比o2小时，o1应该排在前面
                    .compare(o1.getLower(), o2.getLower(), Bytes.BYTES_COMPARATOR) //
                    //o1闭区间时，o1应该排在前面
                    .compare(o2.isLowerInclusive(), o1.isLowerInclusive()) //
                    //o2上界为默认值时，o1应该排在前面
                    .compare(o1.isUpperUnbound(), o2.isUpperUnbound()) //
                    //o1比o2小时，o1应该排在前面
                    .compare(o1.getUpper(), o2.getUpper(), Bytes.BYTES_COMPARATOR) //
                    //o1右边界为开区间时，o1应该排在前面
                    .compare(o1.isUpperInclusive(), o2.isUpperInclusive()) //
                    .result();
        }
    };

    /**
     * Builds the closed range [point, point], a single value; a zero-length point becomes
     * EVERYTHING_RANGE and a null point becomes EMPTY_RANGE.
     */
    public static Interval create(byte[] point) {
        return create(point, true, point, true);
    }

    /**
     * 左闭右开
     */
    public static Interval create(byte[] lower, byte[] upper) {
        return create(lower, true, upper, false);
    }

    /**
     * 根据给定的起始边界和结束边界来创建一个完整的区间（create：创造）
     * @param lower 下界
     * @param lowerInclusive 是否包含
     * @param upper 上界
     * @param upperInclusive 是否包含
     */
    public static Interval create(byte[] lower, boolean lowerInclusive, byte[] upper, boolean upperInclusive) {
        // A missing bound means no key can match, so the result is the shared empty range rather
        // than an exception.
        if (lower == null || upper == null) {
            return EMPTY_RANGE;
        }

        boolean unboundLower = false;
        boolean unboundUpper = false;
        // A zero-length bound means the range is open on that side, and inclusiveness is forced
        // false so that open ends look the same however they were requested.
        if (lower.length == 0) {
            lower = UNBOUND;
            unboundLower = true;
            lowerInclusive = false;
        }
        if (upper.length == 0) {
            upper = UNBOUND;
            unboundUpper = true;
            upperInclusive = false;
        }
        //如果上下界都是默认值
        if (unboundLower && unboundUpper) {
            return EVERYTHING_RANGE;
        }
        //当且仅当下界和上界都不是默认值的时候，我们需要判断好下界和上界的值，从而制定出合理的上下界
        if (!unboundLower && !unboundUpper) {
            // Example: lower [5] exclusive and upper [5] inclusive give cmp 0 with one exclusive
            // end, so the range holds no key and EMPTY_RANGE is returned; only [5,5] with both
            // ends inclusive survives as a single value.
            int cmp = Bytes.compareTo(lower, upper);
            if (cmp > 0) {
                return EMPTY_RANGE;
            } else if (cmp == 0 && (!lowerInclusive || !upperInclusive)) {
                return EMPTY_RANGE;
            }
        }

        // Reaching here means the range holds at least one key.
        return new Interval(lower, lowerInclusive, upper, upperInclusive);
    }

    /**
     * Private, so every range other than the two constants has passed the checks in create.
     */
    private Interval(byte[] lower, boolean lowerInclusive, byte[] upper, boolean upperInclusive) {
        this.lower = lower;
        this.lowerInclusive = lowerInclusive;
        this.upper = upper;
        this.upperInclusive = upperInclusive;
        //上下界都不是默认值
        boolean isNotUnBound = lower != UNBOUND && upper != UNBOUND;
        //上下界都包含
        boolean isInclusive = lowerInclusive && upperInclusive;
        this.isSingleValue = isNotUnBound && isInclusive && Bytes.compareTo(lower, upper) == 0;
    }

    public byte[] getLower() {
        return lower;
    }

    public byte[] getUpper() {
        return upper;
    }

    public boolean isLowerInclusive() {
        return lowerInclusive;
    }

    public boolean isUpperInclusive() {
        return upperInclusive;
    }

    public boolean isLowerUnbound() {
        return lower == UNBOUND;
    }

    public boolean isUpperUnbound() {
        return upper == UNBOUND;
    }

    public boolean isSingleValue() {
        return isSingleValue;
    }

    /**
     * Takes the larger of the two lower ends and the smaller of the two upper ends, choosing
     * exclusive when the ends tie and either side is exclusive, then lets create turn a crossed
     * result into EMPTY_RANGE. The empty and everything checks return the shared instances, so
     * callers may compare the result with EMPTY_RANGE by identity.
     */
    public Interval intersect(Interval other) {
        if (this == EMPTY_RANGE || other == EMPTY_RANGE) {
            return EMPTY_RANGE;
        }
        if (this == EVERYTHING_RANGE) {
            return other;
        }
        if (other == EVERYTHING_RANGE) {
            return this;
        }
        byte[] newLower;
        boolean newLowerInclusive;
        /**
         * poi.id >1 and poi.id <3 and poi.id >=2
         * 此时，就有3个区间为
         * >1
         * <3
         * >=2
         * 与运算最终之后的结果为
         * >=2 and <3
         */
        //第一步，merge左边界
        //如果this的左边界没有定义，则以other为结果
        if (isLowerUnbound()) {
            newLower = other.lower;
            newLowerInclusive = other.lowerInclusive;
            //如果other左边界没有定义，则以this为结果
        } else if (other.isLowerUnbound()) {
            newLower = lower;
            newLowerInclusive = lowerInclusive;
            //两者都定义了左边界
        } else {
            int cmp = Bytes.compareTo(lower, other.lower);
            //边界值一样时，如果两者都是闭区间，则最终结果也是闭区间
            if (cmp == 0) {
                newLower = lower;
                newLowerInclusive = lowerInclusive && other.lowerInclusive;
            } else if (cmp > 0) {
                //左边界小的时候，取大的
                newLower = lower;
                newLowerInclusive = lowerInclusive;
            } else {
                //同理
                newLower = other.lower;
                newLowerInclusive = other.lowerInclusive;
            }
        }
        byte[] newUpper;
        boolean newUpperInclusive;
        //第二步，merge右边界
        //this没有定义右边界时，以other的结果为准
        if (isUpperUnbound()) {
            newUpper = other.upper;
            newUpperInclusive = other.upperInclusive;
            //同上
        } else if (other.isUpperUnbound()) {
            newUpper = upper;
            newUpperInclusive = upperInclusive;
            //正常流程
        } else {
            int cmp = Bytes.compareTo(upper, other.upper);
            if (cmp == 0) {
                newUpper = upper;
                //如果两个区间都是闭区间，则交集还是闭区间
                newUpperInclusive = upperInclusive && other.upperInclusive;
            } else if (cmp > 0) {
                //左小右大，取较小的部分
                newUpper = other.upper;
                newUpperInclusive = other.upperInclusive;
            } else {
                //同理
                newUpper = upper;
                newUpperInclusive = upperInclusive;
            }
        }
        // Crossed ends come out empty here: (1,3) with [4,6] yields lower 4 inclusive and upper 3
        // exclusive, which create turns into EMPTY_RANGE. For the example above, (1,*) with [2,*)
        // gives [2,*), and that with (*,3) gives [2,3).
        return create(newLower, newLowerInclusive, newUpper, newUpperInclusive);
    }

    /**
     * Ranges that only touch count as overlapping only if they share a key: [1,3) and [3,5]
     * intersect to a 3-to-3 range with one exclusive end, which is empty, so they are not
     * overlapped.
     */
    public boolean isOverlapped(Interval other) {
        return (intersect(other) == EMPTY_RANGE) ? false : true;
    }

    /**
     * poi.id >1 or poi.id = 1 and
     * or merge
     */
    public Interval union(Interval other) {
        // Returns the smallest range covering both, taking the smaller lower end and the larger
        // upper end, with inclusive winning on ties. Any gap between disjoint inputs is filled, so
        // [1,2] with [5,6] gives [1,6]; the list union therefore calls this only on ranges that
        // isOverlapped reports as sharing a key.
        if (other == EMPTY_RANGE) {
            return this;
        }
        if (this == EMPTY_RANGE) {
            return other;
        }
        if (other == EVERYTHING_RANGE || this == EVERYTHING_RANGE) {
            return EVERYTHING_RANGE;
        }

        byte[] newLower;
        boolean newLowerInclusive;
        //第一步，merge左边界
        //如果两个任意一个区间左边界没定义的话，以EVERYTHING为准
        if (isLowerUnbound() || other.isLowerUnbound()) {
            // An open end on either side makes the merged end open too.
            newLower = UNBOUND;
            newLowerInclusive = false;
        } else {
            int cmp = Bytes.compareTo(lower, other.lower);
            if (cmp < 0) {
                //左边小
                newLower = lower;
                newLowerInclusive = lowerInclusive;
            } else if (cmp > 0) {
                //左边大
                newLower = other.lower;
                newLowerInclusive = other.lowerInclusive;
            } else {
                //左边相同,如果任意一个是闭区间，则结果也是闭区间
                newLower = lower;
                newLowerInclusive = lowerInclusive || other.lowerInclusive;
            }

        }
        byte[] newUpper;
        boolean newUpperInclusive;
        //第二步，merge右边界
        if (isUpperUnbound() || other.isUpperUnbound()) {
            newUpper = UNBOUND;
            newUpperInclusive = false;
        } else {
            int cmp = Bytes.compareTo(upper, other.upper);
            if (cmp < 0) {
                //右边较大的条件接管
                newUpper = other.upper;
                newUpperInclusive = other.upperInclusive;
            } else if (cmp > 0) {
                //同理
                newUpper = upper;
                newUpperInclusive = upperInclusive;
            } else {
                newUpper = upper;
                newUpperInclusive = upperInclusive || other.upperInclusive;
            }

        }
        return create(newLower, newLowerInclusive, newUpper, newUpperInclusive);
    }

    /**
     * 在某个行键组的某个区间属性上的merge
     * 取交集
     * 比如说rk1的poi_id属性允许的值为
     * >1_2_3-pkId
     * <1_2_3-pkId
     * rk1的openId属性允许的值为
     * (-∞-+∞)
     * 最终结果
     * >1_2_3-pkId and <1_2_3-pkId and (-∞-+∞) 最终结果应该是什么
     */
    public static List<Interval> intersect(List<Interval> lhs, List<Interval> rhs) {
        // With one range on each side, the pairwise result is returned directly, and it may be a
        // one-element list holding EMPTY_RANGE.
        if (lhs.size() == 1 && rhs.size() == 1) {
            return CollectionUtils.newArrayList(lhs.get(0).intersect(rhs.get(0)));
        }
        //最坏情况下为笛卡尔积
        List<Interval> tmp = CollectionUtils.newArrayListWithCapacity(lhs.size());
        for (Interval i1 : lhs) {
            for (Interval i2 : rhs) {
                Interval i = i1.intersect(i2);
                if (i == EMPTY_RANGE) {
                    // Ignore
                } else {
                    tmp.add(i);
                }
            }
        }
        if (tmp.size() == 0) {
            // When no pair overlaps, the result is an immutable one-element list holding
            // EMPTY_RANGE, the same shape the single-pair case can return.
            return Collections.singletonList(EMPTY_RANGE);
        }
        Collections.sort(tmp, COMPARATOR);
        List<Interval> tmp2 = CollectionUtils.newArrayListWithCapacity(tmp.size());
        Interval interval = tmp.get(0);
        //对相交的区间取交集，比如
        /**
         * tmp
         * [1,6] [2,3] [5,6]
         * tmp2
         * [2,3] [5,6]
         */
        for (int i = 1; i < tmp.size(); i++) {
            // After sorting, each range is intersected with the running one. A non-empty result
            // replaces the running range, while an empty result closes it and starts a new run
            // from the current range.
            Interval i2 = interval.intersect(tmp.get(i));
            if (i2 == EMPTY_RANGE) {
                tmp2.add(interval);
                interval = tmp.get(i);
            } else {
                interval = i2;
            }
        }
        tmp2.add(interval);
        return tmp2;
    }

    /**
     * 取并集
     */
    public static List<Interval> union(List<Interval> lhs, List<Interval> rhs) {
        // Both inputs are copied into one working list, and neither input list is modified.
        List<Interval> origin = CollectionUtils.newArrayListWithCapacity(lhs.size() + rhs.size());
        origin.addAll(lhs);
        origin.addAll(rhs);
        List<Interval> tmp = CollectionUtils.newArrayList();
        for (Interval i : origin) {
            // EMPTY_RANGE adds nothing and is skipped, while one EVERYTHING_RANGE makes the whole
            // union everything, so the loop returns early.
            if (i == EMPTY_RANGE) {
                // Ignore
                continue;
            } else if (i == EVERYTHING_RANGE) {
                // Everything interval
                return CollectionUtils.newArrayList(EVERYTHING_RANGE);
            } else {
                tmp.add(i);
            }
        }
        // A single remaining range needs no merging and is returned in the working list itself.
        if (tmp.size() == 1) {
            return tmp;
        }
        if (tmp.size() == 0) {
            return Collections.singletonList(EMPTY_RANGE);
        }
        Collections.sort(tmp, COMPARATOR);

        List<Interval> tmp2 = CollectionUtils.newArrayListWithCapacity(tmp.size());
        Interval curr = tmp.get(0);
        for (int i = 1; i < tmp.size(); i++) {
            Interval other = tmp.get(i);
            // First pass: after sorting by start, each range either overlaps the running one and
            // is absorbed by union, or closes it. Example: [1,3], [2,5] and [7,8] become [1,5] and
            // [7,8].
            if (curr.isOverlapped(other)) {
                curr = curr.union(other);
            } else {
                tmp2.add(curr);
                curr = other;
            }
        }
        // Add the last range to the list.
        tmp2.add(curr);

        //由于经过第一次loop后，同一个columnSlot的右边界没有被相容的区间merge掉，于是这里做第二次loop
        // Do another pass looking for adjacent ranges that can be merged
        // into an unbound one. We only do something of the form
        // [5-7] and (7-∞) to get [5-∞], but something more complicated like
        // [4-5] and (6-7] or [4-5] and [5-9] will form discontinuous regions that cannot be merged into a single one.
        // 我们之所以这么做，是因为，两个区间可以做为merge的充要条件是下面3个
        // curr upperInclusive!=other lowerInclusive
        // curr upper=other lower
        // !curr.isUpperUnbound()&&!other.isLowerUnbound()
        List<Interval> tmp3 = CollectionUtils.newArrayListWithCapacity(origin.size());
        // tmp2 is non-empty here because tmp held at least two ranges.
        curr = tmp2.get(0);
        for(int i=1;i<tmp2.size();i++) {
            Interval other = tmp2.get(i);
            // Merge singleton ranges like x, [x-..], and (x-...]
            // into [x,...]
            assert !curr.isUpperUnbound();
            assert !other.isLowerUnbound();
            // Joins neighbours that meet at one byte value where exactly one side includes it, so
            // no key is lost or added. [5,7] and (7,*) become [5,*), while [1,3) and (3,5] stay
            // apart because key 3 lies in neither. Touching ends that are both inclusive were
            // already merged by the first pass.
            if (curr.isUpperInclusive()!=other.isLowerInclusive() && Bytes.equals(curr.upper, other.lower)) {
                curr = create(curr.lower, curr.isLowerInclusive(), 
                        other.upper, other.isUpperInclusive());
            } else {
                tmp3.add(curr);
                curr = other;
            }
        }
        //最后一个区间也要存
        tmp3.add(curr);
        return tmp3;
    }

    @Override
    public int hashCode() {
        // Hashes bound contents rather than references, matching equals; 1231 and 1237 encode the
        // flags as Boolean.hashCode does.
        if (hashCode == 0) {
            final int prime = 31;
            int result = 1;
            result = prime * result + Arrays.hashCode(lower);
            if (lower != null) {
                result = prime * result + (lowerInclusive ? 1231 : 1237);
            }
            result = prime * result + Arrays.hashCode(upper);
            if (upper != null) {
                result = prime * result + (upperInclusive ? 1231 : 1237);
            }
            hashCode = result;
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof Interval)) {
            return false;
        }
        Interval other = (Interval) obj;
        // Compares bound bytes and flags by value, so two separately built ranges with equal
        // bounds are equal, whereas identity checks such as this == EMPTY_RANGE elsewhere single
        // out only the shared instance.
        return Bytes.compareTo(lower, other.lower) == 0 && lowerInclusive == other.lowerInclusive
               && Bytes.compareTo(upper, other.upper) == 0 && upperInclusive == other.upperInclusive;
    }

    @Override
    public String toString() {
        // The empty range is matched by identity and printed as _NA_. A single value prints only
        // its key, and other ranges print as a bracket pair with * for an open end, which create
        // always marks exclusive, as in [lower - *).
        if (this == EMPTY_RANGE) {
            return "_NA_";
        }
        if (isSingleValue()) {
            return Bytes.toStringBinary(lower);
        }
        StringBuilder str = new StringBuilder();
        if (lowerInclusive) {
            str.append("[");
        } else {
            str.append("(");
        }
        if (isLowerUnbound()) {
            str.append("*");
        } else {
            str.append(Bytes.toStringBinary(lower));
        }
        str.append(" - ");
        if (isUpperUnbound()) {
            str.append("*");
        } else {
            str.append(Bytes.toStringBinary(upper));
        }
        if (upperInclusive) {
            str.append("]");
        } else {
            str.append(")");
        }
        return str.toString();
    }

    public boolean contains(byte[] point) {
        // A zero-length point is rejected, and so is any range equal by value to the empty range.
        if (Bytes.compareTo(point, UNBOUND) == 0 || this.equals(EMPTY_RANGE)) {
            return false;
        }
        if (this.equals(EVERYTHING_RANGE)) {
            return true;
        }
        // An open end accepts every key on its side, and otherwise a tie passes only if that end
        // is inclusive. Example: [1,3) gives false for 3, because compareUpper is 0 and the upper
        // end is exclusive.
        int compareLower = Bytes.compareTo(lower, point);
        int compareUpper = Bytes.compareTo(point, upper);
        return (Bytes.compareTo(lower, UNBOUND) == 0 || compareLower < 0 || (compareLower == 0 && lowerInclusive))
               && (Bytes.compareTo(upper, UNBOUND) == 0 || compareUpper < 0 || (compareUpper == 0 && upperInclusive));
    }
}
