package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

public class DataTypeUtils {

    public static final byte TRUE_BYTE = 1;

    public static final byte FALSE_BYTE = 0;

    public static final byte[] TRUE_BYTES = { TRUE_BYTE };

    public static final byte[] FALSE_BYTES = { FALSE_BYTE };

    public static final int MAX_BYTES_TO_PRINT = 1024;

    public static final String MAX_LENGTH_ATTR = "MAX_LENGTH";

    public static final String SCALE_ATTR = "SCALE";

    public static final BigDecimal ZERO_DECIMAL = BigDecimal.valueOf(0L);

    public static final BigDecimal MIN_DOUBLE_AS_DECIMAL = BigDecimal.valueOf(-Double.MAX_VALUE);

    public static final BigDecimal MAX_DOUBLE_AS_DECIMAL = BigDecimal.valueOf(Double.MAX_VALUE);

    public static final BigDecimal MIN_FLOAT_AS_DECIMAL = BigDecimal.valueOf(-Float.MAX_VALUE);

    public static final BigDecimal MAX_FLOAT_AS_DECIMAL = BigDecimal.valueOf(Float.MAX_VALUE);

    public static final int DECIMAL_MIN_PRECISION = 1;

    public static final int DECIMAL_MAX_PRECISION = 38;

    public static final int DECIMAL_DEFAULT_SCALE = 0;

    public static final MathContext DEFAULT_MATH_CONTEXT =
        new MathContext(DECIMAL_MAX_PRECISION, RoundingMode.HALF_UP);

    private static final int DECIMAL_V2_EXP_BYTE_OFFSET = 64;

    private static final int DECIMAL_V2_POS_DIGIT_OFFSET = 10;

    private static final byte DECIMAL_V2_POS_TERMINAL_BYTE = 0x01;

    private static final byte DECIMAL_V2_POS_TERMINAL_BYTE_IF_SCALE_ODD = 0x02;

    private static final int DECIMAL_V2_NEG_DIGIT_OFFSET = 100;

    private static final byte DECIMAL_V2_NEG_TERMINAL_BYTE = (byte) 0x65;

    private static final byte DECIMAL_V2_NEG_TERMINAL_BYTE_IF_SCALE_ODD = (byte) 0x66;

    /**
     * Zero's single-byte encoding in both decimal formats. It sorts above every negative exponent
     * byte (high bit clear) and below every positive one (high bit set).
     */
    private static final byte ZERO_BYTE = (byte) 0x80;

    private static final byte NEG_TERMINAL_BYTE = (byte) 0x66;

    private static final int MAX_DECIMAL_BYTES = 21;

    private static final int EXP_BYTE_OFFSET = 65;

    private static final int POS_DIGIT_OFFSET = 1;

    private static final int NEG_DIGIT_OFFSET = 101;

    /**
     * Limit for decimal decoding in long arithmetic before switching to BigInteger.
     */
    private static final long MAX_LONG_FOR_DESERIALIZE = Long.MAX_VALUE / 1000;

    private static final BigInteger MAX_LONG = BigInteger.valueOf(Long.MAX_VALUE);

    private static final BigInteger MIN_LONG = BigInteger.valueOf(Long.MIN_VALUE);

    private static final BigInteger ONE_HUNDRED = BigInteger.valueOf(100L);

    public static final short EB_GROUP_LEN = 8;

    /**
     * Continuation marker for ENCODED_VARBINARY groups; it is larger than any final group count
     * (1..8).
     */
    public static final byte EB_GROUP_SIGNAL = 0x09;

    public static final byte[] ZERO_BYTE_ARRAY = new byte[1];

    public static final byte[] ZERO_SHORT_ARRAY = new byte[2];

    public static final byte[] ZERO_INT_ARRAY = new byte[4];

    public static final byte[] ZERO_LONG_ARRAY = new byte[8];

    public static final byte[] ZERO_FLOAT_ARRAY = new byte[4];

    public static final byte[] ZERO_DOUBLE_ARRAY = new byte[8];

    public static final byte[] ZERO_TIMESTAMP_ARRAY = new byte[12];

    public static final byte[] ZERO_UUID_ARRAY = new byte[16];

    public static final byte[] ZERO_STRING_ARRAY = Bytes.toBytes("");

    /**
     * Flipping every bit reverses unsigned byte order; DESC encodings are built on this.
     */
    public static byte invert(byte a) {
        return (byte) (a ^ 0xFF);
    }

    public static byte[] invert(byte[] a, int aOffset, int length) {
        byte[] b = new byte[length];
        invert(a, aOffset, b, 0, length);
        return b;
    }

    public static void invert(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
        for (int i = 0; i < length; i++) {
            b[bOffset + i] = (byte) (a[aOffset + i] ^ 0xFF);
        }
    }

    /**
     * Write byte into output byte array with sort order.
     * @param v byte to encode
     * @param out output byte array that holds encoded byte
     * @param offset offset into out
     * @param sortOrder sort order of bytes in the output byte array
     * @return number of bytes written
     */
    public static int encodeByte(byte v, byte[] out, int offset, SortOrder sortOrder) {
        DataTypeUtils.checkForSufficientLength(out, offset, 1);
        if (sortOrder == SortOrder.ASC) {
            // Flipping the sign bit makes signed bytes sort as unsigned: -128 becomes 0x00, 0
            // becomes 0x80 and 127 becomes 0xFF. DESC also inverts every bit.
            out[offset] = (byte) (v ^ (byte) 0x80);
        } else {
            out[offset] = (byte) ((v ^ (byte) 0x80) ^ (byte) 0xFF);
        }
        return 1;
    }

    /**
     * Decode byte from input value at given offset, with given sort order.
     * @param v input byte array
     * @param offset offset into input byte array
     * @param sortOrder sort order of bytes in the input byte array
     * @return decoded byte
     */
    public static byte decodeByte(byte[] v, int offset, SortOrder sortOrder) {
        DataTypeUtils.checkForSufficientLength(v, offset, 1);
        int ret;
        if (sortOrder == SortOrder.ASC) {
            ret = (v[offset] ^ (byte) 0x80);
        } else {
            ret = (v[offset] ^ (byte) 0xFF ^ (byte) 0x80);
        }
        return (byte) ret;
    }

    /**
     * Write unsigned byte into output byte array with sort order.
     * @param v unsigned byte to encode
     * @param out output byte array that holds encoded byte
     * @param offset offset into out
     * @param sortOrder sort order of bytes in the output byte array
     * @return number of bytes written
     */
    public static int encodeUnsignedByte(byte v, byte[] out, int offset, SortOrder sortOrder) {
        checkForSufficientLength(out, offset, 1);
        if (sortOrder == SortOrder.ASC) {
            out[offset] = v;
        } else {
            out[offset] = (byte) (v ^ (byte) 0xFF);
        }
        return 1;
    }

