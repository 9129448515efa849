/*
 * Plain unit tests, without Spring, of the SQL tools: SQLParser.applyAoAFilter,
 * ProfileResolver.getEffectiveProfiles, SQLQueryReconstructor.reconstructQuery and
 * SimpleSqlParserToJson.parseSqlToJson. The helpers build an AOA profile as JSON for one
 * application, "library", whose schema "test" has the table LIB_BOOK. The customer also hides
 * GENRE through restrictedColumnObj. Each test compares the SQL text or JSON structure these tools
 * produce, including the errors they throw.
 */
package com.evvirio.core.generic.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.evvirio.product.security.spring.userdetails.CustomerInfo;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SqlToolsTest {

	/**
	 * columnName is the lower-cased form and sqlColumnName is the name as given; the SQL tests
	 * match on sqlColumnName.
	 */
	private static JSONObject column(String name, String type, String operator, String inputValue) {
		return new JSONObject().put("columnName", name.toLowerCase()).put("sqlColumnName", name).put("type", type)
				.put("operator", operator).put("inputValue", inputValue);
	}

	/** One application's AOA profile on the table LIB_BOOK of schema test. */
	private static String application(JSONObject... columns) {
		JSONObject entity = new JSONObject().put("entityName", "Book").put("sqlTableName", "LIB_BOOK").put("columns",
				new JSONArray(Arrays.asList(columns)));
		JSONObject schema = new JSONObject().put("schemaName", "test").put("entities", new JSONArray().put(entity));
		return new JSONObject().put("applicationName", "library").put("internalSchema", new JSONArray().put(schema))
				.put("externalSchema", new JSONArray()).toString();
	}

	private static CustomerInfo customer(JSONObject... columns) {
		CustomerInfo customerInfo = new CustomerInfo();
		// Hides GENRE of LIB_BOOK for the application "library" only.
		JSONArray hidden = new JSONArray().put(new JSONObject().put("sqlColumnName", "GENRE").put("hide", true));
		// businessUnitName "scifi" is the value that "$user.businessUnit" is replaced with in the
		// expected SQL.
		customerInfo.setCustomerInfo(new JSONObject().put("businessUnitName", "scifi").put("userId", "7")
				.put("aoaProfileJson", "[" + application(columns) + "]")
				.put("restrictedColumnObj", new JSONObject().put("library", new JSONObject().put("LIB_BOOK", hidden))));
		return customerInfo;
	}

	private static CustomerInfo customer() {
		// One condition for each operator: IN, GT, EQ with a placeholder, BW (two values) and NIN.
		return customer(column("GENRE", "String", "IN", "scifi,classic"), column("PUBLISHED", "Integer", "GT", "1900"),
				column("TITLE", "String", "EQ", "$user.businessUnit"), column("PAGES", "Integer", "BW", "10,20"),
				column("ISBN", "String", "NIN", "x"));
	}

	@Test
	void applyAoAFilterAddsTheProfileConditions() throws Exception {
		// GENRE is dropped from the select list because it is hidden. The profile's conditions are
		// added after the query's own condition with AND, in profile order, each qualified by the
		// alias b: "10,20" becomes BETWEEN 10 AND 20, and the placeholder becomes 'scifi'.
		assertThat(SQLParser.applyAoAFilter("INTERNAL", "test", customer(),
				"SELECT b.TITLE, b.GENRE FROM LIB_BOOK AS b WHERE b.PUBLISHED < 2000", "library", null))
				.isEqualTo("SELECT b.TITLE FROM LIB_BOOK AS b WHERE b.PUBLISHED < 2000 AND b.GENRE IN ('scifi', 'classic')"
						+ " AND b.PUBLISHED > 1900 AND b.TITLE = 'scifi' AND b.PAGES BETWEEN 10 AND 20 AND b.ISBN NOT IN ('x')");
		// With no alias the table name qualifies each column, and with "x101" as the last argument
		// the text ends with the placeholders LIMIT $lLimit, $uLimit.
		assertThat(SQLParser.applyAoAFilter("INTERNAL", "test", customer(), "SELECT TITLE FROM LIB_BOOK", "library", "x101"))
				.startsWith("SELECT TITLE FROM LIB_BOOK WHERE LIB_BOOK.GENRE IN ('scifi', 'classic') AND")
				.endsWith(" LIMIT $lLimit, $uLimit");
		// a condition of the query that holds the profile's condition as a part of it
		assertThat(SQLParser.applyAoAFilter("INTERNAL", "test", customer(column("PUBLISHED", "Integer", "GT", "1900")),
				"SELECT b.TITLE FROM LIB_BOOK AS b WHERE b.PUBLISHED > 19000 OR b.PAGES < 5", "library", null))
				.endsWith("WHERE (b.PUBLISHED > 19000 OR b.PAGES < 5) AND b.PUBLISHED > 1900");
	}

	@Test
	void applyAoAFilterHidesTheRestrictedColumns() throws Exception {
		// The hidden column is removed whether it is unqualified or, below, qualified by the table
		// name.
		assertThat(SQLParser.applyAoAFilter("INTERNAL", "test", customer(), "SELECT b.TITLE, GENRE FROM LIB_BOOK AS b",
				"library", null)).startsWith("SELECT b.TITLE FROM");
		assertThat(SQLParser.applyAoAFilter("INTERNAL", "test", customer(), "SELECT TITLE, LIB_BOOK.GENRE FROM LIB_BOOK",
				"library", null)).startsWith("SELECT TITLE FROM");
		// restrictions only for another application
		assertThat(SQLParser.applyAoAFilter("INTERNAL", "test", customer(), "SELECT TITLE, GENRE FROM LIB_BOOK", "shop",
				null)).isEqualTo("SELECT TITLE, GENRE FROM LIB_BOOK");
	}

	@Test
	void applyAoAFilterAddsTheProjectVisibility() throws Exception {
		// The projectVisibility type is read from additionalSettings, stored as a JSON string, and
		// adds a PROJECT_TASK subquery to a query on PROJECT.
		CustomerInfo customerInfo = customer();
		customerInfo.getCustomerInfo().put("additionalSettings",
				new JSONObject().put("projectVisibility", new JSONObject().put("type", "RESPONSIBLE_ORG_VISIBILITY")).toString());
		String query = SQLParser.applyAoAFilter("INTERNAL", "test", customerInfo, "SELECT NAME FROM PROJECT", "library", null);
		assertThat(query).startsWith("SELECT NAME FROM PROJECT WHERE ID IN (SELECT pt.PROJECT_FK FROM PROJECT_TASK pt");
		// Splitting into two parts means the PROJECT_TASK subquery appears exactly once.
		assertThat(query.split("PROJECT_TASK pt")).hasSize(2);
		// the query's own subquery has the profile's conditions too
		assertThat(SQLParser.applyAoAFilter("INTERNAL", "test", customer(column("PUBLISHED", "Integer", "GT", "1900")),
				"SELECT NAME FROM AUTHOR WHERE ID IN (SELECT AUTHOR_ID FROM LIB_BOOK)", "library", null))
				.isEqualTo("SELECT NAME FROM AUTHOR WHERE ID IN (SELECT AUTHOR_ID FROM LIB_BOOK WHERE LIB_BOOK.PUBLISHED > 1900)");

		// A projectVisibility with no type is refused rather than ignored.
		customerInfo.getCustomerInfo().put("additionalSettings", new JSONObject().put("projectVisibility", new JSONObject()).toString());
		assertThatThrownBy(() -> SQLParser.applyAoAFilter("INTERNAL", "test", customerInfo, "SELECT NAME FROM PROJECT",
				"library", null)).isInstanceOf(IllegalArgumentException.class);
	}

	@Test
	void applyAoAFilterErrors() throws Exception {
		// A table that the profile does not name leaves the query as it is.
		assertThat(SQLParser.applyAoAFilter("INTERNAL", "test", customer(), "SELECT TITLE FROM OTHER", "library", null))
				.isEqualTo("SELECT TITLE FROM OTHER");
		assertThatThrownBy(() -> SQLParser.applyAoAFilter("INTERNAL", "test", customer(), "SELECT FROM", "library", null))
				.isInstanceOf(JSQLParserException.class);
		// a BETWEEN of one value: the query is refused, not run without the condition
		assertThatThrownBy(() -> SQLParser.applyAoAFilter("INTERNAL", "test", customer(column("SHELF", "Integer", "BW", "5")),
				"SELECT TITLE FROM LIB_BOOK", "library", null)).isInstanceOf(IllegalArgumentException.class);
	}

	@Test
	void effectiveProfileMergesTwoProfilesOfOneApplication() {
		// Two profiles of one application merge into one. The two Eq values on GENRE become an In
		// holding both. For PUBLISHED Gt the lower bound 1800 is kept, and for PAGES Lt the higher
		// bound 300, so the merged condition is the wider one.
		String merged = ProfileResolver.getEffectiveProfiles(List.of(
				application(column("GENRE", "String", "Eq", "scifi"), column("PUBLISHED", "Integer", "Gt", "1900"),
						column("PAGES", "Integer", "Lt", "100")),
				application(column("GENRE", "String", "Eq", "classic"), column("PUBLISHED", "Integer", "Gt", "1800"),
						column("PAGES", "Integer", "Lt", "300"))));
		JSONArray applications = new JSONArray(merged);
		assertThat(applications.length()).isEqualTo(1);
		JSONArray columns = applications.getJSONObject(0).getJSONArray("internalSchema").getJSONObject(0)
				.getJSONArray("entities").getJSONObject(0).getJSONArray("columns");
		assertThat(columns.length()).isEqualTo(3);
		assertThat(columns.getJSONObject(0).getString("operator")).isEqualTo("In");
		assertThat(columns.getJSONObject(0).getString("inputValue")).contains("\"scifi\"", "\"classic\"");
		assertThat(columns.getJSONObject(1).getString("inputValue")).isEqualTo("1800");
		assertThat(columns.getJSONObject(2).getString("inputValue")).isEqualTo("300");

		// In lists, each in parentheses
		merged = ProfileResolver.getEffectiveProfiles(List.of(application(column("GENRE", "String", "In", "(\"scifi\", \"classic\")")),
				application(column("GENRE", "String", "In", "(\"novel\", \"scifi\")"))));
		String inputValue = new JSONArray(merged).getJSONObject(0).getJSONArray("internalSchema").getJSONObject(0)
				.getJSONArray("entities").getJSONObject(0).getJSONArray("columns").getJSONObject(0).getString("inputValue");
		// The first and last characters, the parentheses, are stripped, and the list is split on
		// ", ". scifi appears once although both profiles hold it.
		assertThat(inputValue.substring(1, inputValue.length() - 1).split(", "))
				.containsExactlyInAnyOrder("\"scifi\"", "\"classic\"", "\"novel\"");
	}

	private static String join(String id, String left, String right, String leftColumn, String type) {
		// Every join meets the right table's ID column.
		return new JSONObject().put("joinID", id).put("leftTableName", left).put("rightTableName", right)
				.put("leftTableColumnName", leftColumn).put("rightTableColumnName", "ID").put("typeOfJoin", type).toString();
	}

	/** The query on EMPLOYEE that SQLQueryReconstructor makes of the flat one, with these default filters. */
	private static String reconstruct(String defaultFilters, String flatQuery) throws Exception {
		// extractedColumns maps each flat name to TABLE.COLUMN and to a joinID, where "None" is
		// the base table. Join 5 is a self-join for the manager, 1 and 2 both reach DEPARTMENT,
		// and 3 reaches LOCATION from DEPARTMENT.
		String json = "{\"extractedColumns\":[{\"EMPLOYEE_NAME\":\"EMPLOYEE.NAME\",\"joinID\":\"None\"},"
				+ "{\"MANAGER_NAME\":\"EMPLOYEE.NAME\",\"joinID\":\"5\"},{\"DEPARTMENT_NAME\":\"DEPARTMENT.NAME\",\"joinID\":\"1\"},"
				+ "{\"HOME_DEPARTMENT_NAME\":\"DEPARTMENT.NAME\",\"joinID\":\"2\"},{\"CITY\":\"LOCATION.CITY\",\"joinID\":\"3\"}],"
				+ "\"joinDefinitions\":[" + join("5", "EMPLOYEE", "EMPLOYEE", "REPORTING_MANAGER", "INNER") + ","
				+ join("1", "EMPLOYEE", "DEPARTMENT", "DEPARTMENT_FK", "LEFT") + ","
				+ join("2", "EMPLOYEE", "DEPARTMENT", "HOME_DEPARTMENT_FK", "LEFT") + ","
				+ join("3", "DEPARTMENT", "LOCATION", "LOCATION_FK", "LEFT") + "],\"defaultFilters\":[" + defaultFilters + "]}";
		return SQLQueryReconstructor.reconstructQuery(json, new ArrayList<>(), flatQuery, "EMPLOYEE");
	}

	private static final String DEPARTMENT_JOIN = " LEFT JOIN DEPARTMENT AS DEPARTMENT_1 ON EMPLOYEE.DEPARTMENT_FK = DEPARTMENT_1.ID";

	@Test
	void reconstructQueryAddsTheJoins() throws Exception {
		// Flat names are replaced in both SELECT and WHERE; the joined table gets the alias
		// DEPARTMENT_1 and the base table keeps its own name.
		assertThat(reconstruct("", "SELECT EMPLOYEE_NAME, DEPARTMENT_NAME FROM EMPLOYEE WHERE DEPARTMENT_NAME = 'Sales'"))
				.isEqualTo("SELECT EMPLOYEE.NAME, DEPARTMENT_1.NAME FROM EMPLOYEE" + DEPARTMENT_JOIN + " WHERE DEPARTMENT_1.NAME = 'Sales'");
		// The self-join gets its own alias, EMPLOYEE_1, so the manager's NAME is kept apart from
		// the employee's.
		assertThat(reconstruct("", "SELECT EMPLOYEE_NAME, MANAGER_NAME FROM EMPLOYEE"))
				.isEqualTo("SELECT EMPLOYEE.NAME, EMPLOYEE_1.NAME FROM EMPLOYEE INNER JOIN EMPLOYEE AS EMPLOYEE_1"
						+ " ON EMPLOYEE.REPORTING_MANAGER = EMPLOYEE_1.ID");
		// two joins to one table
		assertThat(reconstruct("", "SELECT DEPARTMENT_NAME, HOME_DEPARTMENT_NAME FROM EMPLOYEE"))
				.isEqualTo("SELECT DEPARTMENT_1.NAME, DEPARTMENT_2.NAME FROM EMPLOYEE" + DEPARTMENT_JOIN
						+ " LEFT JOIN DEPARTMENT AS DEPARTMENT_2 ON EMPLOYEE.HOME_DEPARTMENT_FK = DEPARTMENT_2.ID");
		// a join from a table that another join brings in
		assertThat(reconstruct("", "SELECT EMPLOYEE_NAME, CITY FROM EMPLOYEE"))
				.isEqualTo("SELECT EMPLOYEE.NAME, LOCATION_1.CITY FROM EMPLOYEE LEFT JOIN DEPARTMENT ON EMPLOYEE.DEPARTMENT_FK"
						+ " = DEPARTMENT.ID LEFT JOIN LOCATION AS LOCATION_1 ON DEPARTMENT.LOCATION_FK = LOCATION_1.ID");
		// the table of a subquery before the join
		assertThat(reconstruct("", "SELECT (SELECT MAX(ID) FROM A), DEPARTMENT_NAME FROM EMPLOYEE"))
				.contains(" LEFT JOIN DEPARTMENT AS DEPARTMENT_2 ON EMPLOYEE.DEPARTMENT_FK = DEPARTMENT_2.ID");
	}

	@Test
	void reconstructQueryJoinsWhatTheOtherClausesNeed() throws Exception {
		// A flat name used only in ORDER BY still brings in its join, and the order becomes an
		// explicit ASC.
		assertThat(reconstruct("", "SELECT EMPLOYEE_NAME FROM EMPLOYEE ORDER BY DEPARTMENT_NAME"))
				.isEqualTo("SELECT EMPLOYEE.NAME FROM EMPLOYEE" + DEPARTMENT_JOIN + " ORDER BY DEPARTMENT_1.NAME ASC");
		// The GROUP BY column is also added to the select list, after the existing items.
		assertThat(reconstruct("", "SELECT COUNT(EMPLOYEE_NAME) FROM EMPLOYEE GROUP BY DEPARTMENT_NAME"))
				.startsWith("SELECT COUNT(EMPLOYEE.NAME), DEPARTMENT_1.NAME FROM EMPLOYEE" + DEPARTMENT_JOIN + " GROUP BY");
		assertThat(reconstruct("", "SELECT EMPLOYEE_NAME FROM EMPLOYEE GROUP BY EMPLOYEE_NAME HAVING COUNT(DEPARTMENT_NAME) > 1"))
				.startsWith("SELECT EMPLOYEE.NAME FROM EMPLOYEE" + DEPARTMENT_JOIN + " GROUP BY EMPLOYEE.NAME HAVING COUNT(DEPARTMENT_1.NAME) > 1");
		// A manager name used only in WHERE brings in the self-join.
		assertThat(reconstruct("", "SELECT EMPLOYEE_NAME FROM EMPLOYEE WHERE MANAGER_NAME = 'Bob'"))
				.isEqualTo("SELECT EMPLOYEE.NAME FROM EMPLOYEE INNER JOIN EMPLOYEE AS EMPLOYEE_1"
						+ " ON EMPLOYEE.REPORTING_MANAGER = EMPLOYEE_1.ID WHERE EMPLOYEE_1.NAME = 'Bob'");
		// HOME_DEPARTMENT_NAME uses join 2, which gets the alias DEPARTMENT_2 even though it is
		// the only DEPARTMENT join in the query.
		assertThat(reconstruct("", "SELECT DEPARTMENT_NAME FROM EMPLOYEE WHERE HOME_DEPARTMENT_NAME = 'Bob'"))
				.endsWith(" LEFT JOIN DEPARTMENT AS DEPARTMENT_2 ON EMPLOYEE.HOME_DEPARTMENT_FK = DEPARTMENT_2.ID"
						+ " WHERE DEPARTMENT_2.NAME = 'Bob'");
	}

	@Test
	void reconstructQueryAddsTheDefaultFilters() throws Exception {
		// A default filter with joinID 1 brings in the DEPARTMENT join. "eq" becomes = and "gt"
		// becomes >, and each value is quoted, with an inner quote doubled (R'n'D becomes
		// 'R''n''D'). A filter without a joinID uses the base table, and the filters are joined
		// with AND.
		assertThat(reconstruct("{\"DEPARTMENT_NAME\":\"DEPARTMENT.NAME\",\"operator\":\"eq\",\"value\":\"R'n'D\",\"joinID\":\"1\"},"
				+ "{\"GRADE\":\"EMPLOYEE.GRADE\",\"operator\":\"gt\",\"value\":\"3\"}", "SELECT EMPLOYEE_NAME FROM EMPLOYEE"))
				.isEqualTo("SELECT EMPLOYEE.NAME FROM EMPLOYEE" + DEPARTMENT_JOIN
						+ " WHERE DEPARTMENT_1.NAME = 'R''n''D' AND EMPLOYEE.GRADE > '3'");
	}

	@Test
	void reconstructQueryKeepsWhatTheExpressionsSay() throws Exception {
		// Flat names are replaced inside CASE, NOT IN and IN, while NAME in the subquery on X is
		// not a flat name and stays as written.
		assertThat(reconstruct("", "SELECT CASE EMPLOYEE_NAME WHEN 'a' THEN 1 END, CASE WHEN EMPLOYEE_NAME NOT IN ('b') THEN 2 END,"
				+ " CASE WHEN EMPLOYEE_NAME IN (SELECT NAME FROM X) THEN 3 END FROM EMPLOYEE"))
				.isEqualTo("SELECT CASE EMPLOYEE.NAME WHEN 'a' THEN 1 END, CASE WHEN EMPLOYEE.NAME NOT IN ('b') THEN 2 END,"
						+ " CASE WHEN EMPLOYEE.NAME IN (SELECT NAME FROM X) THEN 3 END FROM EMPLOYEE");
	}

	@Test
	void parseSqlToJsonAnswersTheStructure() {
		// WHERE becomes a list of clauses with subClauses, each holding conditions; > becomes "gt"
		// while IN keeps its SQL spelling, and ORDER BY and LIMIT are kept as text.
		JSONObject structure = new JSONObject(SimpleSqlParserToJson.parseSqlToJson("SELECT e.NAME AS n FROM EMPLOYEE e"
				+ " LEFT JOIN DEPARTMENT d ON e.DEPT = d.ID WHERE e.AGE > 30 AND d.TITLE IN ('A','B') ORDER BY e.NAME DESC LIMIT 5"));
		assertThat(structure.getJSONArray("selectItems").getJSONObject(0).getString("alias")).isEqualTo("n");
		assertThat(structure.getString("fromItem")).isEqualTo("EMPLOYEE e");
		assertThat(structure.getJSONArray("joins").getJSONObject(0).getString("type")).isEqualTo("LEFT");
		JSONArray conditions = structure.getJSONArray("whereExpression").getJSONObject(0).getJSONArray("subClauses");
		assertThat(conditions.getJSONObject(0).getJSONArray("conditions").getJSONObject(0).toMap())
				.containsEntry("parameter_name", "e.AGE").containsEntry("operator", "gt").containsEntry("parameter_value", "30");
		assertThat(conditions.getJSONObject(1).getJSONArray("conditions").getJSONObject(0).getString("operator")).isEqualTo("IN");
		assertThat(structure.getString("orderBy")).isEqualTo("e.NAME DESC");
		assertThat(structure.getString("limit")).isEqualTo("5");

		// NOT AGE > 30 becomes a clause of type "NOT", and NOT EXISTS nests one level deeper with
		// operator "EXISTS"; HAVING is given both as structure and as text.
		structure = new JSONObject(SimpleSqlParserToJson.parseSqlToJson("SELECT DEPT, COUNT(ID) FROM EMPLOYEE WHERE NOT AGE > 30"
				+ " AND NOT EXISTS (SELECT 1 FROM LEAVE) GROUP BY DEPT HAVING COUNT(ID) > 2"));
		conditions = structure.getJSONArray("whereExpression").getJSONObject(0).getJSONArray("subClauses");
		assertThat(conditions.getJSONObject(0).getString("type")).isEqualTo("NOT");
		assertThat(conditions.getJSONObject(1).getJSONArray("subClauses").getJSONObject(0).getJSONArray("conditions")
				.getJSONObject(0).getString("operator")).isEqualTo("EXISTS");
		assertThat(structure.getJSONArray("havingExpression").getJSONObject(0).getJSONArray("conditions").getJSONObject(0).toMap())
				.containsEntry("parameter_name", "COUNT(ID)").containsEntry("parameter_value", "2");
		assertThat(structure.getString("having")).isEqualTo("COUNT(ID) > 2");
	}

	/** The value that parseSqlToJson gives for the right side of WHERE's one condition. */
	private static String evaluated(String value) {
		// Builds a one-condition query around the value so the result's path always leads to
		// parameter_value.
		JSONObject structure = new JSONObject(SimpleSqlParserToJson.parseSqlToJson("SELECT * FROM T WHERE C = " + value));
		return structure.getJSONArray("whereExpression").getJSONObject(0).getJSONArray("subClauses").getJSONObject(0)
				.getJSONArray("conditions").getJSONObject(0).getString("parameter_value");
	}

	@Test
	void parseSqlToJsonEvaluatesTheDateFunctions() {
		LocalDate today = LocalDate.now();
		// WEEKDAY counts Monday as 0, so Java's day of week (Monday 1 to Sunday 7) minus 1 is
		// expected.
		assertThat(evaluated("WEEKDAY(CURDATE())")).isEqualTo(String.valueOf(today.getDayOfWeek().getValue() - 1));
		assertThat(evaluated("DATE(NOW())")).isEqualTo(today.toString());
		// One hour before today's midnight falls on the previous day: 23:00:00.
		assertThat(evaluated("DATE_SUB(CURDATE(), INTERVAL 1 HOUR)")).isEqualTo(today.minusDays(1) + " 23:00:00");
		assertThat(evaluated("DATE_ADD(CURDATE(), INTERVAL 1 HOUR)")).isEqualTo(today + " 01:00:00");
		// Compared within a one-minute window on each side, since the value is computed a moment
		// before this line reads the clock.
		LocalDateTime earlier = LocalDateTime.parse(evaluated("DATE_SUB(NOW(), INTERVAL 90 MINUTE)").replace(' ', 'T'));
		assertThat(earlier).isBetween(LocalDateTime.now().minusMinutes(91), LocalDateTime.now().minusMinutes(89));
		assertThat(evaluated("ADDTIME(CURTIME(), '01:00:00')")).matches("\\d\\d:\\d\\d:\\d\\d");
		assertThat(evaluated("SUBTIME(CURTIME(), '01:00:00')")).matches("\\d\\d:\\d\\d:\\d\\d");
		// what can't be evaluated is left as it is, in every query
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThat(evaluated("DATE_ADD(CURDATE(), INTERVAL '1' DAY)"))
				.isEqualTo("DATE_ADD(CURDATE(), INTERVAL '1' DAY)"));
		// Each repeated call on the same unevaluated expression returns the same text.
		for (int i = 0; i < 13; i++) {
			assertThat(evaluated("YEAR(E.BORN)")).isEqualTo("YEAR(E.BORN)");
		}
	}
}
