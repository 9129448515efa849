/*
 * Top of a JSON schema tree: an application name with internal and external lists of
 * AOASchemaHolder, which hold entities, then columns, then properties. Jackson fills the annotated
 * fields when binding, and any absent key stays null.
 */
package com.evvirio.core.generic.utils.wrapper;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Unlike the other holders it has no ignoreUnknown, so an unrecognised key fails binding unless
 * the ObjectMapper turns that check off.
 */
public class AoaApplicationHolder {
    
    @JsonProperty("applicationName")
    private String applicationName;
    
    @JsonProperty("internalSchema")
    private List<AOASchemaHolder> internalSchema;
    
    @JsonProperty("externalSchema")
    private List<AOASchemaHolder> externalSchema;

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public List<AOASchemaHolder> getInternalSchema() {
        return internalSchema;
    }

    public void setInternalSchema(List<AOASchemaHolder> internalSchema) {
        this.internalSchema = internalSchema;
    }

    public List<AOASchemaHolder> getExternalSchema() {
        return externalSchema;
    }

    public void setExternalSchema(List<AOASchemaHolder> externalSchema) {
        this.externalSchema = externalSchema;
    }

    @Override
    public String toString() {
        // AOASchemaHolder has no toString, so each schema in these lists prints as its class name
        // and hash code.
        return "AoaApplicationHolder [applicationName=" + applicationName + ", internalSchema=" + internalSchema
                + ", externalSchema=" + externalSchema + "]";
    }
    
    

}