    /**
     * Decode unsigned byte from input value at given offset, with given sort order.
     * @param v input byte array
     * @param offset offset into input byte array
     * @param sortOrder sort order of bytes in the input byte array
     * @return decoded unsigned byte
     */
    public static byte decodeUnsignedByte(byte[] v, int offset, SortOrder sortOrder) {
        checkForSufficientLength(v, offset, 1);
        int ret;
        if (sortOrder == SortOrder.ASC) {
            ret = v[offset];
        } else {
            ret = (v[offset] ^ (byte) 0xFF);
        }
        return (byte) ret;
    }

    /**
     * Write short into output byte array with sort order.
     * @param v short to encode
     * @param out output byte array that holds encoded short
     * @param offset offset into out
     * @param sortOrder sort order of bytes in the output byte array
     * @return number of bytes written
     */
    public static int encodeShort(short v, byte[] out, int offset, SortOrder sortOrder) {
        checkForSufficientLength(out, offset, 2);
        if (sortOrder == SortOrder.ASC) {
            // Big-endian with the high byte's sign bit flipped, so byte order matches signed
            // order: -1 gives 7F FF, 0 gives 80 00, 1 gives 80 01.
            out[offset + 0] = (byte) ((v >> 8) ^ 0x80);
            out[offset + 1] = (byte) (v);
        } else {
            out[offset + 0] = (byte) ((v >> 8) ^ 0x80 ^ 0xFF);
            out[offset + 1] = (byte) (v ^ 0xFF);
        }
        return 2;
    }

    /**
     * Decode short from input value at given offset, with given sort order.
     * @param v input byte array
     * @param offset offset into input byte array
     * @param sortOrder sort order of bytes in the input byte array
     * @return decoded short
     */
    public static short decodeShort(byte[] v, int offset, SortOrder sortOrder) {
        int ret;
        if (sortOrder == SortOrder.ASC) {
            ret = v[offset] ^ 0x80; // Flip sign bit back
            for (int i = 1; i < 2; i++) {
                ret = ret << 8;
                ret += (v[offset + i] & 0xFF);
            }
        } else {
            ret = v[offset] ^ 0xFF ^ 0x80; // Flip sign bit back
            for (int i = 1; i < 2; i++) {
                ret = ret << 8;
                ret += ((v[offset + i] ^ 0xFF) & 0xFF);
            }
        }
        return (short) ret;
    }

    /**
     * Write unsigned short into output byte array with sort order.
     * @param v unsigned short to encode
     * @param out output byte array that holds encoded short
     * @param offset offset into out
     * @param sortOrder sort order of bytes in the output byte array
     * @return number of bytes written
     */
    public static int encodeUnsignedShort(short v, byte[] out, int offset, SortOrder sortOrder)
                                                                                               throws IllegalDataException {
        checkForSufficientLength(out, offset, 2);
        // Only non-negative values are accepted, so no sign flip is needed and plain byte order
        // equals numeric order.
        if (v < 0) {
            throw new IllegalDataException("Cannot encode negative value to UNSIGNED_SHORT , value=" + v);
        }
        if (sortOrder == SortOrder.ASC) {
            out[offset + 0] = (byte) (v >> 8);
            out[offset + 1] = (byte) (v);
        } else {
            out[offset + 0] = (byte) ((v >> 8) ^ 0xFF);
            out[offset + 1] = (byte) (v ^ 0xFF);
        }
        return 2;
    }

    /**
     * Decode unsigned short from input value at given offset, with given sort order.
     * @param v input byte array
     * @param offset offset into input byte array
     * @param sortOrder sort order of bytes in the input byte array
     * @return decoded unsigned short
     */
    public static short decodeUnsignedShort(byte[] v, int offset, SortOrder sortOrder) {
        int ret = v[offset];
        if (sortOrder == SortOrder.ASC) {
            for (int i = 0; i < 2; i++) {
                ret = ret << 8;
                ret += (v[offset + i] & 0xFF);
            }
        } else {
            for (int i = 0; i < 2; i++) {
                ret = ret << 8;
                ret += ((v[offset + i] ^ 0xFF) & 0xFF);
            }
        }
        return (short) ret;
    }

    /**
     * Write int into output byte array with sort order.
     * @param v int to encode
     * @param out output byte array that holds encoded int
     * @param offset offset into out
     * @param sortOrder sort order of bytes in the output byte array
     * @return number of bytes written
     */
    public static int encodeInt(int v, byte[] out, int offset, SortOrder sortOrder) {
        checkForSufficientLength(out, offset, 4);
        if (sortOrder == SortOrder.ASC) {
            out[offset + 0] = (byte) ((v >> 24) ^ 0x80);
            out[offset + 1] = (byte) (v >> 16);
            out[offset + 2] = (byte) (v >> 8);
            out[offset + 3] = (byte) (v);
        } else {
            out[offset + 0] = (byte) ((v >> 24) ^ 0x80 ^ 0xFF);
            out[offset + 1] = (byte) ((v >> 16) ^ 0xFF);
            out[offset + 2] = (byte) ((v >> 8) ^ 0xFF);
            out[offset + 3] = (byte) (v ^ 0xFF);
        }
        return 4;
    }

    /**
     * Decode int from input value at given offset, with given sort order.
     * @param v input byte array
     * @param offset offset into input byte array
     * @param sortOrder sort order of bytes in the input byte array
     * @return decoded int
     */
    public static int decodeInt(byte[] v, int offset, SortOrder sortOrder) {
        checkForSufficientLength(v, offset, 4);
        int ret;
        if (sortOrder == SortOrder.ASC) {
            ret = v[offset] ^ 0x80; // Flip sign bit back
            for (int i = 1; i < 4; i++) {
                ret = ret << 8;
                ret += (v[offset + i] & 0xFF);
            }
        } else {
            ret = v[offset] ^ 0xFF ^ 0x80; // Flip sign bit back
            for (int i = 1; i < 4; i++) {
                ret = ret << 8;
                ret += ((v[offset + i] ^ 0xFF) & 0xFF);
            }
        }
        return ret;
    }

    /**
     * Write unsigned int into output byte array with sort order.
     * @param v unsigned int to encode
     * @param out output byte array that holds encoded int
     * @param offset offset into out
     * @param sortOrder sort order of bytes in the output byte array
     * @return number of bytes written
     * @throws IllegalDataException
     */
    public static int encodeUnsignedInt(int v, byte[] out, int offset, SortOrder sortOrder) throws IllegalDataException {
        checkForSufficientLength(out, offset, 4);
        if (v < 0) {
            throw new IllegalDataException("Cannot encode negative value to UNSIGNED_INTEGER , value=" + v);
        }
        if (sortOrder == SortOrder.ASC) {
            out[offset + 0] = (byte) (v >> 24);
            out[offset + 1] = (byte) (v >> 16);
            out[offset + 2] = (byte) (v >> 8);
            out[offset + 3] = (byte) (v);
        } else {
            out[offset + 0] = (byte) ((v >> 24) ^ 0xFF);
            out[offset + 1] = (byte) ((v >> 16) ^ 0xFF);
            out[offset + 2] = (byte) ((v >> 8) ^ 0xFF);
            out[offset + 3] = (byte) (v ^ 0xFF);
        }
        return 4;
    }

