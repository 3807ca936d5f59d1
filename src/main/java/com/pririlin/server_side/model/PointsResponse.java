/*
 * Gson model taking the numeric "points" value as a double.
 */
package com.pririlin.server_side.model;

import com.google.gson.annotations.SerializedName;

public class PointsResponse {

	@SerializedName("points") public double points;

}
