/*
 * Holds an error's status code, reason, subcode and text fields, built from explicit values or
 * parsed from a JSON error body, and prints them one field per line.
 */
package com.privenex.snotify;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomError {
	
	private int statusCode;
	private String statusReason;
	private int subcode;
	private String exception;
	private String description;
	private String message;
	
	public CustomError(int statusCode, String statusReason, int subcode,
			String exception, String description, String message) {
		this.statusCode = statusCode;
		this.statusReason = statusReason;
		this.subcode = subcode;
		this.exception = exception;
		this.description = description;
		this.message = message;
	}
	
	/**
	 * Reason, exception and message are set to empty strings, so toString shows no null for them.
	 */
	public CustomError(int statusCode, int subcode, String description) {
		this.statusCode = statusCode;
		this.statusReason = "";
		this.subcode = subcode;
		this.exception = "";
		this.description = description;
		this.message = "";
	}

	public CustomError(String errorCause) throws JSONException {
		// Only response.error is read, as a string that is then parsed:
		// {"response":{"error":"404"}} gives 404. A response without error gives -1, and a body
		// without response leaves statusCode at 0 and the strings null. Malformed JSON throws
		// JSONException, and non-numeric error text throws NumberFormatException.
		JSONObject response = new JSONObject(errorCause);
		if(response.has("response")) {
			JSONObject jsonResponse = response.getJSONObject("response");
			if(jsonResponse.has("error")) {
				this.statusCode = Integer.valueOf(jsonResponse.getString("error"));
			} else {
				this.statusCode = -1;
			}
			
		}
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusReason() {
		return statusReason;
	}

	public int getSubcode() {
		return subcode;
	}

	public String getException() {
		return exception;
	}

	public String getDescription() {
		return description;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "status: " + statusCode + "\n" + "statusReason: "
				+ statusReason + "\n" + "code: " + subcode + "\n"
				+ "exception: " + exception + "\n" + "description: " +
				description + "\n" + "message: " + message;
	}
	
}
