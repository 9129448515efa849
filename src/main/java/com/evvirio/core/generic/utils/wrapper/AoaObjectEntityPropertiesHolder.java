/*
 * Binds the innermost level of the schema JSON: one property entry under a column, with a column
 * name, type, description, filter and value lists, an operator and an input value. It has no
 * nested list, so the chain AoaApplicationHolder, AOASchemaHolder, AoaEntityHolder,
 * AoaColumnHolder ends here. Unknown keys are skipped, and a missing key leaves its field null.
 */
package com.evvirio.core.generic.utils.wrapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AoaObjectEntityPropertiesHolder {
    
    @JsonProperty("columnName")
    private String columnName;

    @JsonProperty("type")
    private String type;

    @JsonProperty("description")
    private String description;

    /**
     * Bound as a list of strings, so the JSON value must be an array; a lone scalar fails unless
     * the mapper accepts single values as arrays.
     */
    @JsonProperty("filters")
    private List<String> filters;

    @JsonProperty("values")
    private List<String> values;

    @JsonProperty("operator")
    private String operator;

    @JsonProperty("inputValue")
    private String inputValue;

    public String getColumnName() {
        return columnName;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getFilters() {
        return filters;
    }

    /**
     * Returns the stored list without copying, so a caller's changes alter this entry.
     */
    public List<String> getValues() {
        return values;
    }
    
    public String getOperator() {
        return operator;
    }

    public String getInputValue() {
        return inputValue;
    }

    // Setters
    @JsonProperty("columnName")
    public void setColumnName(final String columnName) {
        this.columnName = columnName;
    }

    @JsonProperty("type")
    public void setType(final String type) {
        this.type = type;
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

    @JsonProperty("operator")
    public void setOperator(final String operator) {
        this.operator = operator;
    }

    @JsonProperty("inputValue")
    public void setInputValue(final String inputValue) {
        this.inputValue = inputValue;
    }

    @Override
    public String toString() {
        // Reads through the getters in field order; null fields and lists print as the text null.
        return "AoaObjectEntityPropertiesHolder(columnName=" + this.getColumnName() + ", type=" + this.getType() + ", description=" + this.getDescription() + ", filters=" + this.getFilters() + ", values=" + this.getValues() + ", operator=" + this.getOperator() + ", inputValue=" + this.getInputValue() + ")";
    }
}
