package com.alibaba.lindorm.client.core.utils;

import java.math.BigInteger;

/**
 * The hash that hashed keys and hash tables put in front of a row key, and the split of the hash
 * space into regions. A hash key is 8 bytes: the 64-bit MurmurHash64A (seed 0) of the key,
 * big-endian.
 */
public final class KeyHashFunction {

    private static final int HASH_KEY_LENGTH = 8;

    private static final long M = 0xc6a4a7935bd1e995L;

    private static final int R = 47;

    private KeyHashFunction() {
    }

    /**
     * @return the 8-byte hash key of row[offset, offset + length)
     */
    public static byte[] computeHashKeyFromRow(byte[] row, int offset, int length) {
        return Bytes.toBytes(hash64(row, offset, length));
    }

    /**
     * Splits the 8-byte hash space into equal parts.
     *
     * @return the numRegions - 1 split keys, in ascending order; none if numRegions is below 2
     */
    public static byte[][] evenSplit(int numRegions) {
        if (numRegions < 2) {
            return new byte[0][];
        }
        BigInteger space = BigInteger.ONE.shiftLeft(HASH_KEY_LENGTH * 8);
        BigInteger regions = BigInteger.valueOf(numRegions);
        byte[][] splits = new byte[numRegions - 1][];
        for (int i = 1; i < numRegions; i++) {
            long key = space.multiply(BigInteger.valueOf(i)).divide(regions).longValue();
            splits[i - 1] = Bytes.toBytes(key);
        }
        return splits;
    }

    private static long hash64(byte[] data, int offset, int length) {
        long h = (length & 0xffffffffL) * M;
        int blocks = length / 8;
        for (int i = 0; i < blocks; i++) {
            int p = offset + i * 8;
            long k = (data[p] & 0xffL)
                     | (data[p + 1] & 0xffL) << 8
                     | (data[p + 2] & 0xffL) << 16
                     | (data[p + 3] & 0xffL) << 24
                     | (data[p + 4] & 0xffL) << 32
                     | (data[p + 5] & 0xffL) << 40
                     | (data[p + 6] & 0xffL) << 48
                     | (data[p + 7] & 0xffL) << 56;
            k *= M;
            k ^= k >>> R;
            k *= M;
            h ^= k;
            h *= M;
        }
        int tail = offset + blocks * 8;
        switch (length & 7) {
            case 7:
                h ^= (data[tail + 6] & 0xffL) << 48;
            case 6:
                h ^= (data[tail + 5] & 0xffL) << 40;
            case 5:
                h ^= (data[tail + 4] & 0xffL) << 32;
            case 4:
                h ^= (data[tail + 3] & 0xffL) << 24;
            case 3:
                h ^= (data[tail + 2] & 0xffL) << 16;
            case 2:
                h ^= (data[tail + 1] & 0xffL) << 8;
            case 1:
                h ^= data[tail] & 0xffL;
                h *= M;
            default:
                break;
        }
        h ^= h >>> R;
        h *= M;
        h ^= h >>> R;
        return h;
    }
}
