/*
 * Carries the ordering and paging settings for a list request: sort field and direction as integer
 * codes, page size and the key of the last item already served.
 */
package com.privenex.snotify.customObjects;

public class PaginationParams {

	public enum OrderType {
		ASC, DESC
	};

	public enum OrderField {
		ID, NAME, SCORE
	};

	// order by field
	private int field;
	// order type (ASC / DESC)
	private int type;
	// rows per page
	private int rows;
	// last element from previous page
	private String lastServed;

	public PaginationParams() {
		super();
	}

	public PaginationParams(OrderField field, OrderType type, int rows, String lastServed) {
		super();
		// Codes are the ordinal plus one, so ID=1, NAME=2, SCORE=3 and ASC=1, DESC=2. The no-arg
		// constructor leaves both at 0, and reordering either enum changes the codes.
		this.field = field.ordinal() + 1;
		this.type = type.ordinal() + 1;
		this.rows = rows;
		this.lastServed = lastServed;
	}

	public int getField() {
		return field;
	}

	public int getType() {
		return type;
	}

	public int getRows() {
		return rows;
	}

	public String getLastServed() {
		return lastServed;
	}

	@Override
	public String toString() {
		return "PaginationParams [field=" + field + ", type=" + type + ", rows=" + rows + ", "
				+ (lastServed != null ? "lastServed=" + lastServed : "") + "]";
	}
	
	

}
