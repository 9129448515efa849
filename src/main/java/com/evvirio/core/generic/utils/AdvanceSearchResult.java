/*
 * One page of search results: the entities found, the row bounds of that page and a total record
 * count, all set through plain setters; nothing checks that the bounds, list and total agree.
 */
package com.evvirio.core.generic.utils;

import java.util.List;

public class AdvanceSearchResult<Entity> {

	private Integer lowerBound;

	private Integer upperBound;

	private List<Entity> results;

	/**
	 * A primitive int, so it reads 0 until set, while the bounds stay null.
	 */
	private int totalRecords;

	public Integer getLowerBound() {
		return lowerBound;
	}

	public void setLowerBound(Integer lowerBound) {
		this.lowerBound = lowerBound;
	}

	public Integer getUpperBound() {
		return upperBound;
	}

	public void setUpperBound(Integer upperBound) {
		this.upperBound = upperBound;
	}

	public List<Entity> getResults() {
		return results;
	}

	public void setResults(List<Entity> results) {
		this.results = results;
	}

	public int getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(int totalRecords) {
		this.totalRecords = totalRecords;
	}
}
