/*
 * Gson model of a bare status reply whose private codes are readable only through toString.
 */
package com.pririlin.server_side.model;

import com.google.gson.annotations.SerializedName;

public class StatusResponse {
	@SerializedName("success") private int success;
	@SerializedName("error") private int error;

	@Override
	public String toString() {
		return "success = " + success + " error = " + error;
	}

}
