/*
 * Gson model reading just the numeric "error" code from a reply.
 */
package com.pririlin.server_side.net;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ErrorResponse implements Serializable{

	@SerializedName("error") public int error;

}