    /**
     * Decode unsigned int from input value at given offset, with given sort order.
     * @param v input byte array
     * @param offset offset into input byte array
     * @param sortOrder sort order of bytes in the input byte array
     * @return decoded int
     */
    public static int decodeUnsignedInt(byte[] v, int offset, SortOrder sortOrder) {
        checkForSufficientLength(v, offset, 4);
        int ret = v[offset];
        if (sortOrder == SortOrder.ASC) {
            for (int i = 0; i < 4; i++) {
                ret = ret << 8;
                ret += (v[offset + i] & 0xFF);
            }
        } else {
            for (int i = 0; i < 4; i++) {
                ret = ret << 8;
                ret += ((v[offset + i] ^ 0xFF) & 0xFF);
            }
        }
        return ret;
    }

    /**
     * Write long into output byte array with sort order.
     * @param v long to encode
     * @param out output byte array that holds encoded long
     * @param offset offset into out
     * @param sortOrder sort order of bytes in the output byte array
     * @return number of bytes written
     */
    public static int encodeLong(long v, byte[] out, int offset, SortOrder sortOrder) {
        checkForSufficientLength(out, offset, 8);
        if (sortOrder == SortOrder.ASC) {
            // Fills bytes from the end with unsigned shifts; after seven shifts v holds the top
            // byte, which alone gets its sign bit flipped.
            for (int i = offset + 7; i > offset; i--) {
                out[i] = (byte) v;
                v >>>= 8;
            }
            out[offset] = (byte) (v ^ 0x80);
        } else {
            for (int i = offset + 7; i > offset; i--) {
                out[i] = (byte) (v ^ 0xFF);
                v >>>= 8;
            }
            out[offset] = (byte) ((v ^ 0x80) ^ 0xFF);
        }
        return 8;
    }

    /**
     * Decode long from input value at given offset, with given sort order.
     * @param v input byte array
     * @param offset offset into input byte array
     * @param sortOrder sort order of bytes in the input byte array
     * @return decoded long
     */
    public static long decodeLong(byte[] v, int offset, SortOrder sortOrder) {
        checkForSufficientLength(v, offset, 8);
        long ret;
        if (sortOrder == SortOrder.ASC) {
            // Starts from a sign-extended byte; the extra high bits are shifted out by the seven
            // 8-bit shifts.
            ret = (v[offset] ^ 0x80); // Flip sign bit back
            for (int i = 1; i < 8; i++) {
                ret = ret << 8;
                ret += (v[offset + i] & 0xFF);
            }
        } else {
            ret = (v[offset] ^ 0xFF ^ 0x80); // Flip sign bit back
            for (int i = 1; i < 8; i++) {
                ret = ret << 8;
                ret += ((v[offset + i] ^ 0xFF) & 0xFF);
            }
        }
        return ret;
    }

    /**
     * Write unsigned long into output byte array with sort order.
     * @param v unsigned long to encode
     * @param out output byte array that holds encoded long
     * @param offset offset into out
     * @param sortOrder sort order of bytes in the output byte array
     * @return number of bytes written
     */
    public static int encodeUnsignedLong(long v, byte[] out, int offset, SortOrder sortOrder)
                                                                                             throws IllegalDataException {
        return encodeUnsignedLong(v, out, offset, sortOrder, true);
    }

    /**
     * Write unsigned long into output byte array with sort order.
     * @param v unsigned long to encode
     * @param out output byte array that holds encoded long
     * @param offset offset into out
     * @param sortOrder sort order of bytes in the output byte array
     * @param checkNegative whether negative values are rejected
     * @return number of bytes written
     */
    public static int encodeUnsignedLong(long v, byte[] out, int offset, SortOrder sortOrder, boolean checkNegative)
                                                                                                                    throws IllegalDataException {
        checkForSufficientLength(out, offset, 8);
        // With checkNegative false, a negative long is written as its two's-complement bits and
        // sorts after every non-negative value.
        if (checkNegative && v < 0) {
            throw new IllegalDataException("Cannot encode negative value to UNSIGNED_LONG , value=" + v);
        }
        if (sortOrder == SortOrder.ASC) {
            for (int i = offset + 7; i >= offset; i--) {
                out[i] = (byte) v;
                v >>>= 8;
            }
        } else {
            for (int i = offset + 7; i >= offset; i--) {
                out[i] = (byte) (v ^ 0xFF);
                v >>>= 8;
            }
        }
        return 8;
    }

    /**
     * Decode unsigned long from input value at given offset, with given sort order.
     * @param v input byte array
     * @param offset offset into input byte array
     * @param sortOrder sort order of bytes in the input byte array
     * @return decoded long
     */
    public static long decodeUnsignedLong(byte[] v, int offset, SortOrder sortOrder) {
        checkForSufficientLength(v, offset, 8);
        long ret = 0;
        if (sortOrder == SortOrder.ASC) {
            for (int i = 0; i < 8; i++) {
                ret = ret << 8;
                ret += (v[offset + i] & 0xFF);
            }
        } else {
            for (int i = 0; i < 8; i++) {
                ret = ret << 8;
                ret += ((v[offset + i] ^ 0xFF) & 0xFF);
            }
        }
        return ret;
    }

    /**
     * Write float into output byte array with sort order.
     * @param v float to encode
     * @param out output byte array that holds encoded float
     * @param offset offset into out
     * @param sortOrder sort order of bytes in the output byte array
     * @return number of bytes written
     */
    public static int encodeFloat(float v, byte[] out, int offset, SortOrder sortOrder) {
        checkForSufficientLength(out, offset, 4);
        int i = Float.floatToIntBits(v);
        // Maps the IEEE bits to an int whose unsigned byte order is numeric order. A non-negative
        // value gets only its sign bit flipped, a negative one gets every bit flipped, then 1 is
        // added. Examples: 1.0f (0x3F800000) becomes 0xBF800001, -1.0f (0xBF800000) becomes
        // 0x40800000, 0.0f becomes 0x80000001 and -0.0f becomes 0x80000000.
        i = (i ^ ((i >> Integer.SIZE - 1) | Integer.MIN_VALUE)) + 1;
        Bytes.putInt(out, offset, i);
        if (sortOrder == SortOrder.DESC) {
            invert(out, offset, out, offset, Bytes.SIZEOF_INT);
        }
        return 4;
    }

