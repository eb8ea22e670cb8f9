/*
 * Pairs a ProximityMessage with an int position, both fixed at construction and read-only
 * afterwards.
 */
package com.privenex.snotify.customObjects;

public class MessageMarker {
	private ProximityMessage message;
	private int position;

	public MessageMarker(int position, ProximityMessage message) {
		super();
		this.position = position;
		this.message = message;
	}

	public ProximityMessage getMessage() {
		return message;
	}

	public int getPosition() {
		return position;
	}

}
