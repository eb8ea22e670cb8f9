/*
 * Holds a user's profile fields and status flags, and builds them from REST JSON bodies.
 * parseRestResponse reads a single user from {"users": {"user": {...}}}, while
 * parseRestListResponse reads {"users": {"user": [...]}} into a list. The two derive the active
 * flag from different keys. Both print a JSONException and return what was parsed before it.
 */
package com.privenex.snotify.customObjects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
	
	
	
	private String id;
	private String name;
	private String surname;
	private String banner;
	private String mail;
	private String mobile;
	/**
	 * Read from the nested notifierAdmin.notifierID, not from a top-level key.
	 */
	private String notifierId;
	
	/**
	 * The single-user parser sets it when the fMobileValidation key is present; the list parser
	 * sets it when suscription.is2meUser is "1".
	 */
	private boolean active;
	private boolean emailActive;
	/**
	 * Only the single-user parser fills this, from the fLastMessage string via Long.valueOf;
	 * otherwise it stays 0.
	 */
	private long lastReceivedMessage;
	
	
	public String getId() {
		return this.id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return this.name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSurname() {
		return this.surname;
	}
	public void setSurname(String surname) {
		this.surname = surname;
	}
	public String getBanner() {
		return this.banner;
	}
	public void setBanner(String banner) {
		this.banner = banner;
	}
	public boolean isActive() {
		return this.active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	
	
	

	public String getMail() {
		return this.mail;
	}
	public void setMail(String email) {
		this.mail = email;
	}
	public String getMobile() {
		return this.mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	
	
	
	public String getNotifierId() {
		return this.notifierId;
	}
	public void setNotifierId(String notifierId) {
		this.notifierId = notifierId;
	}
	
	
	
	public long getLastReceivedMessage() {
		return this.lastReceivedMessage;
	}
	public void setLastReceivedMessage(long lastFMessage) {
		this.lastReceivedMessage = lastFMessage;
	}
	
	

	public boolean isEmailActive() {
		return this.emailActive;
	}
	public void setEmailActive(boolean emailActive) {
		this.emailActive = emailActive;
	}
	


	/**
	 * Returns null when json is null or users.user is missing. users.user must be an object: if it
	 * is an array, getJSONObject throws, the exception is caught, and null is returned.
	 */
	public static User parseRestResponse(String json) {
		User user = null;
		

		// USER
		if (json != null) {
			try {
				JSONObject jsob = new JSONObject(json);

				if (jsob.has("users")) {
					JSONObject jsobusers = jsob.getJSONObject("users");
					// User
					if (jsobusers.has("user")) {
						JSONObject jsobuser = jsobusers.getJSONObject("user");
						user = new User();
						if (jsobuser.has("id")) {
							user.setId(jsobuser.getString("id"));
						}
						if (jsobuser.has("mobile")) {
							user.setMobile(jsobuser.getString("mobile"));
						}
						if (jsobuser.has("mail")) {
							user.setMail(jsobuser.getString("mail"));
						}
						if (jsobuser.has("name")) {
							user.setName(jsobuser.getString("name"));
						}
						if (jsobuser.has("surname")) {
							user.setSurname(jsobuser.getString("surname"));
						}
						if (jsobuser.has("banner")) {
							user.setBanner(jsobuser.getString("banner"));
						}
						// The key's presence alone sets the flag and its value is never read, so
						// even "0" gives true.
						if (jsobuser.has("fMobileValidation")) {
							user.setActive(true);
						}
						if (jsobuser.has("fMailValidation")) {
							user.setEmailActive(true);
						}
						if (jsobuser.has("fLastMessage")) {
							user.setLastReceivedMessage(Long.valueOf(jsobuser.getString("fLastMessage")));
						}
						if (jsobuser.has("notifierAdmin")) {
							JSONObject jnot = jsobuser.getJSONObject("notifierAdmin");
							if (jnot.has("notifierID")) {
								user.setNotifierId(jnot.getString("notifierID"));
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return user;
	}
	
	/**
	 * Never returns null: a null json or missing keys give an empty list. If users.user is a
	 * single object instead of an array, getJSONArray throws and the list comes back empty.
	 */
	public static ArrayList<User> parseRestListResponse(String json) {
		ArrayList<User> users = new ArrayList<User>();
		
		// USERS
		if (json != null) {
			try {
				JSONObject jsob = new JSONObject(json);

				if (jsob.has("users")) {
					JSONObject jsobusers = jsob.getJSONObject("users");

					// lista de usuarios user
					if (jsobusers.has("user")) {
						JSONArray jsobuser = jsobusers.getJSONArray("user");

						
						
						for (int i = 0; i < jsobuser.length(); i++) {
							
							User user = new User();
							
							// An element that is not an object throws here and ends the loop;
							// users added before it remain in the result.
							if (jsobuser.getJSONObject(i).has("id")) {
								user.setId(jsobuser.getJSONObject(i).getString("id"));
							}
							if (jsobuser.getJSONObject(i).has("mobile")) {
								user.setMobile(jsobuser.getJSONObject(i).getString("mobile"));
							}
							if (jsobuser.getJSONObject(i).has("mail")) {
								user.setMail(jsobuser.getJSONObject(i).getString("mail"));
							}
							if (jsobuser.getJSONObject(i).has("name")) {
								user.setName(jsobuser.getJSONObject(i).getString("name"));
							}
							if (jsobuser.getJSONObject(i).has("surname")) {
								user.setSurname(jsobuser.getJSONObject(i).getString("surname"));
							}
							if (jsobuser.getJSONObject(i).has("banner")) {
								user.setBanner(jsobuser.getJSONObject(i).getString("banner"));
							}
							// Unlike the single-user parser, this one reads neither
							// fMobileValidation nor fLastMessage.
							if (jsobuser.getJSONObject(i).has("fMailValidation")) {
								user.setEmailActive(true);
							}
							if (jsobuser.getJSONObject(i).has("suscription")) {
								JSONObject susc = jsobuser.getJSONObject(i).getJSONObject("suscription");

								if (susc.has("is2meUser") && susc.getString("is2meUser").equals("1")) {
									user.setActive(true);
								}
								// Subscription values fill mail and name only when the top-level
								// value is null or empty; for example, top-level mail "" and
								// suscription mail "x" give "x".
								if (susc.has("mail") && (user.getMail() == null || user.getMail().length() == 0)) {
									user.setMail(susc.getString("mail"));
								}
								if (susc.has("name") && (user.getName() == null || user.getName().length() == 0)) {
									user.setName(susc.getString("name"));
								}

							}
							if (jsobuser.getJSONObject(i).has("notifierAdmin")) {
								JSONObject jnot = jsobuser.getJSONObject(i).getJSONObject("notifierAdmin");
								if (jnot.has("notifierID")) {
									user.setNotifierId(jnot.getString("notifierID"));
								}
							}
							
							// Each element is added even if none of its keys matched, giving a
							// User with every field at its default.
							users.add(user);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return users;
	}
	
	
	@Override
	public String toString() {
		// A null field prints as 'null' inside quotes, so it cannot be told apart from the string
		// "null".
		return "User{" +
				"id='" + this.id + '\'' +
				", name='" + this.name + '\'' +
				", surname='" + this.surname + '\'' +
				", banner='" + this.banner + '\'' +
				", mail='" + this.mail + '\'' +
				", mobile='" + this.mobile + '\'' +
				", notifierId='" + this.notifierId + '\'' +
				", active=" + active +
				", emailActive=" + emailActive +
				", lastReceivedMessage=" + lastReceivedMessage +
				'}';
	}


}