    /**
     * Decode float from input value at given offset, with given sort order.
     * @param v input byte array
     * @param offset offset into input byte array
     * @param sortOrder sort order of bytes in the input byte array
     * @return decoded float
     */
    public static float decodeFloat(byte[] v, int offset, SortOrder sortOrder) {
        checkForSufficientLength(v, offset, 4);
        int tmp = 0;
        if (sortOrder == SortOrder.DESC) {

            for (int i = offset; i < offset + Bytes.SIZEOF_INT; i++) {
                tmp <<= 8;
                tmp ^= ((v[i] ^ 0xFF) & 0xFF);
            }
        } else {
            tmp = Bytes.toInt(v, offset);
        }
        // Undoes encodeFloat: subtract 1, then flip only the sign bit if the top bit is set
        // (non-negative original), otherwise flip every bit.
        tmp--;
        tmp = tmp ^ (~tmp >> Integer.SIZE - 1 | Integer.MIN_VALUE);
        return Float.intBitsToFloat(tmp);
    }

    /**
     * Write unsigned float into output byte array with sort order.
     * @param v float to encode
     * @param out output byte array that holds encoded float
     * @param offset offset into out
     * @param sortOrder sort order of bytes in the output byte array
     * @return number of bytes written
     */
    public static int encodeUnsignedFloat(float v, byte[] out, int offset, SortOrder sortOrder)
                                                                                               throws IllegalDataException {
        checkForSufficientLength(out, offset, 4);
        if (v < 0) {
            throw new IllegalDataException("Cannot encode negative value to UNSIGNED_FLOAT , value=" + v);
        }
        // Stores raw IEEE bits with no sign transform, which is a different layout from
        // encodeFloat. For non-negative floats, integer order of the bits matches numeric order.
        int i = Float.floatToIntBits(v);
        Bytes.putInt(out, offset, i);

        if (sortOrder == SortOrder.DESC) {
            invert(out, offset, out, offset, Bytes.SIZEOF_INT);
        }
        return 4;
    }

    /**
     * Decode float from input value at given offset, with given sort order.
     * @param v input byte array
     * @param offset offset into input byte array
     * @param sortOrder sort order of bytes in the input byte array
     * @return decoded float
     */
    public static float decodeUnsignedFloat(byte[] v, int offset, SortOrder sortOrder)
                                                                                      throws IllegalDataException {
        checkForSufficientLength(v, offset, 4);
        float value;
        if (sortOrder == SortOrder.DESC) {
            // Inverts into a scratch array so the caller's bytes are left unchanged.
            byte[] tmp = new byte[Bytes.SIZEOF_INT];
            invert(v, offset, tmp, 0, tmp.length);
            value = Bytes.toFloat(tmp);
        } else {
            value = Bytes.toFloat(v, offset);
        }
        if (value < 0) {
            throw new IllegalDataException(
                "Illegal data , Cannot decode negative value for UNSIGNED_FLOAT type, actual value=" + value);
        }
        return value;
    }

    /**
     * Write double into output byte array with sort order.
     * @param v double to encode
     * @param out output byte array that holds encoded double
     * @param offset offset into out
     * @param sortOrder sort order of bytes in the output byte array
     * @return number of bytes written
     */
    public static int encodeDouble(double v, byte[] out, int offset, SortOrder sortOrder) {
        checkForSufficientLength(out, offset, 8);
        long tmp = Double.doubleToLongBits(v);
        // Same mapping as encodeFloat, on 64 bits.
        tmp = (tmp ^ ((tmp >> Long.SIZE - 1) | Long.MIN_VALUE)) + 1;
        Bytes.putLong(out, offset, tmp);
        if (sortOrder == SortOrder.DESC) {
            invert(out, offset, out, offset, Bytes.SIZEOF_LONG);
        }
        return Bytes.SIZEOF_LONG;
    }

    public static double decodeDouble(byte[] v, int offset, SortOrder sortOrder) {
        checkForSufficientLength(v, offset, 8);
        long tmp = 0L;
        if (sortOrder == SortOrder.DESC) {
            for (int i = offset; i < offset + Bytes.SIZEOF_LONG; i++) {
                tmp <<= 8;
                tmp ^= (long) ((v[i] ^ 0xFF) & 0xFF);
            }
        } else {
            tmp = Bytes.toLong(v, offset);
        }
        // Same reversal as decodeFloat, on 64 bits.
        tmp--;
        tmp = tmp ^ (~tmp >> Long.SIZE - 1 | Long.MIN_VALUE);
        return Double.longBitsToDouble(tmp);
    }

    /**
     * Write double into output byte array with sort order.
     * @param v double to encode
     * @param out output byte array that holds encoded double
     * @param offset offset into out
     * @param sortOrder sort order of bytes in the output byte array
     * @return number of bytes written
     */
    public static int encodeUnsignedDouble(double v, byte[] out, int offset, SortOrder sortOrder)
                                                                                                 throws IllegalDataException {
        checkForSufficientLength(out, offset, 8);
        if (v < 0) {
            throw new IllegalDataException("Cannot encode negative value to UNSIGNED_DOUBLE , value=" + v);
        }
        long tmp = Double.doubleToLongBits(v);
        Bytes.putLong(out, offset, tmp);
        if (sortOrder == SortOrder.DESC) {
            invert(out, offset, out, offset, Bytes.SIZEOF_LONG);
        }
        return Bytes.SIZEOF_LONG;
    }

    /**
     * Decode unsigned double from input value at given offset, with given sort order.
     * @param v input byte array
     * @param offset offset into input byte array
     * @param sortOrder sort order of bytes in the input byte array
     * @return decoded double
     */
    public static double decodeUnsignedDouble(byte[] v, int offset, SortOrder sortOrder)
                                                                                        throws IllegalDataException {
        checkForSufficientLength(v, offset, 8);
        double value;
        if (sortOrder == SortOrder.DESC) {
            byte[] tmp = new byte[Bytes.SIZEOF_LONG];
            invert(v, offset, tmp, 0, tmp.length);
            value = Bytes.toDouble(tmp);
        } else {
            value = Bytes.toDouble(v, offset);
        }
        if (value < 0) {
            throw new IllegalDataException(
                "Illegal data , Cannot decode negative value for UNSIGNED_DOUBLE type, actual value=" + value);
        }
        return value;
    }

    public static int getDecimalByteSize(BigDecimal bd) {
        return getDecimalByteSize(bd, DataType.DECIMAL);
    }

    /**
     * Zero takes 1 byte. Otherwise it is 1 exponent byte plus ceil((precision + 1 if the scale is
     * odd) / 2) digit bytes, plus one terminator for a negative DECIMAL and always one for
     * DECIMAL_V2. Example: 123.45 needs 1 + 3 = 4 bytes as DECIMAL and -123.45 needs 5.
     */
    public static int getDecimalByteSize(BigDecimal bd, DataType dataType) {
        assert bd != null;

        int signum = bd.signum();
        if (signum == 0) {
            return 1;
        }

        if (dataType == DataType.DECIMAL_V2) {
            return 2 + (1 + bd.precision() + (bd.scale() % 2 == 0 ? 0 : 1)) / 2;
        }

        return (signum < 0 ? 2 : 1) + (1 + bd.precision() + (bd.scale() % 2 == 0 ? 0 : 1)) / 2;
    }

