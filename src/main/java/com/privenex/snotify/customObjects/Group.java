/*
 * Mutable data holder for one group of messages, tied to a notifier or to a user as its GroupType
 * says. It stores the time of the last message, unread and total counts and a favorite flag.
 * Nothing here computes or checks these values; callers fill them through the setters.
 */
package com.privenex.snotify.customObjects;

public class Group {

	public enum GroupType {NOTIFIER, USER};
	
	private String notifierId;
	private String notifierName;
	private String userId;
	private String userName;
	private long lastDate;
	/**
	 * messages_total has a setter, but only toString reads it.
	 */
	private int messages_unread;
	private int messages_total;
	private boolean favorite;
	private GroupType type;


	public String getNotifierId() {
		return notifierId;
	}
	public void setNotifierId(String notifierId) {
		this.notifierId = notifierId;
	}
	public String getNotifierName() {
		return notifierName;
	}
	public void setNotifierName(String notifierName) {
		this.notifierName = notifierName;
	}	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public long getLastDate() {
		return lastDate;
	}
	public void setLastDate(long lastDate) {
		this.lastDate = lastDate;
	}
	public int getMessages_unread() {
		return messages_unread;
	}
	public void setMessages_unread(int messages_unread) {
		this.messages_unread = messages_unread;
	}
	public GroupType getType() {
		return type;
	}
	public void setType(GroupType type) {
		this.type = type;
	}
	public void setMessages_total(int messages_total) {
		this.messages_total = messages_total;
	}
	

	@Override
	public String toString() {
		// String fields and type appear only when non-null, while lastDate, both counts and
		// favorite are always printed.
		return "Group [" + (notifierId != null ? "notifierId=" + notifierId + ", " : "")
				+ (notifierName != null ? "notifierName=" + notifierName + ", " : "")
				+ (userId != null ? "userId=" + userId + ", " : "")
				+ (userName != null ? "userName=" + userName + ", " : "") + "lastDate=" + lastDate
				+ ", messages_unread=" + messages_unread + ", messages_total=" + messages_total + ", favorite="
				+ favorite + ", " + (type != null ? "type=" + type : "") + "]";
	}
	
}
