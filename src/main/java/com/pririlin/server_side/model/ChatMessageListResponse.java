/*
 * Gson model of a server reply holding a chat message list plus success and error codes. Gson
 * fills the private status fields by reflection, so outside code reads only the list, while
 * toString shows all four fields.
 */
package com.pririlin.server_side.model;

import com.google.gson.annotations.SerializedName;
import com.pririlin.data.model.ChatMessage;

import java.util.ArrayList;

public final class ChatMessageListResponse {


  @SerializedName("success") private int success;
  @SerializedName("error") private int error;
  @SerializedName("error_msg") private String errorMsg;

  @SerializedName("chat_message_list") public ArrayList<ChatMessage> chatMessageList;

  @Override public String toString() {
    return "ChatMessageListResponse{" +
        "success=" + success +
        ", error=" + error +
        ", errorMsg='" + errorMsg + '\'' +
        ", chatMessageList=" + chatMessageList +
        '}';
  }
}
