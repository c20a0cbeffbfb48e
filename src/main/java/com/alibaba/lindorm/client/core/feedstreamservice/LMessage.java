/*
 * Carries one feed-stream message: its stream name, message id, idempotent id, body, and optional
 * tag maps, together with per-operation timeouts taken from `OpTimeout`. Most setters return
 * `this` so that calls can be chained, but `setBodyTags`, `setTagTags` and the timeout setters
 * return nothing. Setters store the arrays and maps they are given, while the copy constructor
 * duplicates the id and body arrays. Equality and hashing use only the stream name, message id and
 * idempotent id.
 */
package com.alibaba.lindorm.client.core.feedstreamservice;

import com.alibaba.lindorm.client.OpTimeout;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.FeedStreamUtils;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.dml.LTag;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息实体<br />
 */
public class LMessage implements OpTimeout {
    // 消息体所属stream
    private String            streamName;
    // 消息体内容
    private byte[]            body                 = null;
    /**
     * Tags that describe the body; they are set only through `setBodyTags` and are not taken over
     * by the copy constructor.
     */
    private List<LTag>        bodyTags             = null;
    // 消息Id
    private long              messageId            = 0L;
    // 幂等Id
    private byte[]            idempotentId         = null;
    // 标签
    private Map<String, byte[]>       tags                 = null;
    // tagTags: 扩展标签内容
    private Map<String, List<LTag>>  tagTags             = null;
    // message的种种timeout
    protected int operationTimeout = -1;
    /**
     * Both timeouts start at -1 and change only through the `OpTimeout` setters.
     */
    protected int glitchTimeout = -1;

    public LMessage() {
    }

    public LMessage(String streamName) {
        this(streamName, 0L, null, null);
    }

    public LMessage(String streamName, long messageId, byte[] idempotentId) {
        this(streamName, messageId, idempotentId, null);
    }

    public LMessage(String streamName, byte[] body) {
        this(streamName, 0L, null, body);
    }

    public LMessage(String streamName, long messageId, byte[] idempotentId, byte[] body) {
        this.streamName = streamName;
        this.messageId = messageId;
        this.idempotentId = idempotentId;
        this.body = body;
    }

    // 复制streamName、messageId、idempotentId和body, 不复制tags
    public LMessage(LMessage oldMessage) {
        // A null source yields a message whose fields all keep their defaults.
        if (oldMessage == null) {
            return;
        }
        if (oldMessage.getIdempotentId() != null) {
            // Arrays are copied so that later changes to the source's arrays do not reach the
            // copy; tags, body tags, tag tags and timeouts are not carried over.
            this.idempotentId = Arrays.copyOf(oldMessage.getIdempotentId(), oldMessage.getIdempotentId().length);
        }
        this.messageId = oldMessage.messageId;
        this.streamName = oldMessage.streamName;
        if (oldMessage.getMessageBody() != null) {
            this.body = Arrays.copyOf(oldMessage.getMessageBody(), oldMessage.getMessageBody().length);
        }
    }

    // streamName
    public String getStreamName() {
        return streamName;
    }

    public LMessage setStreamName(String streamName) {
        this.streamName = streamName;
        return this;
    }

    // messageId
    public long getMessageId() {
        return messageId;
    }

    public LMessage setMessageId(long messageId) {
        this.messageId = messageId;
        return this;
    }

    // idempotentId
    public byte[] getIdempotentId() {
        return idempotentId;
    }

    public LMessage setIdempotentId(byte[] idempotentId) {
        this.idempotentId = idempotentId;
        return this;
    }

    // messageBody
    public byte[] getMessageBody() {
        return this.body;
    }

    public LMessage setMessageBody(byte[] body) {
        this.body = body;
        return this;
    }

    // tags
    public LMessage addTag(String name, byte[] val) {
        // The map is created on the first tag; adding a name that already exists replaces its
        // value.
        if (tags == null) {
            tags = new HashMap<String, byte[]>();
        }
        tags.put(name, val);
        return this;
    }

    public LMessage setTags(Map<String, byte[]> tags) {
        // The given map is kept as is, so a later `addTag` writes into the caller's map.
        this.tags = tags;
        return this;
    }

    public byte[] getTag(String name) {
        // Returns null both when no tags exist and when the name is absent.
        if (tags == null) {
            return null;
        }
        return tags.get(name);
    }

    public Map<String, byte[]> getAllTags() {
        return this.tags;
    }

    public List<LTag> getBodyTags() {
        return bodyTags;
    }

    public void setBodyTags(List<LTag> bodyTags) {
        this.bodyTags = bodyTags;
    }

    public LMessage addTagTags(String name, List<LTag> tags) {
        // Created lazily like `tags`; a repeated name replaces the earlier list.
        if (tagTags == null) {
            tagTags = new HashMap<String, List<LTag>>();
        }
        tagTags.put(name, tags);
        return this;
    }

    public void setTagTags(Map<String, List<LTag>> tagTags) {
        this.tagTags = tagTags;
    }

    public Map<String, List<LTag>> getTagTags() {
        return tagTags;
    }

    public List<LTag> getTagTags(String tagName){
        return tagTags == null ? null : tagTags.get(tagName);
    }

    /**
     * Identity is stream name, message id and idempotent id only; body and tags are ignored.
     * hashCode is derived from the same fields, so hashed collections treat equal messages as one.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LMessage)) {
            return false;
        }
        LMessage other = (LMessage) obj;

        if (!StringUtils.equals(this.streamName, other.streamName)) {
            return false;
        }

        if (this.messageId != other.messageId) {
            return false;
        }
        if (!Bytes.equals(this.idempotentId, other.idempotentId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The message id's high and low halves are folded together, e.g. id 1L<<32 gives (1L<<32)
        // ^ 1, which casts to 1. `Arrays.hashCode` gives 0 for a null idempotent id.
        int result = streamName == null ? 0 : streamName.hashCode();
        result = 31 * result + (int) (messageId ^ (messageId >>> 32));
        result = 31 * result + Arrays.hashCode(idempotentId);
        return result;
    }

    @Override
    public String toString() {
        // Body, body tags and tag tags are left out; the values in the tags map are byte arrays,
        // so they print as array identities rather than contents.
        return "LMessage{" +
                "streamName='" + streamName + '\'' +
                ", messageId=" + messageId +
                ", idempotentId=" + (idempotentId == null ? "null" : Bytes.toString(idempotentId)) +
                ", tags=" + tags +
                '}';
    }

    public String toStringBrief() {
        // The message id is included only when `FeedStreamUtils.hasSetMessageId` reports it as
        // set.
        if (FeedStreamUtils.hasSetMessageId(this)) {
            return "streamName=" +
                    streamName + ", messageId=" +
                    messageId;
        } else {
            return "streamName=" +
                    streamName;
        }
    }

    @Override
    public int getOperationTimeout() {
        return operationTimeout;
    }

    @Override
    public void setOperationTimeout(int operationTimeout) {
        this.operationTimeout = operationTimeout;
    }

    @Override
    public int getGlitchTimeout() {
        return glitchTimeout;
    }

    @Override
    public void setGlitchTimeout(int glitchTimeout) {
        this.glitchTimeout = glitchTimeout;
    }

}
