/*
 * Jackson-mapped holder for one profile schema: its name and its entity list, bound to the JSON
 * keys schemaName and entities.
 */
package com.evvirio.core.generic.utils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

class AOASchemaHolder {
	@JsonProperty("schemaName")
	private String schemaName;

	@JsonProperty("entities")
	private List<AoaEntityHolder> entities;

	public AOASchemaHolder(String schemaName, List<AoaEntityHolder> entities) {
		this.schemaName = schemaName;
		// Only this constructor replaces a null list with an empty one. setEntities and the
		// no-argument constructor keep whatever is given, including null.
		this.entities = entities != null ? entities : new ArrayList<>();
	}

	@JsonProperty("schemaName")
	public void setSchemaName(final String schemaName) {
		this.schemaName = schemaName;
	}

	@JsonProperty("entities")
	public void setEntities(final List<AoaEntityHolder> entities) {
		this.entities = entities;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public List<AoaEntityHolder> getEntities() {
		return entities;
	}

	public AOASchemaHolder() {

	}

}
