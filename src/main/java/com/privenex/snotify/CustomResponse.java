/*
 * Pairs an HTTP-style status code with an optional typed payload; the fields are set only by the
 * constructors, and only the content has a getter.
 */
package com.privenex.snotify;

/**
 * Holds the status code of a completed request and, when the request returns one, its content.
 */
public class CustomResponse<T> {

	private int statusCode;
	private T content;

	public CustomResponse(int statusCode) {
		this.statusCode = statusCode;
	}

	public CustomResponse(int statusCode, T content) {
		this.statusCode = statusCode;
		this.content = content;
	}

	/**
	 * Null when the response was built with the status code alone.
	 */
	public T getContent() {
		return content;
	}
}
