/*
 * Carries one query request for CommonCriteriaUtils.getDataList and getData: the entity, selected
 * columns with their aliases, filters, grouping, ordering, an inclusive row range, and whether to
 * fetch rows, a count or both. Table names are given as simple entity names and stored as the
 * qualified name found in CommonCriteriaUtils.ENTITIES. Column entries may carry an alias after a
 * colon.
 */
package com.evvirio.commons.jdbc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CriteriaRequestWrapper implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String tableName;
	
	private List<String> columnList  = new ArrayList<>();

	private List<String> aliasList  = new ArrayList<>();

	private List<String> groupByList  = new ArrayList<>();
	
	private List<String> orderByList = new ArrayList<>();
	
	private String orderBy;
	
	private List<CriteriaFilterWrapper> filterList  = new ArrayList<>();
	
	/**
	 * llimit and ullimit are inclusive zero-based row indexes, and paging applies only when both
	 * are set.
	 */
	private Integer llimit;
	
	private Integer ullimit;

	/**
	 * By default a request asks for rows without a count.
	 */
	private boolean countRequired=false;

	private boolean dataRequired=true;

	private String orderKey;

	public CriteriaRequestWrapper() {
		super();
	}
	public CriteriaRequestWrapper(String tableName, List<String> columnList) {
		super();
		this.tableName = CommonCriteriaUtils.ENTITIES.get(tableName);
		this.columnList = splitColumnAndAlias(columnList);
	}

	/**
	 * splitColumnAndAlias fills aliasList from the columns first, and the given aliasList then
	 * replaces it.
	 */
	public CriteriaRequestWrapper(String tableName, List<String> columnList,List<String> aliasList) {
		super();
		this.tableName = CommonCriteriaUtils.ENTITIES.get(tableName);
		this.columnList = splitColumnAndAlias(columnList);
		this.aliasList = aliasList;
	}

	/**
	 * Splits each entry at colons: "name:userName" gives column name and alias userName, while
	 * "email" uses email for both, and text after a second colon is dropped. Both lists are
	 * replaced on every call, so an alias list set earlier is lost.
	 */
	public List<String> splitColumnAndAlias(List<String> columnList){
		List<String> column =new ArrayList<>();
		aliasList = new ArrayList<>(); // the aliases of this column list alone
		for(String string : columnList){

			String data[]=string.split(":");
			if(data.length>1)
				aliasList.add(data[1]);
			else
				aliasList.add(string);
			column.add(data[0]);
		}
		this.columnList=column;
		return this.columnList;
	}

	public String getOrderKey() {
		return orderKey;
	}

	public void setOrderKey(String orderKey) {
		this.orderKey = orderKey;
	}

	public boolean isCountRequired() {
		return countRequired;
	}

	public void setCountRequired(boolean countRequired) {
		this.countRequired = countRequired;
	}

	public boolean isDataRequired() {
		return dataRequired;
	}

	public void setDataRequired(boolean dataRequired) {
		this.dataRequired = dataRequired;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Expects the simple entity name, e.g. User; a name that is not a key in ENTITIES, a fully
	 * qualified one included, stores null.
	 */
	public void setTableName(String tableName) {
		this.tableName = CommonCriteriaUtils.ENTITIES.get(tableName);
	}

	public List<String> getColumnList() {
		return columnList;
	}

	/**
	 * Also resets aliasList, so when aliases are set on their own, setAliasList must be called
	 * after this.
	 */
	public void setColumnList(List<String> columnList) {
		this.columnList = splitColumnAndAlias(columnList);
	}

	public List<String> getGroupByList() {
		return groupByList;
	}

	public void setGroupByList(List<String> groupByList) {
		this.groupByList = groupByList;
	}

	public List<String> getOrderByList() {
		return orderByList;
	}

	public void setOrderByList(List<String> orderByList) {
		this.orderByList = orderByList;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public List<CriteriaFilterWrapper> getFilterList() {
		return filterList;
	}

	public void setFilterList(List<CriteriaFilterWrapper> filterList) {
		this.filterList = filterList;
	}

	public Integer getLlimit() {
		return llimit;
	}

	public void setLlimit(Integer llimit) {
		this.llimit = llimit;
	}

	public Integer getUllimit() {
		return ullimit;
	}

	public void setUllimit(Integer ullimit) {
		this.ullimit = ullimit;
	}

	public List<String> getAliasList() {
		return aliasList;
	}

	public void setAliasList(List<String> aliasList) {
		this.aliasList = aliasList;
	}

	@Override
	public String toString() {
		return "CriteriaRequestWrapper [" +
				"tableName=" + tableName +
				", columnList=" + columnList +
				", aliasList=" + aliasList +
				", groupByList=" + groupByList +
				", orderByList=" + orderByList +
				", orderBy=" + orderBy +
				", filterList=" + filterList +
				", llimit=" + llimit +
				", ullimit=" + ullimit +
				", countRequired=" + countRequired +
				", dataRequired=" + dataRequired +
				", orderKey=" + orderKey+"]";
	}
}
