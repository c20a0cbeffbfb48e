/*
 * Builds and verifies a password proof that never carries the plain password: create derives a
 * token from the password, a random id and the current time, and matches checks it against only
 * the value from createEncodedPasswordOnStorage. Both sides use SHA-1 of the password joined with
 * the reversed user name as the stored value; create masks SHA-1 of the password with a SHA-1 over
 * time, id and that stored value, and matches removes the mask and rehashes. readFrom and writeTo
 * carry the four fields after the inherited attributes, in one fixed order.
 */
package com.alibaba.lindorm.client.core.auth;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.Hex;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

public class AuthenticationPassport extends VersionedObjectWithAttributes {
    private String userName;
    private byte[] token;
    private long   timestamp;
    private String uniqueId;

    public AuthenticationPassport() {

    }

    public AuthenticationPassport(String userName, byte[] token, long timestamp, String uniqueId) {
        this.userName = userName;
        this.token = token;
        this.timestamp = timestamp;
        this.uniqueId = uniqueId;
    }

    public String getUserName() {
        return userName;
    }

    public byte[] getToken() {
        return token;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Returns false when a limit above zero is given and the passport's timestamp is older than
     * it; a zero or negative limit skips the age check. Any failure, including a null field,
     * surfaces as IOException.
     */
    public boolean matches(byte[] encodedPasswordOnStorage, long maxTimeDiffMS) throws IOException {
        try {
            if (maxTimeDiffMS > 0 && System.currentTimeMillis() - timestamp > maxTimeDiffMS) {
                return false;
            }

            // XOR with the same SHA-1 that create used as the mask undoes it, so for the right
            // stored value this yields SHA-1 of the password again.
            byte[] stage1Hash2 = xor(token,
                                     toSHA1(Bytes.add(Bytes.toBytes(timestamp),
                                                      Bytes.toBytes(uniqueId),
                                                      encodedPasswordOnStorage)));

            // Rehashing the recovered value with the reversed name must rebuild the stored value
            // exactly; a wrong password or an altered time, id or name gives a different digest.
            return Bytes.equals(encodedPasswordOnStorage,
                                toSHA1(Bytes.add(stage1Hash2, toReversed(userName))));
        } catch (Throwable t) {
            throw new IOException("Failed matching with stored password for '"
                                  + userName + "'", t);
        }

    }

    @Override
    public String toString() {
        return "AuthenticationPassport={'"
               + userName + "',"
               + new Date(timestamp) + ","
               + Hex.encodeHexString(token) + "}";
    }

    /**
     * Fields are read in exactly the order writeTo writes them, after the base class data;
     * changing one side alone breaks decoding.
     */
    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.userName = WritableUtils.readString(in);
        this.token = Bytes.readByteArray(in);
        this.timestamp = in.readLong();
        this.uniqueId = WritableUtils.readString(in);
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeString(out, userName);
        Bytes.writeByteArray(out, token);
        out.writeLong(timestamp);
        WritableUtils.writeString(out, uniqueId);
    }

    /**
     * Yields SHA-1(SHA-1(password) + reversed name), the value matches expects as its stored
     * input; the same password under two names gives two different values.
     */
    public static byte[] createEncodedPasswordOnStorage(String name, String password)
                                                                                     throws IOException {
        try {
            return toSHA1(Bytes.add(toSHA1(Bytes.toBytes(password)), toReversed(name)));
        } catch (Throwable t) {
            throw new IOException("Failed creating encoded password for '" + name + "'", t);
        }
    }

    public static AuthenticationPassport create(String userName, String userPassword)
                                                                                     throws IOException {
        try {
            byte[] stage1Hash = toSHA1(Bytes.toBytes(userPassword));
            String uniqueId = UUID.randomUUID().toString();
            long timestamp = System.currentTimeMillis();

            // The mask hashes time, id and the value createEncodedPasswordOnStorage would store,
            // so only a holder of that stored value can strip it and recover stage1Hash.
            byte[] token = xor(toSHA1(Bytes.add(Bytes.toBytes(timestamp),
                                                Bytes.toBytes(uniqueId),
                                                toSHA1(Bytes.add(stage1Hash, toReversed(userName))))),
                               stage1Hash);

            return new AuthenticationPassport(userName, token, timestamp, uniqueId);
        } catch (Throwable t) {
            throw new IOException("Failed creating authentication passport for '" + userName + "'",
                                  t);
        }
    }

    public static byte[] toSHA1(byte[] key) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        return md.digest(key);
    }

    /**
     * Reverses the characters before encoding, so "abc" contributes the bytes of "cba".
     */
    public static byte[] toReversed(String key) {
        return Bytes.toBytes(new StringBuilder(key).reverse().toString());
    }

    /**
     * The result has the longer input's length: the overlapping prefix is XORed and the rest of
     * the longer array is copied. With lengths 3 and 2, bytes 0 and 1 are XORed and byte 2 is
     * copied; two SHA-1 digests are both 20 bytes, so nothing is copied.
     */
    public static byte[] xor(byte[] left, byte[] right) {
        byte[] longbytes;
        byte[] shortbytes;
        if (left.length >= right.length) {
            longbytes = left;
            shortbytes = right;
        } else {
            longbytes = right;
            shortbytes = left;
        }
        byte[] xorBytes = new byte[longbytes.length];
        int i = 0;
        for (; i < shortbytes.length; i++) {
            xorBytes[i] = (byte) (shortbytes[i] ^ longbytes[i]);
        }

        for (; i < longbytes.length; i++) {
            xorBytes[i] = longbytes[i];
        }

        return xorBytes;
    }
}
