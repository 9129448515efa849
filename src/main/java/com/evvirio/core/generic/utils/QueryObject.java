/*
 * Describes a search as a list of field filters plus an optional page window given by lower and
 * upper row limits. Filters are added through the mutable list that getFilters returns, since the
 * class has no setter for it.
 */
package com.evvirio.core.generic.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A power search: its filters and the page (lower and upper row, both counted from 0) to answer.
 */
public class QueryObject {

	/**
	 * Tells a filter how its field is compared with its value.
	 */
	public enum SearchMode {
		EQUAL, NOT_EQUAL, LIKE, IS_NULL, IN, NOT_IN, BETWEEN, GREATER_THAN, LESS_THAN, GREATER_OR_EQUAL,
		LESS_OR_EQUAL, LIKE_END, LIKE_START
	}

	/**
	 * Immutable pair of long bounds; the constructor does not check that min is at most max.
	 */
	public static class MinMax {

		private long min;

		private long max;

		public MinMax(long min, long max) {
			this.min = min;
			this.max = max;
		}

		public long getMin() {
			return min;
		}

		public long getMax() {
			return max;
		}
	}

	private List<SearchFilterWrapper> filters = new ArrayList<>();

	/**
	 * Both limits are nullable Integers that stay null until set.
	 */
	private Integer paginationLowerLimit;

	private Integer paginationUpperLimit;

	public List<SearchFilterWrapper> getFilters() {
		return filters;
	}

	public Integer getPaginationLowerLimit() {
		return paginationLowerLimit;
	}

	public void setPaginationLowerLimit(Integer paginationLowerLimit) {
		this.paginationLowerLimit = paginationLowerLimit;
	}

	public Integer getPaginationUpperLimit() {
		return paginationUpperLimit;
	}

	public void setPaginationUpperLimit(Integer paginationUpperLimit) {
		this.paginationUpperLimit = paginationUpperLimit;
	}
}
