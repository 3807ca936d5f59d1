/*
 * Gson model whose only field takes the "newsfeed" array of lesson info.
 */
package com.pririlin.server_side.model;

import com.google.gson.annotations.SerializedName;
import com.pririlin.data.model.LessonInfo;

import java.util.ArrayList;

public class NewsfeedResponse {

	@SerializedName("newsfeed") public ArrayList<LessonInfo> newsfeed;
}
