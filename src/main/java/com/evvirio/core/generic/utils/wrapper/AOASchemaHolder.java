/*
 * Binds one schema in JSON: a schema name and its list of AoaEntityHolder entities. Unknown keys
 * are skipped; an absent key leaves its field null, so getEntities may return null rather than an
 * empty list.
 */
package com.evvirio.core.generic.utils.wrapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AOASchemaHolder {
    @JsonProperty("schemaName")
    private String schemaName;
    @JsonProperty("entities")
    private List<AoaEntityHolder> entities;
    public String getSchemaName() {
        return schemaName;
    }
    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }
    public List<AoaEntityHolder> getEntities() {
        return entities;
    }
    public void setEntities(List<AoaEntityHolder> entities) {
        this.entities = entities;
    }
}