    public static byte[] encodeDecimal(BigDecimal v, SortOrder sortOrder) {
        return encodeDecimal(v, sortOrder, DataType.DECIMAL);
    }

    /**
     * DECIMAL input is normalized first and DECIMAL_V2 is encoded as given; the decoders rely on
     * this difference.
     */
    public static byte[] encodeDecimal(BigDecimal v, SortOrder sortOrder, DataType dataType) {
        BigDecimal bd;
        if (dataType == DataType.DECIMAL_V2) {
            bd = v;
        } else {
            bd = DataTypeUtils.normalize(v);
        }
        int len = getDecimalByteSize(bd, dataType);
        byte[] ret = new byte[len];
        int actualLen;
        if (dataType == DataType.DECIMAL_V2) {
            actualLen = decimalV2ToBytes(bd, ret, 0, len);
        } else {
            actualLen = decimalToBytes(bd, ret, 0, len);
        }
        // Differs only when decimalToBytes cut a 22-byte negative value to 21 bytes.
        if (actualLen != len) {
            byte[] tmp = new byte[actualLen];
            System.arraycopy(ret, 0, tmp, 0, actualLen);
            ret = tmp;
        }

        if (sortOrder == SortOrder.DESC) {
            invert(ret, 0, ret, 0, ret.length);
        }
        return ret;
    }

    public static BigDecimal decodeDecimal(byte[] v, int offset, int length, SortOrder sortOrder) {
        return decodeDecimal(v, offset, length, sortOrder, DataType.DECIMAL);
    }

    public static BigDecimal decodeDecimal(byte[] v, int offset, int length, SortOrder sortOrder,
                                           DataType dataType) {
        // DESC bytes are inverted into a copy, so the caller's array is not changed.
        if (sortOrder == SortOrder.DESC) {
            byte[] copy = new byte[length];
            invert(v, offset, copy, 0, length);
            offset = 0;
            v = copy;
        }
        if (dataType == DataType.DECIMAL_V2) {
            return decimalV2FromBytes(v, offset, length);
        }
        return decimalFromBytes(v, offset, length);
    }

    /**
     * Unlike DECIMAL, every V2 value ends with a terminal byte: 0x01 or 0x02 when positive, 0x65
     * or 0x66 when negative, the second of each pair marking an odd scale. The value is not
     * normalized, so its scale is kept. Example: 1.0 and 1.00 share exponent and digit bytes (11,
     * 10) and differ only in the terminal, 0x02 versus 0x01. Positive digits are stored as d + 10
     * and negative ones as 100 - |d|.
     */
    private static int decimalV2ToBytes(BigDecimal v, byte[] result, int offset, int length) {
        int signum = v.signum();
        if (signum == 0) {
            result[offset] = ZERO_BYTE;
            return 1;
        }
        int index = offset + length;
        int scale = v.scale();
        int expOffset = (scale % 2) * (scale < 0 ? -1 : 1);
        int multiplyBy;
        BigInteger divideBy;
        if (expOffset == 0) {
            multiplyBy = 1;
            divideBy = ONE_HUNDRED;
        } else {
            multiplyBy = 10;
            divideBy = BigInteger.TEN;
        }
        int digitOffset;
        BigInteger compareAgainst;
        if (signum == 1) {
            digitOffset = DECIMAL_V2_POS_DIGIT_OFFSET;
            compareAgainst = MAX_LONG;
            // The positive terminal is below every positive digit byte (at least 10), so a value
            // sorts before its longer extensions. The negative terminal is above every negative
            // digit byte (at most 100), so there the shorter value sorts after.
            result[--index] = scale % 2 == 0 ? DECIMAL_V2_POS_TERMINAL_BYTE : DECIMAL_V2_POS_TERMINAL_BYTE_IF_SCALE_ODD;
            // The terminal byte takes a slot for both signs, hence length - 3 here.
            scale -= (length - 1 - 1 - 1) * 2;
            result[offset] = (byte) ((((-(scale + expOffset) / 2) + DECIMAL_V2_EXP_BYTE_OFFSET) | 0x80));
        } else {
            digitOffset = DECIMAL_V2_NEG_DIGIT_OFFSET;
            compareAgainst = MIN_LONG;
            result[--index] = scale % 2 == 0 ? DECIMAL_V2_NEG_TERMINAL_BYTE : DECIMAL_V2_NEG_TERMINAL_BYTE_IF_SCALE_ODD;
            scale -= (length - 1 - 1 - 1) * 2;
            result[offset] = (byte) (DataTypeUtils.invert((byte) ((-(scale + expOffset) / 2) + DECIMAL_V2_EXP_BYTE_OFFSET
                                                                  + 128)) & 0x7F);
        }
        BigInteger bi = v.unscaledValue();
        while (bi.compareTo(compareAgainst) * signum > 0) {
            BigInteger[] dandr = bi.divideAndRemainder(divideBy);
            bi = dandr[0];
            int digit = dandr[1].intValue();
            result[--index] = (byte) (multiplyBy * digit + digitOffset);
            multiplyBy = 1;
            divideBy = ONE_HUNDRED;
        }
        long l = bi.longValue();
        do {
            long divBy = (100 / multiplyBy);
            long digit = l % divBy;
            l /= divBy;
            result[--index] = (byte) (multiplyBy * digit + digitOffset);
            multiplyBy = 1;
        } while (l != 0);
        return length;
    }

