/*
 * Defines the table layout behind a feed-stream pipe and the helpers that move data in and out of
 * it. A pipe descriptor is checked by validatePipeDescriptor and then turned into a table
 * descriptor by createPipeTableDescriptor. That table has a value family, a sequence family and,
 * when idempotence is on, an idempotent family, and its stream schema is recorded on the table
 * attributes. createPipeDescriptor reverses that conversion. Messages become rows through
 * messageToRow and come back through the shared COLUMN_MAPPER visitor. Each row is keyed first by
 * a hash of the stream name and then by the stream name. Upsert requests carry extra options as
 * attributes: the set helpers write them and the matching get or is helpers read them back.
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.feedstreamservice.FeedStreamAttributes;
import com.alibaba.lindorm.client.core.feedstreamservice.LMessage;
import com.alibaba.lindorm.client.core.feedstreamservice.ReplaceMessageOption;
import com.alibaba.lindorm.client.core.feedstreamservice.StreamRowToMessageVisitor;
import com.alibaba.lindorm.client.core.feedstreamservice.StreamSchema;
import com.alibaba.lindorm.client.core.feedstreamservice.UpdateMessageOption;
import com.alibaba.lindorm.client.core.meta.TableAttributes;
import com.alibaba.lindorm.client.core.tableservice.LSelect;
import com.alibaba.lindorm.client.core.tableservice.LUpsert;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.dml.Select;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.LindormPipeDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Has only static members; the schema lists built below are wrapped unmodifiable and shared by
 * every caller.
 */
public class FeedStreamUtils {
    /**
     * A table counts as a feed-stream table when any non-null value is stored under this attribute
     * key; isFeedStreamTable checks the same literal text.
     */
    public static final String       STREAM_SCHEMA_KEY                  = "SS_STREAM_SCHEMA";

    public static final byte[]       STREAM_SCHEMA_KEY_BYTES            = Bytes
                                                                            .toBytes(STREAM_SCHEMA_KEY);

    // column family name
    public static final String       SEQUENCE_FAMILY_NAME               = "s";
    public static final byte[]       SEQUENCE_FAMILY_NAME_BYTES         = Bytes
                                                                            .toBytes(SEQUENCE_FAMILY_NAME);

    /**
     * Default family names used by createPipeTableDescriptor when the pipe supplies no family
     * descriptor of its own.
     */
    public static final String       IDEMPOTENT_FAMILY_NAME             = "i";
    public static final byte[]       IDEMPOTENT_FAMILY_NAME_BYTES       = Bytes
                                                                            .toBytes(IDEMPOTENT_FAMILY_NAME);

    public static final String       VALUE_FAMILY_NAME                  = "v";
    public static final byte[]       VALUE_FAMILY_NAME_BYTES            = Bytes
                                                                            .toBytes(VALUE_FAMILY_NAME);

    // column name in sequence family
    public static final String       HASH_COLUMN_NAME                   = "hash";
    public static final byte[]       HASH_COLUMN_NAME_BYTES             = Bytes
                                                                            .toBytes(HASH_COLUMN_NAME);

    public static final String       STREAM_NAME_COLUMN_NAME            = "stream_name";
    public static final byte[]       STREAM_NAME_COLUMN_NAME_BYTES      = Bytes
                                                                            .toBytes(STREAM_NAME_COLUMN_NAME);

    public static final String       MESSAGE_ID_COLUMN_NAME             = "seq";
    public static final byte[]       MESSAGE_ID_COLUMN_NAME_BYTES       = Bytes
                                                                            .toBytes(MESSAGE_ID_COLUMN_NAME);

    // column name in idempotent family
    public static final String       ZERO_COLUMN_NAME                   = "zero";
    public static final byte[]       ZERO_COLUMN_NAME_BYTES             = Bytes
                                                                            .toBytes(ZERO_COLUMN_NAME);

    public static final String       IDEMPOTENT_ID_COLUMN_NAME          = "idem";
    public static final byte[]       IDEMPOTENT_ID_COLUMN_NAME_BYTES    = Bytes
                                                                            .toBytes(IDEMPOTENT_ID_COLUMN_NAME);

