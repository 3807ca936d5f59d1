/*
 * Models a chat room whose members are stored as one comma-separated string of user ids, and finds
 * the other member for a given user.
 */
package com.pririlin.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("unused")
public class ChatRoom implements Serializable{

    @SerializedName("id")
    public int id;

    @SerializedName("users_id")
    public String usersIds;

    public ChatRoom() {
        this.id = -1;
        this.usersIds = "";
    }

    public ChatRoom(int id, String usersIds) {
        this.id = id;
        this.usersIds = usersIds;
    }

    /**
     * Returns the first id in usersIds that differs from thisUserId, so "4,9" with 4 gives 9.
     * Returns -1 when the string has no comma or every id equals thisUserId. Each part goes
     * through Integer.parseInt, so a part with a space or a non-digit throws
     * NumberFormatException.
     */
    public final int findOtherUserId(int thisUserId) {
        if (!usersIds.contains(",")) {
            return -1;
        }
        String[] users = usersIds.split(",");
        for (int p = 0; p < users.length; p++) {
            int userId = Integer.parseInt(users[p]);
            if (userId != thisUserId) {
                return userId;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return "ChatRoom{" +
                "id=" + id +
                ", usersId='" + usersIds + '\'' +
                '}';
    }
}
