// Stand-in for RongCloud IM's io.rong.imlib.model.Message: one received message (sender, conversation target, text).
package io.rong.imlib.model;

public class Message {
    private String senderUserId;
    private String targetId;
    private String content;
    private long receivedTime;

    public Message(String senderUserId, String targetId, String content) {
        this.senderUserId = senderUserId;
        this.targetId = targetId;
        this.content = content;
        this.receivedTime = System.currentTimeMillis();
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public String getTargetId() {
        return targetId;
    }

    /**
     * Gives plain text here, unlike RongCloud, whose getContent returns a MessageContent object.
     */
    public String getContent() {
        return content;
    }

    public long getReceivedTime() {
        return receivedTime;
    }
}