    // column name in value family
    public static final String       BODY_COLUMN_NAME                   = "body";
    public static final byte[]       BODY_COLUMN_NAME_BYTES             = Bytes
                                                                            .toBytes(BODY_COLUMN_NAME);

    /**
     * Byte width of the leading hash key column in all three schemas; the hash comes from
     * murmurHash3's int result, converted in computeHashByStreamName.
     */
    public static final int          HASH_LENGTH                        = 4;

    /**
     * Width of the one-byte zero key column, which sits between the stream name and the idempotent
     * id in the idempotent schema.
     */
    public static final int          ZERO_COLUMN_LENGTH                 = 1;

    /**
     * Key columns are addressed without a family, while the idempotent-id and body keys below name
     * the value family because they are non-key columns.
     */
    public static final ColumnKey    CKV_HASH                           = new ColumnKey(
                                                                            HASH_COLUMN_NAME_BYTES);
    public static final ColumnKey    CKV_STREAM_NAME                    = new ColumnKey(
                                                                            STREAM_NAME_COLUMN_NAME_BYTES);
    public static final ColumnKey    CKV_MESSAGE_ID                     = new ColumnKey(
                                                                            MESSAGE_ID_COLUMN_NAME_BYTES);
    public static final ColumnKey    CKV_IDEMPOTENT_ID                  = new ColumnKey(
                                                                            VALUE_FAMILY_NAME_BYTES,
                                                                            IDEMPOTENT_ID_COLUMN_NAME_BYTES);
    public static final ColumnKey    CKV_BODY                           = new ColumnKey(
                                                                            VALUE_FAMILY_NAME_BYTES,
                                                                            BODY_COLUMN_NAME_BYTES);

    /**
     * Assigned once in the static block and never reassigned; the three pairs describe the
     * sequence, idempotent and value row layouts.
     */
    public static final List<PrimaryKeySchema>   sequencePkSchema;
    public static final List<ColumnSchema>       sequenceNonPkSchema;
    public static final List<PrimaryKeySchema>   idempotentPkSchema;
    public static final List<ColumnSchema>       idempotentNonPkSchema;
    public static final List<PrimaryKeySchema>   valuePkSchema;
    public static final List<ColumnSchema>       valueNonPkSchema;

    /**
     * One visitor instance is used by both rowToMessage and rowsToMessages to turn a row back into
     * an LMessage.
     */
    public static final StreamRowToMessageVisitor COLUMN_MAPPER                     = new StreamRowToMessageVisitor();

    /**
     * FEED_ATTR carries serialized previous message ids; the other three keys are markers whose
     * presence alone matters, since they are stored with an empty value.
     */
    public static final String                    FEED_ATTR                          = "FEED_ATTR";
    public static final String                    FEED_DIRECT_UPSERT                 = "FEED_DIRECT_UPSERT";
    public static final String                    FEED_ALLOW_MODIFY_IDEM_ID          = "FEED_ALLOW_MODIFY_IDEM_ID";
    public static final String                    FEED_IGNORE_MSG_ID_CHECK           = "FEED_IGNORE_MSG_ID_CHECK";

