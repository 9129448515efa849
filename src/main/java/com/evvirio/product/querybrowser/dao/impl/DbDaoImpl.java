/*
 * Runs SQL text against the injected data source in three ways. selectQuery opens a connection and
 * a scrollable statement, reads every cell through extractSqlResult and checkType into an
 * InteractiveSql, then closes all three resources. executeSqlQuery runs an update and reports only
 * the affected row count. generateCsv runs the select at once but returns a callback that later
 * writes the rows as text and closes the connection, so the result set must stay open until the
 * response body is written.
 */
package com.evvirio.product.querybrowser.dao.impl;

import com.evvirio.commons.Symbol;
import com.evvirio.commons.io.IOUtils;
import com.evvirio.commons.lang.StringUtils;
import com.evvirio.core.generic.exceptions.application.BusinessException;
import com.evvirio.product.querybrowser.dao.DbDao;
import com.evvirio.product.querybrowser.dao.InteractiveSql;
import com.opencsv.CSVWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * <pre>
 * ClassName       : DbDaoImpl
 * Description     : This class establishes the connection to the database and
 * 						performs certain operations on it.
 * </pre>
 */
@Repository
public class DbDaoImpl implements DbDao {

	private DataSource dataSource;

	/**
	 * At most this many characters are read from the start of each CLOB cell.
	 */
	private static final int CLOB_MAX_LIMIT = 1000;
	/**
	 * Field separator for the export, so columns come out tab-separated rather than
	 * comma-separated.
	 */
	private static final char separator = '\t';

	private static Logger logger = LogManager.getLogger(DbDao.class);

	@Autowired
	public DbDaoImpl(final DataSource dataSource) {
		super();
		this.dataSource = dataSource;
	}

	/**
	 * columnIndex is zero-based and shifted by one for JDBC. Timestamps and BLOBs come back as
	 * their JDBC objects. A CLOB gives its first CLOB_MAX_LIMIT characters, and a null CLOB gives
	 * the hyphen symbol. Every other type goes through getObject.
	 */
	private Object checkType(final String columnType, final ResultSet resultset, int columnIndex) throws SQLException {
		Object result;
		switch (columnType) {
		case "TIMESTAMP":
			result = resultset.getTimestamp(columnIndex + 1);
			break;
		case "BLOB":
			result = resultset.getBlob(columnIndex + 1);
			break;
		case "CLOB":
			Clob clob = resultset.getClob(columnIndex + 1);
			if (clob != null) {
				result = clob.getSubString(1, CLOB_MAX_LIMIT);
			} else {
				result = Symbol.HYPHEN_STRING;
			}
			break;
		default:
			result = resultset.getObject(columnIndex + 1);
			break;
		}
		return result;
	}

	/**
	 *<p>This method executes and fetch the result of selected query.<p>
	 *@param query contains query.
	 *@return InteractiveSql
	 */
	@Override
	public InteractiveSql selectQuery(String query) {
		Connection connection = null;
		ResultSet resultset = null;
		PreparedStatement preparestatement = null;
		try {
			connection = this.dataSource.getConnection();
			// A scroll-insensitive cursor is needed because extractSqlResult jumps to the last row
			// to count rows and then rewinds.
			preparestatement = connection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			resultset = preparestatement.executeQuery();
			return extractSqlResult(resultset);
		} catch (SQLSyntaxErrorException e) {
			logger.error("error in executing {} due to {}", query, e.getMessage());
			throw new BusinessException(e.getMessage());
		} catch (SQLException e) {
			throw new BusinessException(e.getMessage());
		}finally {
			IOUtils.closeQuietly(preparestatement);
			IOUtils.closeQuietly(resultset);
			IOUtils.closeQuietly(connection);
		}
	}

