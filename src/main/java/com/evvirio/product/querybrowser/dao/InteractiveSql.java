/*
 * Holds a query together with its outcome: a flat output array, column names, row and column
 * counts, and a result string. The array setters store a copy and turn null into an empty array.
 * The getters return the stored array itself.
 */
package com.evvirio.product.querybrowser.dao;

import java.io.Serializable;
import java.util.Arrays;

/**
 * <pre>
 * ClassName       : InteractiveSql
 * Description     : This class is used as pojo for interactive query browser module.
 * </pre>
 */
public class InteractiveSql implements Serializable {

	/**
	 * serialVersionUID variable
	 */
	private static final long serialVersionUID = -3447478975928799278L;

	private String query;

	/**
	 * DbDaoImpl fills this row by row, so with 2 rows of 3 columns the cell at row 1, column 2
	 * sits at index 1*3+2 = 5.
	 */
	private Object[] queryoutput;

	private Integer noofcolumn;

	private Integer noofrow;

	private String[] columnname;

	private String result;

	public Integer getNoofcolumn() {
		return noofcolumn;
	}

	public void setNoofcolumn(final Integer noofcolumn) {
		this.noofcolumn = noofcolumn;
	}

	public Integer getNoofrow() {
		return noofrow;
	}

	public Object[] getQueryoutput() {
		return queryoutput;
	}

	/**
	 * Cloning means later writes to the caller's array do not reach this object, but the elements
	 * themselves are shared.
	 */
	public void setQueryoutput(final Object[] output) {
		if (output == null) {
			queryoutput = new Object[0];
		} else {
			queryoutput = output.clone();
		}
	}

	public void setNoofrow(final Integer noofrow) {
		this.noofrow = noofrow;
	}

	public String[] getColumnname() {
		return columnname;
	}

	/**
	 * Follows the same copy-or-empty rule as setQueryoutput, so once this setter has run the field
	 * is never null.
	 */
	public void setColumnname(String[] columnnname) {
		if (columnnname == null) {
			columnname = new String[0];
		} else {
			columnname = columnnname.clone();
		}
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(final String query) {
		this.query = query;
	}

	public String getResult() {
		return result;
	}

	public void setResult(final String result) {
		this.result = result;
	}

	/**
	 * Null fields are skipped and result is never printed. Column names get no trailing separator,
	 * so an object with only a query set prints as InteractiveSql [query=x, ].
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("InteractiveSql [");
		if (query != null) {
			builder.append("query=");
			builder.append(query);
			builder.append(", ");
		}
		if (queryoutput != null) {
			builder.append("queryoutput=");
			builder.append(Arrays.toString(queryoutput));
			builder.append(", ");
		}
		if (noofcolumn != null) {
			builder.append("noofcolumn=");
			builder.append(noofcolumn);
			builder.append(", ");
		}
		if (noofrow != null) {
			builder.append("noofrow=");
			builder.append(noofrow);
			builder.append(", ");
		}
		if (columnname != null) {
			builder.append("columnname=");
			builder.append(Arrays.toString(columnname));
		}
		builder.append("]");
		return builder.toString();
	}

}