    static {
        // Sequence layout: one row per stream keyed by (hash, stream_name), holding a LONG seq
        // column in family s.
        List<PrimaryKeySchema> pks = new ArrayList<>(2);
        List<ColumnSchema> nonPks = new ArrayList<>(1);
        pks.add(new PrimaryKeySchema(HASH_COLUMN_NAME, DataType.BINARY, HASH_LENGTH));
        pks.add(new PrimaryKeySchema(STREAM_NAME_COLUMN_NAME, DataType.STRING));
        nonPks.add(new ColumnSchema(SEQUENCE_FAMILY_NAME, MESSAGE_ID_COLUMN_NAME, DataType.LONG));
        sequencePkSchema = Collections.unmodifiableList(pks);
        sequenceNonPkSchema = Collections.unmodifiableList(nonPks);

        // Idempotent layout: rows keyed by (hash, stream_name, zero, idem), holding the LONG seq
        // the idempotent id maps to, in family i.
        pks = new ArrayList<>(4);
        nonPks = new ArrayList<>(1);
        pks.add(new PrimaryKeySchema(HASH_COLUMN_NAME, DataType.BINARY, HASH_LENGTH));
        pks.add(new PrimaryKeySchema(STREAM_NAME_COLUMN_NAME, DataType.STRING));
        pks.add(new PrimaryKeySchema(ZERO_COLUMN_NAME, DataType.BINARY, ZERO_COLUMN_LENGTH));
        pks.add(new PrimaryKeySchema(IDEMPOTENT_ID_COLUMN_NAME, DataType.VARBINARY));
        nonPks.add(new ColumnSchema(IDEMPOTENT_FAMILY_NAME, MESSAGE_ID_COLUMN_NAME, DataType.LONG));
        idempotentPkSchema = Collections.unmodifiableList(pks);
        idempotentNonPkSchema = Collections.unmodifiableList(nonPks);

        // Value layout: one row per message keyed by (hash, stream_name, seq), with body and
        // idempotent id in family v; createPipeTableDescriptor uses it as the table's own key.
        pks = new ArrayList<>(4);
        nonPks = new ArrayList<>(1);
        pks.add(new PrimaryKeySchema(HASH_COLUMN_NAME, DataType.BINARY, HASH_LENGTH));
        pks.add(new PrimaryKeySchema(STREAM_NAME_COLUMN_NAME, DataType.STRING));
        pks.add(new PrimaryKeySchema(MESSAGE_ID_COLUMN_NAME, DataType.LONG));
        nonPks.add(new ColumnSchema(VALUE_FAMILY_NAME, BODY_COLUMN_NAME, DataType.VARBINARY));
        nonPks.add(new ColumnSchema(VALUE_FAMILY_NAME, IDEMPOTENT_ID_COLUMN_NAME, DataType.VARBINARY));
        valuePkSchema = Collections.unmodifiableList(pks);
        valueNonPkSchema = Collections.unmodifiableList(nonPks);
    }

    /**
     * Returns the value family unchanged; the sequence and idempotent counterparts mutate and
     * return the same object.
     */
    public static ColumnFamilyDescriptor updateValueFamilyDescriptor(ColumnFamilyDescriptor cfd) {
        return cfd;
    }

    /**
     * Marks the family in-memory and returns the same descriptor, so the caller's reference is
     * changed too.
     */
    public static ColumnFamilyDescriptor updateSequenceFamilyDescriptor(ColumnFamilyDescriptor cfd) {
        cfd.setInMemory(true);
        return cfd;
    }

    public static ColumnFamilyDescriptor updateIdempotentFamilyDescriptor(ColumnFamilyDescriptor cfd) {
        cfd.setInMemory(true);
        return cfd;
    }

    /**
     * Comparison is exact and case-sensitive; a null actualName throws NullPointerException before
     * any message is built.
     */
    public static void validateFamilyName(String actualName, String expectedName) throws IllegalRequestException {
        if (!actualName.equals(expectedName)) {
            throw new IllegalRequestException("Must not modify family name, expectedName="
                                              + expectedName + ", actualName=" + actualName);
        }
    }

    public static boolean isFeedStreamTable(TableAttributes ta) {
        return ta.getAttribute("SS_STREAM_SCHEMA") != null;
    }

