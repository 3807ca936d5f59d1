/*
 * Gson model of a server reply holding one chat room and one message. Callers can read success and
 * error directly, while errorMsg is private and only toString shows it.
 */
package com.pririlin.server_side.model;

import com.google.gson.annotations.SerializedName;
import com.pririlin.data.model.ChatMessage;
import com.pririlin.data.model.ChatRoom;

public final class ChatMessageResponse {


  @SerializedName("success") public int success;
  @SerializedName("error") public int error;
  @SerializedName("error_msg") private String errorMsg;

  @SerializedName("chat_room") public ChatRoom chatRoom;
  /**
   * Filled from the JSON key "message".
   */
  @SerializedName("message") public ChatMessage chatMessage;

  @Override public String toString() {
    return "ChatMessageResponse{" +
        "success=" + success +
        ", error=" + error +
        ", errorMsg='" + errorMsg + '\'' +
        ", chatRoom=" + chatRoom +
        ", chatMessage=" + chatMessage +
        '}';
  }
}
