/*
 * Binds one column entry of an entity's JSON: a column name and SQL column name, a type, an
 * operator and input value, a description, filter and value lists, a separate name, and a nested
 * list of property entries. Each key is declared on both the field and its setter, and the two
 * must stay in step when renamed. Unknown keys are skipped and missing ones leave null. Nothing
 * here validates or links the fields to each other.
 */
package com.evvirio.core.generic.utils.wrapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AoaColumnHolder {

    @JsonProperty("columnName")
    private String columnName;

    @JsonProperty("sqlColumnName")
    private String sqlColumnName;

    @JsonProperty("type")
    private String type;

    @JsonProperty("operator")
    private String operator;

    @JsonProperty("inputValue")
    private String inputValue;

    @JsonProperty("description")
    private String description;

    @JsonProperty("filters")
    private List<String> filters;

    @JsonProperty("values")
    private List<String> values;
    
    /**
     * name is a key separate from columnName; nothing here links or checks the two, so either,
     * both or neither may be set.
     */
    @JsonProperty("name")
    private String name;

    /**
     * Nested entries use AoaObjectEntityPropertiesHolder, which has this class's keys minus
     * sqlColumnName, name and properties, so nesting stops one level down.
     */
    @JsonProperty("properties")
    private List<AoaObjectEntityPropertiesHolder> properties;
    
    // Getters
    public String getColumnName() {
        return columnName;
    }

    public String getSqlColumnName() {
        return sqlColumnName;
    }

    public String getType() {
        return type;
    }

    public String getOperator() {
        return operator;
    }

    public String getInputValue() {
        return inputValue;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the bound list itself, not a copy; changes a caller makes show in later reads and in
     * toString.
     */
    public List<String> getFilters() {
        return filters;
    }

    public List<String> getValues() {
        return values;
    }
    
    public String getName() {
        return name;
    }

    public List<AoaObjectEntityPropertiesHolder> getProperties() {
        return properties;
    }

    // Setters
    @JsonProperty("columnName")
    public void setColumnName(final String columnName) {
        this.columnName = columnName;
    }

    @JsonProperty("sqlColumnName")
    public void setSqlColumnName(final String sqlColumnName) {
        this.sqlColumnName = sqlColumnName;
    }

    @JsonProperty("type")
    public void setType(final String type) {
        this.type = type;
    }

    @JsonProperty("operator")
    public void setOperator(final String operator) {
        this.operator = operator;
    }

    @JsonProperty("inputValue")
    public void setInputValue(final String inputValue) {
        this.inputValue = inputValue;
    }

    @JsonProperty("description")
    public void setDescription(final String description) {
        this.description = description;
    }

    @JsonProperty("filters")
    public void setFilters(final List<String> filters) {
        this.filters = filters;
    }

    @JsonProperty("values")
    public void setValues(final List<String> values) {
        this.values = values;
    }
    
    @JsonProperty("name")
    public void setName(final String name) {
        this.name = name;
    }

    @JsonProperty("properties")
    public void setProperties(final List<AoaObjectEntityPropertiesHolder> properties) {
        this.properties = properties;
    }
    
    @Override
    public String toString() {
        // Built through the getters. Nested properties print through their own toString as
        // AoaObjectEntityPropertiesHolder(...) entries, and any null field prints as the text
        // null.
        return "AoaColumnHolder(columnName=" + this.getColumnName() + ", sqlColumnName=" + this.getSqlColumnName() + ", type=" + this.getType() + ", operator=" + this.getOperator() + ", inputValue=" + this.getInputValue() + ", description=" + this.getDescription() + ", filters=" + this.getFilters() + ", values=" + this.getValues() + ", name=" + this.getName()+ ", properties=" + this.getProperties() + ")";
    }
}
