/*
 * Holds one chat message as Gson reads it, mapping keys such as message_id, chat_id and sent_at
 * onto fields. The id and status fields have no annotation, so Gson matches them by field name.
 * The class implements Serializable so instances can go through Java serialization.
 */
package com.pririlin.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("unused")
public class ChatMessage implements Serializable {

    public int id;

    @SerializedName("message_id")
    public int messageId;

    @SerializedName("chat_id")
    public int chatId;

    @SerializedName("sender_id")
    public int senderId;

    @SerializedName("message")
    public String message;

    @SerializedName("sent_at")
    public String sentAt;

    @SerializedName("is_read")
    public int isRead;

    public int status;

    public ChatMessage() {

    }

    public ChatMessage(int id,
                       int messageId,
                       int chatId,
                       int senderId,
                       String message,
                       String sentAt,
                       int isRead,
                       int status) {
        this.id = id;
        this.messageId = messageId;
        this.chatId = chatId;
        this.senderId = senderId;
        this.message = message;
        this.sentAt = sentAt;
        this.isRead = isRead;
        this.status = status;
    }

    /**
     * Builds a message that has no ids yet. id and messageId start at -1, isRead at 0 and status
     * at 1, while the chat, sender, text and timestamp come from the caller.
     */
    public ChatMessage(int chatId,
                       int senderId,
                       String message,
                       String sentAt) {
        this.id = -1;
        this.messageId = -1;
        this.chatId = chatId;
        this.senderId = senderId;
        this.message = message;
        this.sentAt = sentAt;
        this.isRead = 0;
        this.status = 1;
    }

    /**
     * The message and sentAt values are printed in quotes. A null prints as null through string
     * concatenation.
     */
    @Override
    public String toString() {
        return "ChatMessage{" +
                "id=" + id +
                ", messageId=" + messageId +
                ", chatId=" + chatId +
                ", senderId=" + senderId +
                ", message='" + message + '\'' +
                ", sentAt='" + sentAt + '\'' +
                ", isRead=" + isRead +
                ", status=" + status +
                '}';
    }
}
