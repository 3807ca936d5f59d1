/*
 * Pairs a chat room with its latest message, which Gson reads from the chat_room and message keys.
 */
package com.pririlin.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("unused")
public final class FullChatRoom implements Serializable {

    @SerializedName("chat_room")
    public ChatRoom chatRoom;

    /**
     * Filled from the JSON key message, and stays null if that key is absent.
     */
    @SerializedName("message")
    public ChatMessage lastChatMessage;

    @Override
    public final String toString() {
        return "FullChatRoom{" +
                "chatRoom=" + chatRoom +
                ", lastChatMessage=" + lastChatMessage +
                '}';
    }
}