    /**
     * Builds the physical table for a pipe; the stream schema is filled in step by step as each
     * family is chosen, then stored on the pipe's table attributes.
     */
    public static LindormTableDescriptor createPipeTableDescriptor(LindormPipeDescriptor pipe) throws LindormException {
        LindormTableDescriptor desc = new LindormTableDescriptor(pipe.getName());
        desc.setName(pipe.getName());

        TableAttributes ta = pipe.getTableAttributes();
        desc.setTableAttributes(ta);
        desc.setFamilyAttributes(pipe.getFamilyAttributes());
        desc.setOtherAttributes(pipe.getOtherAttributes());

        StreamSchema streamSchema = new StreamSchema();
        List<ColumnFamilyDescriptor> families = new ArrayList<>(3);
        ColumnFamilyDescriptor cfdValue = pipe.getValueFamilyDescriptor();
        if (cfdValue == null) {
            ColumnFamilyDescriptor cfd = new ColumnFamilyDescriptor(VALUE_FAMILY_NAME_BYTES);
            cfdValue = updateValueFamilyDescriptor(cfd);
        }
        // The message TTL is in seconds and is applied both to the value family and to the whole
        // table; with a TTL of 86400, message rows expire after one day.
        cfdValue.setTimeToLive(pipe.getMessageTTL(), TimeUnit.SECONDS);
        families.add(cfdValue);
        // Replication is set to 3 even on a family descriptor the caller supplied, overriding any
        // value it carried.
        cfdValue.setDfsReplication((short) 3);

        // The stream schema records the family's actual name, which may be a caller-chosen one, so
        // that createPipeDescriptor and validateSystemFamilyProperty can find it again by name.
        streamSchema.setValueFamilyName(cfdValue.getName());

        ColumnFamilyDescriptor cfdSequence = pipe.getSequenceFamilyDescriptor();
        if (cfdSequence == null) {
            ColumnFamilyDescriptor cfd = new ColumnFamilyDescriptor(SEQUENCE_FAMILY_NAME_BYTES);
            cfdSequence = updateSequenceFamilyDescriptor(cfd);
        }
        families.add(cfdSequence);
        cfdSequence.setDfsReplication((short) 3);
        streamSchema.setSequenceFamilyName(cfdSequence.getName());
        // The sequence schema is always recorded, while the idempotent schema is recorded only
        // when idempotence is on.
        streamSchema.setSequenceSchema(SchemaUtils.convertClientSchemaToInternalSchema(sequencePkSchema,
            sequenceNonPkSchema));

        // The idempotent family exists only when enabled; its TTL is the idempotent window, so
        // idempotence records expire after that many seconds.
        if (pipe.isIdempotentEnabled()) {
            ColumnFamilyDescriptor cfdIdempotent = pipe.getIdempotentFamilyDescriptor();
            if (cfdIdempotent == null) {
                // Here the default family is built from the String name, while the other two
                // defaults use the byte-array constants.
                ColumnFamilyDescriptor cfd = new ColumnFamilyDescriptor(IDEMPOTENT_FAMILY_NAME);
                cfdIdempotent = updateIdempotentFamilyDescriptor(cfd);
            }
            cfdIdempotent.setTimeToLive(pipe.getIdempotentWindow(), TimeUnit.SECONDS);
            cfdIdempotent.setDfsReplication((short) 3);
            families.add(cfdIdempotent);

            streamSchema.setIdempotentFamilyName(cfdIdempotent.getName());
            streamSchema.setIdempotentSchema(SchemaUtils.convertClientSchemaToInternalSchema(
                idempotentPkSchema, idempotentNonPkSchema));
        }
        ta.setStreamSchema(streamSchema);

        desc.setFamilies(families);
        // The table key is the value layout, so each table row is one message addressed by stream
        // and seq.
        desc.setPkColumns(valuePkSchema);
        desc.setNonPkColumns(valueNonPkSchema);

        // Dynamic columns let messageToRow add one value-family column per message tag beyond body
        // and idem.
        desc.setDynamicColumnsEnabled(true);

        desc.setConsistencyType(TableAttributes.ConsistencyType.Strong);

        desc.setTimeToLive(pipe.getMessageTTL(), TimeUnit.SECONDS);
        return desc;
    }

    /**
     * Inverse of createPipeTableDescriptor: it rebuilds a pipe from a table, looking up each
     * family by the name stored in the stream schema.
     */
    public static LindormPipeDescriptor createPipeDescriptor(LindormTableDescriptor desc) throws LindormException {
        LindormPipeDescriptor pipe = new LindormPipeDescriptor();
        pipe.setName(desc.getName());

        TableAttributes ta = desc.getTableAttributes();
        StreamSchema props = ta.getStreamSchema();

        // Both checks are needed: the attribute key must be present and the stream schema must
        // parse to non-null, otherwise the conversion is refused.
        if (!isFeedStreamTable(ta) || props == null) {
            throw new IllegalRequestException(
                "Cannot convert current LindormTableDescriptor to pipe, because it is not a pipe table, desc="
                        + desc.toString());
        }
        pipe.setTableAttributes(ta);
        pipe.setOtherAttributes(desc.getOtherAttributes());

        pipe.setIdempotentEnabled(ta.isIdempotentEnabled());

        pipe.setValueFamilyDescriptor(desc.getFamily(props.getValueFamilyName()));
        pipe.setSequenceFamilyDescriptor(desc.getFamily(props.getSequenceFamilyName()));

        // The idempotent family is fetched only when the table attributes say idempotence is on,
        // matching how createPipeTableDescriptor adds it.
        if (ta.isIdempotentEnabled()) {
            pipe.setIdempotentFamilyDescriptor(desc.getFamily(props.getIdempotentFamilyName()));
        }
        return pipe;
    }

