/*
 * Gson model of a level reply. Its private success and error codes appear only in toString, which
 * leaves out the public level.
 */
package com.pririlin.server_side.model;

import com.google.gson.annotations.SerializedName;

public class LevelResponse {
	@SerializedName("success") private int success;
	@SerializedName("error") private int error;

	@SerializedName("level") public String level;



	@Override
	public String toString() {
		return "success = " + success + " error = " + error;
	}

}
