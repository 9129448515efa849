/*
 * Exposes the query browser over REST and hands the work to DbService. executeSqlQuery rejects an
 * empty query and passes the schema and request on. createCsv first decrypts the query text and
 * accepts only text that begins with select. It returns the service's stream as an attachment
 * named Result.csv. Any failure inside createCsv's try block, including its own select check, is
 * logged with the query and rethrown as a new BusinessException built from it.
 */
package com.evvirio.product.querybrowser.rest.impl;

import com.evvirio.commons.lang.StringUtils;
import com.evvirio.core.generic.exceptions.application.BusinessException;
import com.evvirio.product.querybrowser.dao.InteractiveSql;
import com.evvirio.product.querybrowser.rest.DbRest;
import com.evvirio.product.querybrowser.service.DbService;
import com.evvirio.product.security.utils.DecryptUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * <pre>
 * ClassName       : DbRestImpl
 * Description     : This class implements Rest API for generating the data generated based on interactive queries.
 * </pre>
 */
@RestController
public class DbRestImpl implements DbRest {

	@Autowired
	private DbService dbService;

	private Logger logger = LoggerFactory.getLogger(DbRestImpl.class);

	@Override
	public InteractiveSql executeSqlQuery(final String schemaName, final InteractiveSql interactiveSql) {
		// The check runs before the service call, so an empty query never reaches the database
		// layer.
		if (StringUtils.isEmpty(interactiveSql.getQuery())) {
			throw new BusinessException("Please Provide Query");
		}
		return dbService.executeSqlQuery(schemaName, interactiveSql);
	}

	@Override
	public ResponseEntity<StreamingResponseBody> createCsv(String schemaName, InteractiveSql interactiveSql)
			throws BusinessException {

		// decrypt query
		interactiveSql.setQuery(DecryptUtil.decryptString(interactiveSql.getQuery()));
		// Decryption happens before the try block, so a failure there bypasses the logging below.
		try {
			// check query starts with select to generate csv
			if (!StringUtils.startsWithIgnoreCase(interactiveSql.getQuery().trim(), "select")) {
				throw new BusinessException("Please provide select query.");
			}
			logger.info("query : {}", interactiveSql.getQuery());
			StreamingResponseBody stream = dbService.generateCsv(schemaName, interactiveSql.getQuery());
			HttpHeaders responseHeaders = new HttpHeaders();
			// The attachment header makes the browser save the body as a file instead of showing
			// it.
			responseHeaders.set("Content-Disposition", "attachment; filename=\"Result.csv\"");
			return new ResponseEntity<StreamingResponseBody>(stream, responseHeaders, HttpStatus.OK);
		} catch (Exception e) {
			// This catch also receives the BusinessException thrown by the select check and wraps
			// it again.
			logger.error("error in " + interactiveSql.getQuery(), e);
			throw new BusinessException(e);
		}
	}
}