    /**
     * The idempotent window is checked only when idempotence is enabled: enabled with window 0 is
     * rejected, while disabled with window 0 passes.
     */
    public static void validatePipeDescriptor(LindormPipeDescriptor desc) throws LindormException {
        SchemaUtils.validateTableName(desc.getName());
        if (desc.getMessageTTL() <= 0) {
            throw new IllegalRequestException("Message TTL must be greater than 0, but has "
                                              + desc.getMessageTTL());
        }
        if (desc.isIdempotentEnabled() && desc.getIdempotentWindow() <= 0) {
            throw new IllegalRequestException("Idempotent window must be greater than 0, but has "
                                              + desc.getIdempotentWindow());
        }
    }

    /**
     * Checks that each family named by the stream schema exists in the descriptor; a table with no
     * stream schema passes, and failures throw the unchecked IllegalArgumentException.
     */
    public static void validateSystemFamilyProperty(LindormTableDescriptor desc) {
        StreamSchema property = desc.getTableAttributes().getStreamSchema();
        if (property != null) {
            if (property.hasValueFamily()
                && !desc.hasFamily(property.getValueFamilyName())) {
                throw new IllegalArgumentException("Value column family "
                                                   + Bytes.toString(property.getValueFamilyName())
                                                   + " is not found");
            }
            if (property.hasSequenceFamily()
                && !desc.hasFamily(property.getSequenceFamilyName())) {
                throw new IllegalArgumentException("Sequence column family "
                                                   + Bytes.toString(property.getSequenceFamilyName())
                                                   + " is not found");
            }
            if (property.hasIdempotentFamily()
                && !desc.hasFamily(property.getIdempotentFamilyName())) {
                throw new IllegalArgumentException("Idempotent column family "
                                                   + Bytes.toString(property
                                                       .getIdempotentFamilyName())
                                                   + " is not found");
            }
        }
    }

    /**
     * Only null and "" are rejected; a whitespace-only name such as " " passes.
     */
    public static void checkPipeName(String pipe) throws IllegalRequestException {
        if (pipe != null && !pipe.isEmpty()) {
            return;
        }
        throw new IllegalRequestException("Pipe name must not be null or empty");
    }

    public static void checkStreamName(String streamName) throws IllegalRequestException {
        if (streamName != null && !streamName.isEmpty()) {
            return;
        }
        throw new IllegalRequestException("Stream name must not be null or empty");
    }

    /**
     * The id check passes when the option ignores it, when the new id is 0 (unset), or when the
     * new id is strictly larger. With previous id 5, a new id of 5 is rejected and 6 passes. Once
     * the id check passes, the stream names must still match exactly.
     */
    public static void checkUpdatable(LMessage current, LMessage previous, UpdateMessageOption option) throws IllegalRequestException {
        if (          ( (option != null && option.isIgnoreMessageIdCheck()) ||
                        current.getMessageId() == 0 ||
                        current.getMessageId() > previous.getMessageId() ) ) {
            if (!current.getStreamName().equals(previous.getStreamName())) {
                throw new IllegalRequestException(
                        "Stream name in new LMessage must be same as previous , current message "
                                + current + ", previousMessage " + previous);
            }
        } else {
            throw new IllegalRequestException(
                    "Message id in new LMessage must be larger than previousMessageId, current message "
                            + current + ", previousMessage " + previous);
        }
    }

