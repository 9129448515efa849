/*
 * Rewrites a SQL text, sorts it by its leading keyword and passes it to DbDao. Queries that start
 * with select are wrapped so that at most DATA_LIMIT rows come back. Statements that start with
 * update, insert, delete, merge, create, alter or drop are executed, and their row count is turned
 * into a message. Anything else is rejected with BusinessException. Every path strips a trailing
 * semicolon and maps $ to a double quote and # to a newline before the DAO sees the text.
 */
package com.evvirio.product.querybrowser.service.impl;

import com.evvirio.commons.configuration.ConfigUtils;
import com.evvirio.commons.lang.StringUtils;
import com.evvirio.core.generic.exceptions.application.BusinessException;
import com.evvirio.product.querybrowser.dao.DbDao;
import com.evvirio.product.querybrowser.dao.InteractiveSql;
import com.evvirio.product.querybrowser.service.DbService;
import com.evvirio.product.security.utils.DecryptUtil;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@Service
public class DbServiceImpl implements DbService{

	private static Logger logger = LoggerFactory.getLogger(DbServiceImpl.class);


	/**
	 * Row cap added to every select; on MySQL or Phoenix, q becomes SELECT * FROM (q) AS t LIMIT
	 * 100.
	 */
	private static final Integer DATA_LIMIT = 100;
	
	@Autowired
	private DbDao dbDao;
	
	/**
	 * The dialect comes from the prefix of the configured datasource URL, which is read again on
	 * each call.
	 */
	private boolean isMySQL() {
		String url = ConfigUtils.getString("commons.datasource.url");
		return StringUtils.startsWith(url,"jdbc:mysql");
	
	}
	
	private boolean isPhoenix() {
		String url = ConfigUtils.getString("commons.datasource.url");
		return StringUtils.startsWith(url,"jdbc:phoenix");
	}

	/**
	 * The query is wrapped as a derived table so the cap applies regardless of the inner query's
	 * own clauses. MySQL and Phoenix URLs get an aliased LIMIT; any other URL gets a rownum
	 * filter.
	 */
	private InteractiveSql selectQuery(InteractiveSql interactivesql) {
		String query = interactivesql.getQuery();
		query = StringUtils.removeLastChar(query, ';');
		// Example: select $id$ from t#where x=1 becomes select "id" from t, then a newline, then
		// where x=1.
		query = query.replace('$', '"').replace('#', '\n');
		if (isMySQL() || isPhoenix())
			query = "SELECT * FROM (" + query + ") AS t LIMIT " + DATA_LIMIT;
		else
			query = "select * from (" + query + ") where rownum<= " + DATA_LIMIT;
		return dbDao.selectQuery(query);
	}

	private InteractiveSql executeSqlQuery(String query) {
		query = StringUtils.removeLastChar(query, ';');
		query = query.replace('$', '"').replace('#', '\n');
		InteractiveSql interactiveSql = dbDao.executeSqlQuery(query);
		// A null row count leaves the DAO's result text unchanged; otherwise a count of 3 becomes
		// "3 rows modified".
		Integer result = interactiveSql.getNoofrow();
		if (result != null) {
			interactiveSql.setResult(result + " rows modified");
		}
		return interactiveSql;
	}

	@Override
	public InteractiveSql executeSqlQuery(String dataBaseSchema,  
			InteractiveSql interactiveSql) {
		logger.info("database schema: {}", dataBaseSchema);
		// The decoded text replaces the query on the caller's own object, so the keyword checks
		// and both private paths read the decoded form.
		interactiveSql.setQuery(DecryptUtil.decryptString(interactiveSql.getQuery()));
		// Matching ignores case and leading whitespace and looks only at the prefix.
		if (StringUtils.startsWithIgnoreCase(interactiveSql.getQuery().trim(), "select")) {
			return selectQuery(interactiveSql);
		} else if (StringUtils.startsWithIgnoreCase(interactiveSql.getQuery()
				.trim(), "update")
				|| StringUtils.startsWithIgnoreCase(interactiveSql.getQuery()
						.trim(), "insert")
				|| StringUtils.startsWithIgnoreCase(interactiveSql.getQuery()
						.trim(), "delete")
						|| StringUtils.startsWithIgnoreCase(interactiveSql.getQuery()
								.trim(), "merge")
								|| StringUtils.startsWithIgnoreCase(interactiveSql.getQuery()
										.trim(), "create")
										|| StringUtils.startsWithIgnoreCase(interactiveSql.getQuery()
												.trim(), "alter")
												|| StringUtils.startsWithIgnoreCase(interactiveSql.getQuery()
														.trim(), "drop")) {
			return executeSqlQuery(interactiveSql.getQuery());
		} else {
			// Any other leading word, including an empty or all-blank query, ends up here.
			throw new BusinessException(
					"Please Enter Select/Update/Insert/Delete/Create/Alter/Drop Query only");
		}

	}

	@Override
	public StreamingResponseBody generateCsv(String dataBaseSchema, String query) throws IOException{
		logger.info("Going to create csv");
		logger.info("database schema: {}", dataBaseSchema);
		// Unlike executeSqlQuery, this path does not decrypt the text and adds no row cap.
		query = StringUtils.removeLastChar(query, ';');
		query = query.replace('$', '"').replace('#', '\n'); // as the query is run by execute
		return dbDao.generateCsv(query);
		
	}
	
	
	
}