    /**
     * Encodes a normalized DECIMAL as one exponent byte, then base-100 digit bytes, then a 0x66
     * terminator when negative. Zero is the single byte 0x80. Positive exponent bytes have the
     * high bit set and negative ones have it clear, so byte order follows sign. Positive digits
     * are stored as d + 1 (1..100) and negative ones as 101 - |d| (2..101), so a larger magnitude
     * sorts lower. Returns the number of bytes actually used.
     */
    private static int decimalToBytes(BigDecimal v, byte[] result, int offset, int length) {
        int signum = v.signum();
        if (signum == 0) {
            result[offset] = ZERO_BYTE;
            return 1;
        }
        int index = offset + length;
        int scale = v.scale();
        // expOffset is 1 for any odd scale, negative ones included, and 0 for an even scale. An
        // odd scale makes the lowest digit byte hold one decimal digit times ten, so digit pairs
        // line up on even powers of ten. Example: 12.3 (unscaled 123, scale 1) gives digit bytes
        // 13, 31.
        int expOffset = (scale % 2) * (scale < 0 ? -1 : 1);
        int multiplyBy;
        BigInteger divideBy;
        if (expOffset == 0) {
            multiplyBy = 1;
            divideBy = ONE_HUNDRED;
        } else {
            multiplyBy = 10;
            divideBy = BigInteger.TEN;
        }
        int digitOffset;
        BigInteger compareAgainst;
        if (signum == 1) {
            digitOffset = POS_DIGIT_OFFSET;
            compareAgainst = MAX_LONG;
            // Moves the scale to that of the leading digit pair; length - 2 is the digit byte
            // count minus one. Example: 123.45 (scale 2, 4 bytes) gives scale -2 and exponent byte
            // 0x80 | (1 + 65) = 0xC2.
            scale -= (length - 2) * 2;
            result[offset] = (byte) ((((-(scale + expOffset) / 2) + EXP_BYTE_OFFSET) | 0x80));
        } else {
            digitOffset = NEG_DIGIT_OFFSET;
            compareAgainst = MIN_LONG;
            // A negative value reserves one more byte for the terminator, hence length - 3.
            scale -= (length - 2 - 1) * 2;
            result[offset] = (byte) (DataTypeUtils.invert((byte) ((-(scale + expOffset) / 2) + EXP_BYTE_OFFSET
                                                                  + 128)) & 0x7F);
            // A normalized value has at most 20 digit bytes, so only a 22-byte negative value
            // lands here. It is cut to 21 bytes by dropping the terminator, and encodeDecimal
            // trims its array to the returned length.
            if (length <= MAX_DECIMAL_BYTES) {
                result[--index] = NEG_TERMINAL_BYTE;
            } else {
                length = MAX_DECIMAL_BYTES;
                index = offset + length;
            }
        }
        BigInteger bi = v.unscaledValue();

        // Peels base-100 digits off with BigInteger while the unscaled value lies beyond the long
        // range (above Long.MAX_VALUE if positive, below Long.MIN_VALUE if negative). After the
        // first step the divisor is always 100.
        while (bi.compareTo(compareAgainst) * signum > 0) {
            BigInteger[] dandr = bi.divideAndRemainder(divideBy);
            bi = dandr[0];
            int digit = dandr[1].intValue();
            result[--index] = (byte) (multiplyBy * digit + digitOffset);
            multiplyBy = 1;
            divideBy = ONE_HUNDRED;
        }

        long l = bi.longValue();
        // divBy is 10 only for an odd-scale lowest digit, otherwise 100. For a negative value the
        // remainder is negative, so adding the offset yields 101 - |digit|. The do-while always
        // writes at least one byte.
        do {
            long divBy = (100 / multiplyBy);
            long digit = l % divBy;
            l /= divBy;
            result[--index] = (byte) (multiplyBy * digit + digitOffset);
            multiplyBy = 1;
        } while (l != 0);
        return length;
    }

    private static BigDecimal decimalV2FromBytes(byte[] bytes, int offset, int length) {
        if (length == 1 && bytes[offset] == ZERO_BYTE) {
            return BigDecimal.ZERO;
        }

        int signum = ((bytes[offset] & 0x80) == 0 ? -1 : 1);
        long multiplier = 100;
        int begIndex = offset + 1;
        int scale;
        int index;
        byte terminal;
        int digitOffset;
        if (signum == 1) {
            scale = (byte) (((bytes[offset] & 0x7F) - DECIMAL_V2_EXP_BYTE_OFFSET) * -2);
            // The terminal byte is read and excluded from the digits; length then counts the
            // exponent and digit bytes.
            index = offset + length - 1;
            terminal = bytes[index];
            digitOffset = DECIMAL_V2_POS_DIGIT_OFFSET;
        } else {
            scale = (byte) ((~bytes[offset] - DECIMAL_V2_EXP_BYTE_OFFSET - 128) * -2);
            index = offset + length - 1;
            terminal = bytes[index];
            digitOffset = -DECIMAL_V2_NEG_DIGIT_OFFSET;
        }
        length = index - offset;
        --index;

        long l = (signum * bytes[index]) - digitOffset;
        // Trailing zeros are kept in V2, so the last digit pair is divided by ten only when the
        // terminal byte records an odd scale.
        if (l % 10 == 0
            && (terminal == DECIMAL_V2_NEG_TERMINAL_BYTE_IF_SCALE_ODD || terminal == DECIMAL_V2_POS_TERMINAL_BYTE_IF_SCALE_ODD)) {
            --scale;
            l /= 10;
            multiplier = 10;
        }
        while (index > begIndex) {
            if (l >= MAX_LONG_FOR_DESERIALIZE || multiplier >= Long.MAX_VALUE / 100) {
                multiplier = LongMath.divide(multiplier, 100, RoundingMode.UNNECESSARY);
                break;
            }
            --index;
            int digit100 = (signum * bytes[index]) - digitOffset;
            l += digit100 * multiplier;
            multiplier = LongMath.checkedMultiply(multiplier, 100);
        }
        BigInteger bi;
        if (index > begIndex) {
            bi = BigInteger.valueOf(l);
            BigInteger biMultiplier = BigInteger.valueOf(multiplier).multiply(ONE_HUNDRED);
            do {
                --index;
                int digit100 = (signum * bytes[index]) - digitOffset;
                bi = bi.add(biMultiplier.multiply(BigInteger.valueOf(digit100)));
                biMultiplier = biMultiplier.multiply(ONE_HUNDRED);
            } while (index > begIndex);
            if (signum == -1) {
                bi = bi.negate();
            }
        } else {
            bi = BigInteger.valueOf(l * signum);
        }
        scale += (length - 2) * 2;

        BigDecimal v = new BigDecimal(bi, scale);
        return v;
    }