    /**
     * Expects a non-null idempotent id; the limit is inclusive, so 512 bytes passes and 513
     * throws.
     */
    public static void validateIdempotentIdLength(LMessage msg) throws IllegalRequestException {
        if (msg.getIdempotentId().length > 512) {
            throw new IllegalRequestException("IdempotentId's length must <= 512 bytes, but has "
                                              + msg.getIdempotentId().length
                                              + " bytes, please use a smaller one. "
                                              + msg.toStringBrief());
        }
    }

    /**
     * Accepts lengths 1 through 512; null and empty are rejected here, unlike
     * validateIdempotentIdLength.
     */
    public static void validateIdempotentId(byte[] idempotentId) throws IllegalRequestException {
        if (idempotentId == null || idempotentId.length == 0) {
            throw new IllegalRequestException("Idempotent id must not be null or empty.");
        } else if (idempotentId.length > 512) {
            throw new IllegalRequestException(
                "Idempotent id is too long, max bytes allowed is 512, but has "
                        + idempotentId.length);
        }
    }

    /**
     * Only negative ids are rejected; 0 passes and is the value hasSetMessageId treats as unset.
     */
    public static void validateMessageId(LMessage msg) throws IllegalRequestException {
        if (msg.getMessageId() < 0) {
            throw new IllegalRequestException("Illegal messageId " + msg.getMessageId()
                                              + ", should be greater than " + 0
                                              + ", streamName=" + msg.getStreamName());
        }
    }

    public static void validateMessageId(long msgId) throws IllegalRequestException {
        if (msgId < 0) {
            throw new IllegalRequestException("Illegal messageId " + msgId
                                              + ", should be greater than " + 0);
        }
    }

    /**
     * A message id of 0 is the unset marker throughout this class, including in messageToRow and
     * checkUpdatable.
     */
    public static boolean hasSetMessageId(LMessage msg) {
        return msg.getMessageId() != 0;
    }

    /**
     * Returns null for a null or empty name; otherwise it returns the murmurHash3 of the name's
     * bytes as a 4-byte key value.
     */
    public static byte[] computeHashByStreamName(String streamName) {
        if (streamName == null || streamName.isEmpty()) {
            return null;
        }
        int hash = murmurHash3(Bytes.toBytes(streamName));
        return Bytes.toBytes(hash);
    }

    /**
     * 用户构造的HASH值无效，仍然按照STREAM_NAME进行BUCKET。
     *
     */
    public static Row messageToRow(LMessage m) throws LindormException {
        // The stream name is checked before hashing, so computeHashByStreamName never returns null
        // here.
        Row r = new Row();
        checkStreamName(m.getStreamName());
        r.add(new ColumnValue(HASH_COLUMN_NAME_BYTES, computeHashByStreamName(m.getStreamName())));
        r.add(new ColumnValue(STREAM_NAME_COLUMN_NAME_BYTES, m.getStreamName()));
        // An id of 0 writes no seq column at all; only a non-zero id is range-checked and stored.
        if (m.getMessageId() != 0) {
            validateMessageId(m);
            r.add(new ColumnValue(MESSAGE_ID_COLUMN_NAME_BYTES, m.getMessageId()));
        }
        // message body
        byte[] body = m.getMessageBody();
        // A null body writes no body column, while an empty body writes the body column with a
        // null value.
        if (body != null) {
            ColumnValue cv = null;
            if (body.length > 0) {
                cv = new ColumnValue(VALUE_FAMILY_NAME_BYTES, BODY_COLUMN_NAME_BYTES, m.getMessageBody());
            } else {
                cv = new ColumnValue(VALUE_FAMILY_NAME_BYTES, BODY_COLUMN_NAME_BYTES, null);
            }
            // Body tags are attached only when the tag collection is non-empty.
            if (m.getBodyTags() != null && !m.getBodyTags().isEmpty()) {
                cv.setTags(m.getBodyTags());
            }
            r.add(cv);
        }
        byte[] idempotentId = m.getIdempotentId();
        // Only the length is checked here; an empty idempotent id is still written.
        if (idempotentId != null) {
            validateIdempotentIdLength(m);
            r.add(new ColumnValue(VALUE_FAMILY_NAME_BYTES, IDEMPOTENT_ID_COLUMN_NAME_BYTES, idempotentId));
        }
        // Each tag becomes its own value-family column named by the tag key, with that key's
        // tag-tags attached when present.
        if (m.getAllTags() != null) {
            for (Map.Entry<String, byte[]> tag : m.getAllTags().entrySet()) {
                ColumnValue cv = new ColumnValue(VALUE_FAMILY_NAME, tag.getKey(), tag.getValue());
                if (m.getTagTags() != null && m.getTagTags().containsKey(tag.getKey())) {
                    cv.setTags(m.getTagTags().get(tag.getKey()));
                }
                r.add(cv);
            }
        }
        return r;
    }

