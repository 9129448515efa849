/*
 * Declares three query operations: a select read into a result holder, an update returning its
 * count, and a streamed CSV export.
 */
package com.evvirio.product.querybrowser.dao;

import org.springframework.stereotype.Repository;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@Repository
public interface DbDao {

	public InteractiveSql selectQuery(String query);

	public InteractiveSql executeSqlQuery(String query);

	public StreamingResponseBody generateCsv(String query);
}
