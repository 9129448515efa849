/*
 * Binds one entity of a schema: its name, its list of AoaColumnHolder columns, an appliedFor
 * string and a SQL table name. Jackson fills it through the annotated setters; unknown keys are
 * skipped and absent ones stay null.
 */
package com.evvirio.core.generic.utils.wrapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AoaEntityHolder {

    @JsonProperty("entityName")
    private String entityName;

    @JsonProperty("columns")
    private List<AoaColumnHolder> columns;

    @JsonProperty("appliedFor")
    private String appliedFor;

    /**
     * sqlTableName is bound separately from entityName; neither is derived from the other.
     */
    @JsonProperty("sqlTableName")
    private String sqlTableName;

    // Getters
    public String getEntityName() {
        return entityName;
    }

    public List<AoaColumnHolder> getColumns() {
        return columns;
    }

    public String getAppliedFor() {
        return appliedFor;
    }

    public String getSqlTableName() {
        return sqlTableName;
    }

    // Setters
    @JsonProperty("entityName")
    public void setEntityName(final String entityName) {
        this.entityName = entityName;
    }

    @JsonProperty("columns")
    public void setColumns(final List<AoaColumnHolder> columns) {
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
        // Nests each column's toString, and through it every property, so an entity with many
        // columns prints as one long line.
        return "AoaEntityHolder(entityName=" + this.getEntityName() + ", columns=" + this.getColumns() + ", appliedFor=" + this.getAppliedFor() + ", sqlTableName=" + this.getSqlTableName() + ")";
    }
}
