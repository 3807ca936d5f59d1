/*
 * Gson model of a server reply listing full chat rooms. The private status fields are filled by
 * Gson and appear only through toString, so callers use just chatRoomList.
 */
package com.pririlin.server_side.model;

import com.google.gson.annotations.SerializedName;
import com.pririlin.data.model.FullChatRoom;

import java.util.ArrayList;

public final class ChatRoomListResponse {


  @SerializedName("success") private int success;
  @SerializedName("error") private int error;
  @SerializedName("error_msg") private String errorMsg;

  @SerializedName("chat_room_list") public ArrayList<FullChatRoom> chatRoomList;

  @Override public String toString() {
    return "ChatRoomListResponse{" +
        "success=" + success +
        ", error=" + error +
        ", errorMsg='" + errorMsg + '\'' +
        ", chatRoomList=" + chatRoomList +
        '}';
  }
}