    /**
     * Reverses decimalToBytes. The first byte gives sign and base-100 exponent; the rest, minus a
     * trailing 0x66 on a negative value, are digits.
     */
    private static BigDecimal decimalFromBytes(byte[] bytes, int offset, int length) {
        if (length == 1 && bytes[offset] == ZERO_BYTE) {
            return BigDecimal.ZERO;
        }

        int signum = ((bytes[offset] & 0x80) == 0 ? -1 : 1);
        long multiplier = 100;
        int begIndex = offset + 1;
        int scale;
        int index;
        int digitOffset;
        if (signum == 1) {
            scale = (byte) (((bytes[offset] & 0x7F) - EXP_BYTE_OFFSET) * -2);
            index = offset + length;
            digitOffset = POS_DIGIT_OFFSET;
        } else {
            scale = (byte) ((~bytes[offset] - EXP_BYTE_OFFSET - 128) * -2);
            // 0x66 is never a negative digit byte (those are at most 101). A negative value cut to
            // 21 bytes has no terminator, so the last byte is dropped only when it equals 0x66.
            index = offset + length - (bytes[offset + length - 1] == NEG_TERMINAL_BYTE ? 1 : 0);
            digitOffset = -NEG_DIGIT_OFFSET;
        }
        length = index - offset;
        --index;

        // digitOffset is negated for a negative value, so signum * b - digitOffset yields |digit|
        // for both signs.
        long l = (signum * bytes[index]) - digitOffset;
        // A normalized value has no trailing zero in its unscaled value. A last digit pair
        // divisible by ten can therefore only be odd-scale padding, and dropping it restores the
        // odd scale. This depends on encodeDecimal normalizing first.
        if (l % 10 == 0) {
            --scale;
            l /= 10;
            multiplier = 10;
        }
        // Stays in long arithmetic while l is under Long.MAX_VALUE / 1000 and multiplier under
        // Long.MAX_VALUE / 100, which keeps l + 99 * multiplier from overflowing. The remaining
        // digits continue in BigInteger.
        while (index > begIndex) {
            if (l >= MAX_LONG_FOR_DESERIALIZE || multiplier >= Long.MAX_VALUE / 100) {
                // multiplier already holds the weight of the next digit; this division is undone
                // by the multiply by 100 below. It is exact because the first pass cannot break (l
                // is below 100), so multiplier has gained at least one factor of 100.
                multiplier = LongMath.divide(multiplier, 100, RoundingMode.UNNECESSARY);
                break;
            }
            --index;
            int digit100 = (signum * bytes[index]) - digitOffset;
            l += digit100 * multiplier;
            multiplier = LongMath.checkedMultiply(multiplier, 100);
        }
        BigInteger bi;
        if (index > begIndex) {
            bi = BigInteger.valueOf(l);
            BigInteger biMultiplier = BigInteger.valueOf(multiplier).multiply(ONE_HUNDRED);
            do {
                --index;
                int digit100 = (signum * bytes[index]) - digitOffset;
                bi = bi.add(biMultiplier.multiply(BigInteger.valueOf(digit100)));
                biMultiplier = biMultiplier.multiply(ONE_HUNDRED);
            } while (index > begIndex);
            if (signum == -1) {
                bi = bi.negate();
            }
        } else {
            bi = BigInteger.valueOf(l * signum);
        }
        // Turns the exponent-based scale back into the value's scale; length now counts the
        // exponent and digit bytes. Example for 123.45: -2 + (4 - 2) * 2 = 2.
        scale += (length - 2) * 2;

        BigDecimal v = new BigDecimal(bi, scale);
        return v;
    }

    // ===============FOR TYPE UTILITIES===============

    /**
     * Checks the byte buffer passed in has at least required length bytes.
     * @param b byte buffer containing bytes to be parsed
     * @param offset offset into buffer
     * @param requiredLength required length
     */
    public static void checkForSufficientLength(byte[] b, int offset, int requiredLength) {
        // The message reports the bytes remaining after offset.
        if (b.length < offset + requiredLength) {
            throw new RuntimeException("Not enough bytes, required:" + requiredLength + ", had: "
                                       + (b.length - offset));
        }
    }

    public static void checkForSufficientLength(int actualLength, int requiredLength,
                                                DataType type) throws IllegalDataException {
        if (actualLength < requiredLength) {
            throw new IllegalDataException("Not enough bytes to parse " + type + " value, required length="
                                           + requiredLength + ", actual length=" + actualLength);
        }
    }