    /**
     * The stream-name assert runs only when JVM assertions are enabled; otherwise a row from
     * another stream is returned as is.
     */
    public static LMessage rowToMessage(String streamName, Row r) throws LindormException {
        LMessage result = COLUMN_MAPPER.visit(r, null);
        assert result.getStreamName().equals(streamName);
        return result;
    }

    /**
     * Null rows are skipped, and the rest keep their order; an all-null list yields an empty
     * result.
     */
    public static List<LMessage> rowsToMessages(String streamName, List<Row> rows) throws LindormException {
        List<LMessage> result = new ArrayList<>();
        for (Row row : rows) {
            if (row == null) {
                continue;
            }
            LMessage lMessage = COLUMN_MAPPER.visit(row, null);
            assert lMessage.getStreamName().equals(streamName);
            result.add(lMessage);
        }
        return result;
    }

    /**
     * Later messages overwrite earlier ones with an equal key. Java byte[] keys hash and compare
     * by array identity, so a lookup must use the same array instance.
     */
    public static Map<byte[], LMessage> messageListToIdempotentIdMap(List<LMessage> lMessages) {
        Map<byte[], LMessage> messageMap = new HashMap<>();
        for (LMessage msg: lMessages) {
            messageMap.put(msg.getIdempotentId(), msg);
        }
        return messageMap;
    }

    /**
     * Replaces the select's family list with just the value family.
     */
    public static void markSelectValueFamily(Select select) {
        select.family(new byte[][] { VALUE_FAMILY_NAME_BYTES });
    }

    public static boolean isSelectValueFamily(LSelect select) {
        return hasSelectedFamily(select, VALUE_FAMILY_NAME_BYTES);
    }

    public static void markSelectSequenceFamily(Select select) {
        select.family(new byte[][] { SEQUENCE_FAMILY_NAME_BYTES });
    }

    public static boolean isSelectSequenceFamily(LSelect select) {
        return hasSelectedFamily(select, SEQUENCE_FAMILY_NAME_BYTES);
    }

    public static void markSelectIdempotentFamily(Select select) {
        select.family(new byte[][] { IDEMPOTENT_FAMILY_NAME_BYTES });
    }

    public static boolean isSelectIdempotentFamily(LSelect select) {
        return hasSelectedFamily(select, IDEMPOTENT_FAMILY_NAME_BYTES);
    }

    /**
     * Only the first selected family counts: with families [v, s], isSelectValueFamily is true and
     * isSelectSequenceFamily is false.
     */
    private static boolean hasSelectedFamily(LSelect select, byte[] expectedFamily) {
        List<byte[]> families = select.getFamilies();
        return families != null && !families.isEmpty() && Bytes.equals(families.get(0), expectedFamily);
    }

    /**
     * Ids are collected in list order and serialized into FEED_ATTR; an empty list still sets the
     * attribute, with no ids.
     */
    public static void prepareAttrs(List<LMessage> previousMessages, LUpsert upsert) throws IOException {
        List<Long> previousMessageIds = new ArrayList<>(previousMessages.size());
        for (LMessage message: previousMessages) {
            previousMessageIds.add(message.getMessageId());
        }
        FeedStreamAttributes attributes = new FeedStreamAttributes(previousMessageIds);
        upsert.setAttribute(FEED_ATTR, LindormObjectUtils.getBytes(attributes));
    }

