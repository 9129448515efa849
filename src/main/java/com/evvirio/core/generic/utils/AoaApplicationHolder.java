/*
 * Holds one application's access configuration as two lists of schema holders, internal and
 * external, bound to and from JSON keys of the same names. ProfileResolver reads these objects
 * through IAoaConfigParser, keys and merges them per application, and writes the merged list back
 * out as JSON.
 */
package com.evvirio.core.generic.utils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
class AoaApplicationHolder
{
    @JsonProperty("applicationName")
    private String applicationName;

    @JsonProperty("internalSchema")
    private List<AOASchemaHolder> internalSchema;

    @JsonProperty("externalSchema")
    private List<AOASchemaHolder> externalSchema;

    /**
     * ProfileResolver uses this constructor when merging two holders; null lists become new empty
     * lists so the merged holder can always be iterated.
     */
    public AoaApplicationHolder(String applicationName, List<AOASchemaHolder> internalSchema, List<AOASchemaHolder> externalSchema) {
        this.applicationName = applicationName;
        this.internalSchema = internalSchema != null ? internalSchema : new ArrayList<>();
        this.externalSchema = externalSchema != null ? externalSchema : new ArrayList<>();
    }

    
    @Override
	public String toString() {
		return "AoaApplicationHolder [applicationName=" + applicationName + ", internalSchema=" + internalSchema
				+ ", externalSchema=" + externalSchema + "]";
	}

    @JsonProperty("applicationName")
    public void setApplicationName(final String applicationName) {
        this.applicationName = applicationName;
    }

    @JsonProperty("internalSchema")
    public void setInternalSchema(final List<AOASchemaHolder> internalSchema) {
        this.internalSchema = internalSchema;
    }

    @JsonProperty("externalSchema")
    public void setExternalSchema(final List<AOASchemaHolder> externalSchema) {
        this.externalSchema = externalSchema;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public List<AOASchemaHolder> getInternalSchema() {
        return internalSchema;
    }

    public List<AOASchemaHolder> getExternalSchema() {
        return externalSchema;
    }

    /**
     * Jackson builds instances through this constructor and the setters, which store lists as
     * given, so an absent or null key leaves that list null.
     */
    public AoaApplicationHolder() {
    }
}
