package com.evvirio.commons.jdbc;

import com.evvirio.commons.Validate;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualTreeBidiMap;

/**
 * Holds a full in-memory copy of a result set, with its own row cursor and zero-based column
 * indexes.
 */
public class SqlResult {

    /**
     * Name lookups ignore case, so "ID" and "id" resolve to the same column index.
     */
    private BidiMap<String, Integer> columnMapping = new DualTreeBidiMap<String, Integer>(
            String.CASE_INSENSITIVE_ORDER, Comparator.naturalOrder());
    private List<String> columnNames = new ArrayList<String>();
    private List<String> dataTypes = new ArrayList<String>();
    private List<Object[]> values = new ArrayList<Object[]>();
    private int rowCount;
    /**
     * -1 means before the first row, so next() must be called before any getter.
     */
    private int rowIndex = -1;

    /**
     * Private constructor. This class must be initialize with
     * {@link SqlResult#fromResultSet(ResultSet)} method factory.
     */
    private SqlResult() {
    }

    /**
     * Method to build the SQL result holder from the specified result set.
     *
     * @param resultSet The result set to parse.
     * @return The SQL result build from the given JDBC result set.
     * @throws SQLException If an SQL error occurs during parsing the result set
     */
    public static SqlResult fromResultSet(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        int columnCount = metaData.getColumnCount();
        SqlResult sqlResult = new SqlResult();

        // JDBC columns start at 1, so each zero-based index is shifted by one when reading
        // metadata and values.
        for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
            // a name that two columns share finds the first, as in the result set
            sqlResult.columnMapping.putIfAbsent(metaData.getColumnName(columnIndex + 1), columnIndex);
            sqlResult.columnNames.add(metaData.getColumnName(columnIndex + 1));
            sqlResult.dataTypes.add(metaData.getColumnTypeName(columnIndex + 1));
        }

        // All rows are read now and the result set is left open, so the caller still owns and
        // closes it.
        while (resultSet.next()) {
            Object[] values = new Object[columnCount];

            for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                values[columnIndex] = resultSet.getObject(columnIndex + 1);
            }

            sqlResult.values.add(values);
            sqlResult.rowCount++;
        }
        return sqlResult;
    }

    /**
     * Method to reset the row index. After this method is called the
     * {@link #next()} method must be called again before call the others getter
     * methods to navigate over the result set.
     */
    public void reset() {
        rowIndex = -1;
    }

    /**
     * Method to move the current row position to next row. If no more rows
     * return an false value.
     *
     * @return <code>true</code> if the current row position is changed.
     *         <code>false</code> if no more rows
     */
    public boolean next() {
        // The index keeps growing after the end; with 2 rows, next() gives true, true, then false
        // with rowIndex at 2.
        return (++rowIndex) < rowCount;
    }

    /**
     * Method to get the count of columns of data.
     *
     * @return The count of columns of data.
     */
    public int getColumnCount() {
        return columnNames.size();
    }

    /**
     * Method to get the total count of rows in the result set.
     *
     * @return The total count of rows in the result set.
     */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * Method to get the column type of the specified column index. This index
     * is zero based.
     *
     * @param columnIndex The column index to get its type. This column index
     *                    must be a value between [0 and getColumnCount() - 1]
     * @return The column type name of the specified column index, as reported
     * by the result set metadata.
     */
    public String getColumnType(int columnIndex) {
        return dataTypes.get(columnIndex);
    }

    /**
     * Method to get the column type of the specified column name.
     *
     * @param columnName the name for the column.
     * @return issued column type.
     */
    public String getColumnType(String columnName) {
        // An unknown name maps to null, and unboxing it to int throws NullPointerException.
        return getColumnType(columnMapping.get(columnName));
    }

    /**
     * Method to get the column name of the specified column index. This index
     * is zero based.
     *
     * @param columnIndex The column index to get its name. This column index
     *                    must be a value between [0 and getColumnCount() - 1]
     * @return The column name of the specified column index.
     */
    public String getColumnName(int columnIndex) {
        return columnNames.get(columnIndex);
    }

    /**
     * Method to get the column value as Object of the specified column index
     * and the current row position. The index is zero based.
     *
     * @param columnIndex The column index to get its value as Object.
     * @return The value as Object.
     */
    public Object getObject(int columnIndex) {
        // Throws IndexOutOfBoundsException before the first next() or after it has returned false.
        Object[] rowObject = values.get(rowIndex);
        return rowObject[columnIndex];
    }

    /**
     * Method to get the column value as String of the specified column index and
     * the current row position. The index is zero based.
     *
     * @param columnIndex The column index to get its value as String.
     * @return The value as String. If the column value is <code>null</code>
     * <code>null</code> will be returned instead of return "null".
     */
    public String getString(int columnIndex) {
        Object value = getObject(columnIndex);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Method to get the column value as String of the specified column name and
     * the current row position.
     *
     * @param columnName The column name to get its value as String.
     * @return The value as String. If the column value is <code>null</code>
     * <code>null</code> will be returned instead of return "null".
     */
    public String getString(String columnName) {
        Validate.checkNotEmpty(columnName, "Column name could not be null or empty");
        // An unknown name maps to null and fails with NullPointerException when unboxed to int.
        return getString(columnMapping.get(columnName));
    }

}