    /**
     * Returns true if the first type is equals to any of the second types
     * @param lhs type to compare with
     * @param rhs any of the types to compare
     */
    public static boolean equalsAny(LDataType lhs, LDataType... rhs) {
        for (int i = 0; i < rhs.length; i++) {
            if (lhs.equals(rhs[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * DECIMAL needs a length attribute but, unlike BINARY and CHAR, no padding.
     */
    public static boolean needLength(DataType type) {
        if (type != DataType.BINARY && type != DataType.CHAR && type != DataType.DECIMAL) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean needPadding(DataType type) {
        if (type != DataType.BINARY && type != DataType.CHAR) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isDirectBytesType(DataType type) {
        return (type == DataType.BINARY || type == DataType.VARBINARY);
    }

    public static boolean isBytesType(DataType type) {
        return (type == DataType.BINARY || type == DataType.VARBINARY
                || type == DataType.ENCODED_VARBINARY);
    }

    /**
     * Any type whose enum name starts with UNSIGNED_ counts as unsigned.
     */
    public static boolean isUnsignedType(DataType type) {
        return type.name().startsWith("UNSIGNED_");
    }

    public static String lengthToString(Integer maxLength, Integer scale) {
        if (maxLength != null) {
            StringBuilder str = new StringBuilder();
            str.append("(");
            str.append(maxLength);
            if (scale != null) {
                str.append(",");
                str.append(scale);
            }
            str.append(")");
            return str.toString();
        }
        return "";
    }

    public static void validateLength(int length) throws IllegalArgumentException {
        if (length <= 0) {
            throw new IllegalArgumentException("Data type length must be greater than zero, but has " + length);
        }
    }

    public static void validatePrecisionAndScale(int precision, int scale)
                                                                         throws IllegalArgumentException {
        // Precision must lie in [1, 38] and scale in [0, precision].
        if (precision >= DECIMAL_MIN_PRECISION && precision <= DECIMAL_MAX_PRECISION) {
        } else {
            throw new IllegalArgumentException("Illegal precision for DECIMAL, must be within ["
                                               + DECIMAL_MIN_PRECISION + ", " + DECIMAL_MAX_PRECISION
                                               + "], but has " + precision);
        }

        if (scale >= 0 && scale <= precision) {
        } else {
            throw new IllegalArgumentException("Illegal scale for DECIMAL, must be within [0, precision]"
                                               + ", but has " + scale);
        }
    }

    /**
     * Rounds to 38 significant digits (HALF_UP) and strips trailing zeros, so equal values such as
     * 1.0 and 1.00 share one DECIMAL encoding.
     */
    public static BigDecimal normalize(BigDecimal bigDecimal) {
        return bigDecimal.round(DEFAULT_MATH_CONTEXT).stripTrailingZeros();
    }

    /**
     * Applies only when both the value type and the column type are DECIMAL on the client side;
     * the value must then be a BigDecimal.
     */
    public static Object roundForDecimalIfNecessary(Object value, LDataType actualType,
                                                    LColumn meta) throws IllegalDataException {
        if (actualType.getClientType() == DataType.DECIMAL
            && meta.getDataType().getClientType() == DataType.DECIMAL) {
            return setDecimalWidthAndScale((BigDecimal) value, meta.getPrecision(), meta.getScale());
        }
        return value;
    }

    /**
     * Rejects a value with more integer digits than precision - scale allows, then truncates
     * toward zero to the scale. Example for (5,2): 1234.5 has 4 integer digits, more than 3, and
     * throws; 12.345 becomes 12.34. A null scale is checked as 0 but leaves the value's scale
     * unchanged.
     */
    public static BigDecimal setDecimalWidthAndScale(BigDecimal decimal, int precision,
                                                     Integer scaleOrNull)
                                                                         throws IllegalDataException {
        final int scale = scaleOrNull == null ? 0 : scaleOrNull;
        if (precision - scale < decimal.precision() - decimal.scale()) {
            throw new IllegalDataException("Illegal decimal value "
                                           + decimal
                                           + " "
                                           + lengthToString(decimal.precision(), decimal.scale())
                                           + ", but schema is "
                                           + lengthToString(precision, scale));
        }
        if (scaleOrNull != null) {
            decimal = decimal.setScale(scale, RoundingMode.DOWN);
        }
        return decimal;
    }

    /**
     * Byte types print at most 1024 bytes and strings at most 1024 chars, followed by a count of
     * what was left out. A null value prints as "null".
     */
    public static String valueToString(DataType type, Object value) {
        String printableValue;
        if (value != null) {
            switch (type) {
                case VARBINARY:
                case BINARY:
                case ENCODED_VARBINARY:
                    byte[] bytes = (byte[]) value;
                    if (bytes.length > MAX_BYTES_TO_PRINT) {
                        printableValue = Bytes.toStringBinary((byte[]) value, 0, MAX_BYTES_TO_PRINT);
                        printableValue += " ...<" + (bytes.length - MAX_BYTES_TO_PRINT) + " bytes more>";
                    } else {
                        printableValue = Bytes.toStringBinary((byte[]) value);
                    }
                    break;
                case STRING:
                    printableValue = (String) value;
                    if (printableValue.length() > MAX_BYTES_TO_PRINT) {
                        printableValue = printableValue.substring(0, MAX_BYTES_TO_PRINT);
                        printableValue += "...<" + (((String) value).length() - MAX_BYTES_TO_PRINT) + " chars more>";
                    }
                    break;
                default:
                    printableValue = value.toString();
                    break;
            }
        } else {
            printableValue = "null";
        }
        return printableValue;
    }

    public static int compareValueBytes(byte[] lhs, int lhsOffset, int lhsLength, byte[] rhs,
                                        int rhsOffset, int rhsLength, SortOrder sortOrder) {
        // For DESC the raw byte comparison is negated.
        int ret = Bytes.compareTo(lhs, lhsOffset, lhsLength, rhs, rhsOffset, rhsLength);
        if (sortOrder == SortOrder.ASC) {
            return ret;
        } else {
            return ret * -1;
        }
    }

    public static byte[] encodeEVarbinary(byte[] src, int offset, int length, SortOrder sortOrder) {
        byte[] v = encodeEVarbinaryToBytes(src, offset, length);
        if (sortOrder == SortOrder.DESC) {
            invert(v, 0, v, 0, v.length);
        }
        return v;
    }

    public static byte[] decodeEVarbinary(byte[] value, int offset, int length, SortOrder sortOrder) {
        if (sortOrder == SortOrder.DESC) {
            byte[] copy = new byte[length];
            invert(value, offset, copy, 0, length);
            return decodeEVarbinaryFromBytes(copy, 0, length);
        }
        return decodeEVarbinaryFromBytes(value, offset, length);
    }

    /**
     * Returns the encoded length of the ENCODED_VARBINARY value at offset, in either sort order.
     * The length must exceed 8 so that the first marker byte exists.
     */
    public static int getEVarbinaryLen(byte[] v, int offset, int len) {
        if (len <= EB_GROUP_LEN) {
            throw new IllegalArgumentException("length " + len + " must be greater than " + EB_GROUP_LEN);
        }
        byte mark = v[offset + EB_GROUP_LEN];
        // the continuation signal, as written in ascending or in inverted (descending) order
        if (mark == EB_GROUP_SIGNAL || mark == invert(EB_GROUP_SIGNAL)) {
            int group = 1;
            // Walks the marker at the end of each group until one differs from the continuation
            // signal; that group is the last.
            while (v[offset + (EB_GROUP_LEN + 1) * group - 1] == mark) {
                ++group;
            }
            return (EB_GROUP_LEN + 1) * group;
        } else {
            return EB_GROUP_LEN + 1;
        }
    }

    /**
     * Splits the input into 8-byte groups. Every group but the last ends with 0x09; the last is
     * zero-padded and ends with its count of valid bytes (1..8). Since 0x09 exceeds any count, a
     * value sorts before its longer extensions. Examples: 10 bytes become 18 (8 data, 0x09, 2
     * data, 6 zeros, 0x02), 16 bytes become 18 ending in 0x08, and empty input gives an empty
     * array.
     */
    private static byte[] encodeEVarbinaryToBytes(byte[] v, int offset, int len) {
        int retLen = 0;
        int retOffset = 0;
        int group = len / EB_GROUP_LEN;
        if (len % EB_GROUP_LEN == 0) {
            retLen = group * (EB_GROUP_LEN + 1);
        } else {
            retLen = (group + 1) * (EB_GROUP_LEN + 1);
        }
        byte[] ret = new byte[retLen];

        while (group > 0) {
            --group;
            System.arraycopy(v, offset, ret, retOffset, EB_GROUP_LEN);
            len -= EB_GROUP_LEN;
            offset += EB_GROUP_LEN;
            retOffset += EB_GROUP_LEN;
            // When the length is an exact multiple of 8, the last full group gets the count 8
            // instead of the signal, so no empty group is appended.
            if (len == 0) {
                ret[retOffset++] = (byte) EB_GROUP_LEN;
            } else {
                ret[retOffset++] = EB_GROUP_SIGNAL;
            }
        }

        if (len != 0) {
            System.arraycopy(v, offset, ret, retOffset, len);
            ret[retOffset + EB_GROUP_LEN] = (byte) len;
        }

        return ret;
    }

    /**
     * Expects ascending-order bytes; decodeEVarbinary inverts DESC input first. The result holds 8
     * bytes per group before the last, plus the last group's count.
     */
    private static byte[] decodeEVarbinaryFromBytes(byte[] v, int offset, int len) {
        assert len % (EB_GROUP_LEN + 1) == 0;
        int group = len / (EB_GROUP_LEN + 1);
        int retLen = (group - 1) * EB_GROUP_LEN + v[offset + (len - 1)];
        byte[] ret = new byte[retLen];
        int retOffset = 0;
        while (group > 0) {
            --group;
            byte flag = v[offset + EB_GROUP_LEN];
            // Any marker other than 0x09 is the final count, and copying stops there.
            if (EB_GROUP_SIGNAL != flag) {
                len = flag;
                System.arraycopy(v, offset, ret, retOffset, len);
                break;
            } else {
                System.arraycopy(v, offset, ret, retOffset, EB_GROUP_LEN);
                retOffset += EB_GROUP_LEN;
                offset += (EB_GROUP_LEN + 1);
                len -= (EB_GROUP_LEN + 1);
            }
        }
        return ret;
    }
}
