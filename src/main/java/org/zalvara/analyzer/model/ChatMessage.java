package org.zalvara.analyzer.model;

public class ChatMessage {
    private String sender;
    private String content;
    private String timestamp;
    private String senderId;

    public ChatMessage() {
    }

    public ChatMessage(String sender, String content, String timestamp, String senderId) {
        this.sender = sender;
        this.content = content;
        this.timestamp = timestamp;
        this.senderId = senderId;
    }

    public String getSender() {
        return sender;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }
}
