/*
 * Pairs a field name with a SearchMode and a value of any type; all three are set in the
 * constructor and only read afterwards.
 */
package com.evvirio.core.generic.utils;

public class SearchFilterWrapper {

	private String fieldName;

	private QueryObject.SearchMode mode;

	private Object value;

	public SearchFilterWrapper(String fieldName, QueryObject.SearchMode mode, Object value) {
		this.fieldName = fieldName;
		this.mode = mode;
		this.value = value;
	}

	public String getFieldName() {
		return fieldName;
	}

	public QueryObject.SearchMode getMode() {
		return mode;
	}

	public Object getValue() {
		return value;
	}
}
