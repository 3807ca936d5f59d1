/*
 * Declares the chat endpoints that Retrofit turns into calls. Two are form-encoded POSTs, one to
 * send a message and one to toggle unread messages. The other two are GETs that put every
 * argument, including the API key, into URL path segments. Each method only builds a Call, and
 * nothing is sent until that Call is executed or enqueued.
 */
package com.pririlin.server_side;

import com.pririlin.server_side.model.ChatMessageListResponse;
import com.pririlin.server_side.model.ChatMessageResponse;
import com.pririlin.server_side.model.ChatRoomListResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface MyApiEndpointInterface {

	/**
	 * Each int argument is sent in the form body as its decimal text.
	 */
	@FormUrlEncoded
	@POST("v0/chat_message")
	Call<ChatMessageResponse>
	sendChatMessage(@Field("chat_message") String tagField,
					@Field("sender_id") int senderId,
					@Field("receiver_id") int receiverId,
					@Field("message") String message,
					@Field("timezone") String timezoneId,
					@Field("apikey") String apiKey);

	@GET("v0/chat_room_list/{user_id}/{timezone}/{apikey}")
	Call<ChatRoomListResponse>
	getChatRoomList( @Path("user_id") int userId,
					 @Path("timezone") String timezoneId,
					 @Path("apikey") String apiKey);

	@GET("v0/chat_message_list/{user_id}/{chat_id}/{end_message_id}/{limit}/{timezone}/{apikey}")
	Call<ChatMessageListResponse>
	getChatMessageList( @Path("user_id") int userId,
						@Path("chat_id") int chatRoomId,
						@Path("end_message_id") int fromMessageId,
						@Path("limit") int limit,
						@Path("timezone") String timezoneId,
						@Path("apikey") String apiKey);

	/**
	 * The declared body type is Object, so Gson decodes whatever JSON comes back into generic maps
	 * and lists. ChatMessageClient.IgnoredResponseCallback has the matching Callback<Object> type.
	 */
	@FormUrlEncoded
	@POST("v0/toggle_unread_chat_messages")
	Call<Object>
	toggleUnreadChatMessages(@Field("toggle_unread_chat_messages") String tagField,
							 @Field("chat_id") int chatRoomId,
							 @Field("user_id") int userId,
							 @Field("apikey") String apiKey);
}
