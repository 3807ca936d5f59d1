/*
 * Builds a Retrofit client against the server_url string resource and posts chat messages through
 * MyApiEndpointInterface without blocking, passing the outcome to a callback the caller supplies.
 * A nested callback that does nothing is provided for calls whose response does not matter.
 */
package com.pririlin.server_side;

import android.content.Context;

import java.util.TimeZone;

import com.pririlin.R;
import com.pririlin.server_side.model.ChatMessageResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Uses a Retrofit object to communicate with my API endpoint.
 */

public final class ChatMessageClient {
	private Retrofit retrofit;
	public MyApiEndpointInterface chatApi;

	/**
	 * server_url must end with a slash, because Retrofit's builder rejects a base URL whose path
	 * does not end in '/'.
	 */
	public ChatMessageClient(Context context) {
		retrofit = new Retrofit.Builder()
				.baseUrl(context.getString(R.string.server_url))
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		//Create an object that implements the interface
		chatApi = retrofit.create(MyApiEndpointInterface.class);

	}

	public final void sendChatMessage(int senderId, int receiverId, String message, String apiKey,
									  Callback<ChatMessageResponse> cb)
	{
		Call<ChatMessageResponse> call;

		// The device's default time zone ID, such as "Europe/London", goes with every message.
		// enqueue returns at once, and Retrofit later calls cb with either the response or the
		// failure.
		call = this.chatApi.sendChatMessage("", senderId, receiverId,  message, TimeZone.getDefault().getID(),
				apiKey);
		call.enqueue(cb);
	}

	/**
	 * Both methods are empty, so success and failure alike are dropped.
	 */
	public static final class IgnoredResponseCallback implements Callback<Object> {
		final ChatMessageClient client;

		public IgnoredResponseCallback(ChatMessageClient client) {
			this.client = client;
		}

		@Override
		public final void onResponse(Call<Object> call, Response<Object> response) {
		}

		@Override
		public final void onFailure(Call<Object> call, Throwable t) {
		}
	}
}
