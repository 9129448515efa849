/*
 * Describes one entity inside a schema: its name, SQL table name, an appliedFor string and the set
 * of column rules, mapped to JSON keys. ProfileResolver walks these columns to build profile keys,
 * merges their column rules, and unions column sets when two entities share a name.
 */
package com.evvirio.core.generic.utils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

class AoaEntityHolder
{
    @JsonProperty("entityName")
    private String entityName;

    @JsonProperty("columns")
    private Set<AoaColumnHolder> columns;

    @JsonProperty("appliedFor")
    private String appliedFor;

    @JsonProperty("sqlTableName")
    private String sqlTableName;

    /**
     * ProfileResolver's entity merge passes a HashSet union of both entities' columns, taking
     * name, appliedFor and table from the first; that set's order differs from the JSON order kept
     * by setColumns.
     */
    public AoaEntityHolder(String entityName, Set<AoaColumnHolder> columns, String appliedFor, String sqlTableName) {
        this.entityName = entityName;
        this.columns = (columns != null) ? columns : new HashSet<>(); // Initialize to empty set if null
        this.appliedFor = appliedFor;
        this.sqlTableName = sqlTableName;
    }

    
    public String getEntityName() {
		return entityName;
	}


	public Set<AoaColumnHolder> getColumns() {
		return columns;
	}


	public String getAppliedFor() {
		return appliedFor;
	}


	public String getSqlTableName() {
		return sqlTableName;
	}


    @JsonProperty("entityName")
    public void setEntityName(final String entityName) {
        this.entityName = entityName;
    }

    @JsonProperty("columns")
    @JsonDeserialize(as = LinkedHashSet.class) // in the profile's order, which ProfileResolver's profile key follows
    public void setColumns(final Set<AoaColumnHolder> columns) {
        this.columns = columns;
    }

    @JsonProperty("appliedFor")
    public void setAppliedFor(final String appliedFor) {
        this.appliedFor = appliedFor;
    }

    @JsonProperty("sqlTableName")
    public void setSqlTableName(final String sqlTableName) {
        this.sqlTableName = sqlTableName;
    }

    @Override
    public String toString() {
        return "AoaEntityHolder(entityName=" + this.getEntityName() + ", columns=" + this.getColumns() + ", appliedFor=" + this.getAppliedFor() + ", sqlTableName=" + this.getSqlTableName() + ")";
    }

    /**
     * Jackson creates entities with this constructor and then the setters, so columns stays null
     * when the JSON lacks that key.
     */
    public AoaEntityHolder() {
    }
}