	/**
	 * <p>This method is to fetch all the values from the resultset.</p>
	 * @param resultset
	 * @return InteractiveSql
	 * @throws SQLException
	 */
	private InteractiveSql extractSqlResult(final ResultSet resultset) throws SQLException {
		InteractiveSql sqlresult = new InteractiveSql();
		int rowCount = 0;
		// last() returns false on an empty result, so rowCount stays 0 and the arrays below have
		// no cells.
		if (resultset.last()) {
			rowCount = resultset.getRow();
		}
		ResultSetMetaData metaData = resultset.getMetaData();
		int columnCount = metaData.getColumnCount();
		// All cells share one flat array: 4 rows of 3 columns give 12 slots, with row r, column c
		// at r*3+c.
		int resultsize = rowCount * columnCount;
		Object result[] = new Object[resultsize];
		String colname[] = new String[columnCount];
		int totaldata = 0;
		// Rewinds after the count so that next() starts again from the first row.
		resultset.beforeFirst();
		for (int i = 0; i < rowCount; i++) {
			if(resultset.next()) {
			for (int j = 0; j < columnCount; j++) {
				// The type name is looked up for every cell, and it decides how checkType reads
				// the value.
				final String columnType = metaData.getColumnTypeName(j + 1);
				result[totaldata] = checkType(columnType, resultset, j);
				totaldata++;
			}
		}
			}

		for (int i = 0; i < columnCount; i++) {
			colname[i] = resultset.getMetaData().getColumnName(i + 1);
		}
		sqlresult.setQueryoutput(result);
		sqlresult.setColumnname(colname);
		sqlresult.setNoofrow(rowCount);
		sqlresult.setNoofcolumn(columnCount);
		return sqlresult;
	}


	/**
	 *<p>This method executes insert or update Query.<p>
	 *@param query contains insert or update query.
	 *@return InteractiveSql
	 */
	@Override
	public InteractiveSql executeSqlQuery(final String query) {
		InteractiveSql interactiveSql = null;
		PreparedStatement prepareStatement = null;
		Connection con = null;
		try {
			interactiveSql = new InteractiveSql();
			con = this.dataSource.getConnection();
			prepareStatement = con.prepareStatement(query);
			int queryResult = prepareStatement.executeUpdate();
			// Only the affected row count is set. Output and column names stay null in the
			// returned object.
			interactiveSql.setNoofrow(queryResult);
		} catch (SQLSyntaxErrorException e) {
			logger.error("error in executing [{}] due to {}", query, e.getMessage());
			throw new BusinessException(e.getMessage());
		} catch (SQLException e) {
			logger.catching(e);
			throw new BusinessException(e.getMessage());
		}finally {
			IOUtils.closeQuietly(prepareStatement);
			IOUtils.closeQuietly(con);
		}
		return interactiveSql;
	}

	@Override
	public StreamingResponseBody generateCsv(String query) {

		logger.info("inside generateCsv at dao");
		
		// Cuts the query at the semicolon symbol, so "select a from t;" runs as "select a from t".
		query = StringUtils.substringBefore(query, Symbol.SEMI_COLON_STRING);
		// The query runs now, before any streaming, so a bad query fails as a BusinessException
		// while a normal error response is still possible.
		ResultSet sqlResult = executeSelectQuery(query);
		// Runs after this method returns, when the response body is written; from then on it owns
		// the result set and its connection.
		StreamingResponseBody streamingResponseBody = outputStream -> {
			logger.info("OutputStream");
			Writer bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
			CSVWriter csvWriter = new CSVWriter(bufferedWriter, separator, CSVWriter.DEFAULT_QUOTE_CHARACTER,
					CSVWriter.DEFAULT_ESCAPE_CHARACTER, CSVWriter.DEFAULT_LINE_END);
			// Reaching the connection through the result set's statement lets try-with-resources
			// close it after writing, which ends the hold opened in executeSelectQuery.
			try (Connection con = sqlResult.getStatement().getConnection()) {
				// Passing true writes the column names as the first line, then every row.
				csvWriter.writeAll(sqlResult, true);
				sqlResult.close();
			} catch (SQLException e) {
				logger.error("exception in generateCsv", e);
				throw new IOException(e); // the client sees the stream fail, not a short CSV
			}
			// Closing the CSV writer flushes the buffered text to the output stream.
			csvWriter.close();
			bufferedWriter.close();
		};
		return streamingResponseBody;
	}

	private ResultSet executeSelectQuery(final String query) {

		// the connection stays open for the stream, which closes it once it has written
		Connection con = null;
		try {
			con = this.dataSource.getConnection();
			// The statement stays open with the connection, because the returned result set
			// depends on both.
			PreparedStatement prepareStatement = con.prepareStatement(query);
			return prepareStatement.executeQuery();

		} catch (SQLSyntaxErrorException e) {
			// Each failure path closes the connection here, because no stream will take it over.
			IOUtils.closeQuietly(con);
			logger.error("error in executing {} due to {}", query, e.getMessage());
			throw new BusinessException(e.getMessage());
		} catch (Exception e) {
			IOUtils.closeQuietly(con);
			logger.catching(e);
			throw new BusinessException("Error " + e.getMessage() + " in executing query " + query);
		}
	}
}
