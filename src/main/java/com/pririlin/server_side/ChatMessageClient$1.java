package com.pririlin.server_side;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Both handlers are empty, so the response and any failure are discarded.
 */
public final class ChatMessageClient$1 implements Callback<Object> {
	final ChatMessageClient client;

	public ChatMessageClient$1(ChatMessageClient client) {
		this.client = client;
	}

	@Override
	public final void onResponse(Call<Object> call, Response<Object> response) {
	}

	@Override
	public final void onFailure(Call<Object> call, Throwable t) {
	}
}
