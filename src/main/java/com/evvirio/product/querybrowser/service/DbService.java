/*
 * Service contract for running a SQL statement against a named schema, or streaming a query's
 * result as CSV, for an interactive query browser.
 */
package com.evvirio.product.querybrowser.service;

import com.evvirio.product.querybrowser.dao.InteractiveSql;

import java.io.IOException;

import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

public interface DbService {

	public InteractiveSql executeSqlQuery(String dataBaseSchema, InteractiveSql interactiveSql);
	
	
	public StreamingResponseBody generateCsv(String dataBaseSchema, String query) throws IOException ;
}
