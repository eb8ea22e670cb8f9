/*
 * Value type for one row of the prefix table; equals and hashCode use both fields, so it works as
 * a key in hash collections and in list lookups such as indexOf.
 */
package com.privenex.snotify.customObjects;

/**
 * A country of the prefix table: its name is the country code (e.g. "ES") and its code is the
 * phone prefix (e.g. "34").
 */
public class Country {

	private String name;
	private String code;

	public Country(String name, String code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Two countries are equal when both name and prefix are equal, so the device country matches
	 * its entry in the table.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Country)) return false;
		Country c = (Country) o;
		// Both fields must be non-null, because equals and hashCode dereference them.
		return name.equals(c.name) && code.equals(c.code);
	}

	@Override
	public int hashCode() {
		return name.hashCode() * 31 + code.hashCode();
	}
}
