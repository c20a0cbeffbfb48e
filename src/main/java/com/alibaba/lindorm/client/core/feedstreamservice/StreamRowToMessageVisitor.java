package com.alibaba.lindorm.client.core.feedstreamservice;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.FeedStreamUtils;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.LTag;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;

/**
 * Turns a row of a stream table back into a message, the reverse of
 * {@link FeedStreamUtils#messageToRow(LMessage)}. Primary key columns (no family) give the stream
 * name and message id, the hash column is skipped; in the family columns "body" is the message
 * body, "idem" the idempotent id and any other column a tag named by its qualifier. Column tags go
 * to the body tags and tag tags. Holds no state, so one instance serves all threads.
 */
public class StreamRowToMessageVisitor {

    /**
     * Fills {@code message}, or a new message when it is null, and returns it.
     */
    public LMessage visit(Row row, LMessage message) throws LindormException {
        LMessage result = message == null ? new LMessage() : message;
        for (ColumnValue cv : row.getColumnValues()) {
            byte[] family = cv.getFamilyName();
            String qualifier = cv.getColumnNameAsString();
            Object value = cv.getValueObject();
            if (family == null || family.length == 0) {
                if (FeedStreamUtils.STREAM_NAME_COLUMN_NAME.equals(qualifier)) {
                    result.setStreamName(toStringValue(value));
                } else if (FeedStreamUtils.MESSAGE_ID_COLUMN_NAME.equals(qualifier)) {
                    result.setMessageId(toLongValue(value));
                }
            } else if (FeedStreamUtils.BODY_COLUMN_NAME.equals(qualifier)) {
                // An empty body is stored as a column without value.
                byte[] body = toBytesValue(value);
                result.setMessageBody(body == null ? new byte[0] : body);
                List<LTag> tags = cv.getTags();
                if (tags != null && !tags.isEmpty()) {
                    result.setBodyTags(tags);
                }
            } else if (FeedStreamUtils.IDEMPOTENT_ID_COLUMN_NAME.equals(qualifier)) {
                result.setIdempotentId(toBytesValue(value));
            } else {
                result.addTag(qualifier, toBytesValue(value));
                List<LTag> tags = cv.getTags();
                if (tags != null && !tags.isEmpty()) {
                    result.addTagTags(qualifier, tags);
                }
            }
        }
        return result;
    }

    private static String toStringValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return Bytes.toString((byte[]) value);
        }
        return value.toString();
    }

    private static long toLongValue(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof byte[]) {
            return Bytes.toLong((byte[]) value);
        }
        return ((Number) value).longValue();
    }

    private static byte[] toBytesValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        return Bytes.toBytes(value.toString());
    }
}
