package com.evvirio.product.querybrowser.rest;

import com.evvirio.product.querybrowser.dao.InteractiveSql;

import jakarta.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * There is no class-level mapping, so /execute and /createCsv sit at the application root.
 * createCsv expects an encrypted query, declares no consumes type, and answers text/html though
 * the body is a tab-separated attachment.
 */
public interface DbRest {

	/**
	 *<p> This is Rest API to Execute Query</p>
	 * @param schemaName contains schema name
	 * @param interactiveSql contains queryinput
	 * @return InteractiveSql
	 */
	@PostMapping(path = "/execute", produces = "application/json", consumes = "application/json")
	public InteractiveSql executeSqlQuery(@RequestParam(value = "schema", required = false) final String schemaName,
			@Valid @RequestBody final InteractiveSql interactiveSql);

	/**
	 * <p>This is Rest API to Generate csv of Query</p>
	 * @param schemaName contains schema name
	 * @param interactiveSql contains queryinput
	 * @return ResponseEntity streaming the csv
	 */
	@PostMapping(path = "/createCsv", produces = "text/html")
	public ResponseEntity<StreamingResponseBody> createCsv(
			@RequestParam(value = "schema", required = false) final String schemaName,
			@Valid @RequestBody InteractiveSql interactiveSql);
}
