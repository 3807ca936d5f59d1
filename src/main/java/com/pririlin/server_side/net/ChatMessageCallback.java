package com.pririlin.server_side.net;

import com.pririlin.data.model.ChatMessage;

import retrofit2.Callback;

/**
 * Retrofit callback that also receives a chat message.
 */
public interface ChatMessageCallback<T> extends Callback<T> {

  /**
   * Extra hook, besides Retrofit's onResponse and onFailure, for one delivered message.
   */
  void onChatMessage(ChatMessage chatMessage);
}