    /**
     * The marker's value is empty; isDirectUpsert tests only for the key's presence.
     */
    public static void setDirectUpsertMarker(LUpsert upsert) {
        upsert.setAttribute(FEED_DIRECT_UPSERT, Bytes.EMPTY_BYTE_ARRAY);
    }

    public static boolean isDirectUpsert(LUpsert upsert) {
        return upsert.hasAttribute(FEED_DIRECT_UPSERT);
    }

    /**
     * 设置Upsert请求的扩展参数
     */
    public static void setupReplaceOption(LUpsert upsert, ReplaceMessageOption option) {
        // A null option sets nothing; only the ignore-message-id flag is carried across.
        if (option == null) {
            return;
        }
        if (option.isIgnoreMessageIdCheck()) {
            upsert.setAttribute(FEED_IGNORE_MSG_ID_CHECK, Bytes.EMPTY_BYTE_ARRAY);
        }
    }

    /**
     * 从Upsert请求中取出扩展参数
     */
    public static ReplaceMessageOption getReplaceOption(LUpsert upsert) {
        // Never returns null: with no marker present, a default option is returned.
        ReplaceMessageOption opt = new ReplaceMessageOption();
        if (upsert.hasAttribute(FEED_IGNORE_MSG_ID_CHECK)) {
            opt.setIgnoreMessageIdCheck(true);
        }
        return opt;
    }

    public static boolean hasAttrs(LUpsert upsert) throws IOException {
        return upsert.hasAttribute(FEED_ATTR);
    }

    /**
     * Assumes FEED_ATTR is present, which hasAttrs can confirm first; the bytes are read into a
     * fresh FeedStreamAttributes.
     */
    public static FeedStreamAttributes applyAttrs(LUpsert upsert) throws IOException {
        byte[] attribute = upsert.getAttribute(FEED_ATTR);
        FeedStreamAttributes feedStreamAttributes = new FeedStreamAttributes();
        LindormObjectUtils.getWritable(attribute, feedStreamAttributes);
        return feedStreamAttributes;
    }

    /**
     * MurmurHash3 (32-bit) implementation.
     */
    public static int murmurHash3(byte[] bytes) {
        final int c1 = 0xcc9e2d51;
        final int c2 = 0x1b873593;
        final int r1 = 15;
        final int r2 = 13;
        final int m = 5;
        final int n = 0xe6546b64;

        // The hash starts from a seed of 0, so equal inputs always give equal hashes.
        int hash = 0;
        // Clearing the low two bits rounds the length down to a multiple of 4: a length of 7 gives
        // 4, leaving 3 tail bytes.
        int roundedEnd = bytes.length & 0xfffffffc;  // round down to 4 byte block

        for (int i = 0; i < roundedEnd; i += 4) {
            // little endian load order
            int k = (bytes[i] & 0xff) | ((bytes[i + 1] & 0xff) << 8) |
                    ((bytes[i + 2] & 0xff) << 16) | (bytes[i + 3] << 24);
            k *= c1;
            k = (k << r1) | (k >>> (32 - r1));
            k *= c2;
            hash ^= k;
            hash = (hash << r2) | (hash >>> (32 - r2));
            hash = (hash * m) + n;
        }

        int k = 0;
        // The tail bytes fall through the cases: length 7 enters case 3 and adds bytes 6, 5 and 4.
        // When the length is a multiple of 4, nothing is mixed here.
        switch (bytes.length & 0x03) {
            case 3:
                k = (bytes[roundedEnd + 2] & 0xff) << 16;
                // fall through
            case 2:
                k |= (bytes[roundedEnd + 1] & 0xff) << 8;
                // fall through
            case 1:
                k |= (bytes[roundedEnd] & 0xff);
                k *= c1;
                k = (k << r1) | (k >>> (32 - r1));
                k *= c2;
                hash ^= k;

        }
        // The finalization folds in the length and mixes the bits with shifts and multiplies, so
        // one changed input bit spreads across the whole 32-bit result.
        hash ^= bytes.length;
        hash ^= (hash >>> 16);
        hash *= 0x85ebca6b;
        hash ^= (hash >>> 13);
        hash *= 0xc2b2ae35;
        hash ^= (hash >>> 16);
        return hash;
    }
}
