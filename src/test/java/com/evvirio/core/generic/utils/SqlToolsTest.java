package com.evvirio.core.generic.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.evvirio.product.security.spring.userdetails.CustomerInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SqlToolsTest {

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

	private static CustomerInfo customer() {
		CustomerInfo customerInfo = new CustomerInfo();
		JSONArray hidden = new JSONArray().put(new JSONObject().put("sqlColumnName", "GENRE").put("hide", true));
		customerInfo.setCustomerInfo(new JSONObject().put("businessUnitName", "scifi")
				.put("aoaProfileJson", "[" + application(column("GENRE", "String", "IN", "scifi,classic"),
						column("PUBLISHED", "Integer", "GT", "1900"), column("TITLE", "String", "EQ", "$user.businessUnit"),
						column("PAGES", "Integer", "BW", "10,20"), column("ISBN", "String", "NIN", "x"),
						column("SHELF", "Integer", "BW", "5")) + "]")
				.put("restrictedColumnObj", new JSONObject().put("library", new JSONObject().put("LIB_BOOK", hidden))));
		return customerInfo;
	}

	@Test
	void applyAoAFilterAddsTheProfileConditions() throws Exception {
		// SHELF's BETWEEN has one value: that condition is left out, the others stay
		assertThat(SQLParser.applyAoAFilter("INTERNAL", "test", customer(),
				"SELECT b.TITLE, b.GENRE FROM LIB_BOOK AS b WHERE b.PUBLISHED < 2000", "library", null))
				.isEqualTo("SELECT b.TITLE FROM LIB_BOOK AS b WHERE b.PUBLISHED < 2000 AND b.GENRE IN ('scifi', 'classic')"
						+ " AND b.PUBLISHED > 1900 AND b.TITLE = 'scifi' AND b.PAGES BETWEEN 10 AND 20 AND b.ISBN NOT IN ('x')");
		assertThat(SQLParser.applyAoAFilter("INTERNAL", "test", customer(), "SELECT TITLE FROM LIB_BOOK", "library", "x101"))
				.startsWith("SELECT TITLE FROM LIB_BOOK WHERE LIB_BOOK.GENRE IN ('scifi', 'classic') AND")
				.endsWith(" LIMIT $lLimit, $uLimit");
	}

	@Test
	void applyAoAFilterErrors() throws Exception {
		assertThat(SQLParser.applyAoAFilter("INTERNAL", "test", customer(), "SELECT TITLE FROM OTHER", "library", null))
				.isEqualTo("SELECT TITLE FROM OTHER");
		assertThatThrownBy(() -> SQLParser.applyAoAFilter("INTERNAL", "test", customer(), "SELECT FROM", "library", null))
				.isInstanceOf(JSQLParserException.class);
	}

	@Test
	void effectiveProfileMergesTwoProfilesOfOneApplication() {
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
	}

	@Test
	void reconstructQueryAddsTheJoins() throws Exception {
		String json = "{\"extractedColumns\":[{\"EMPLOYEE_NAME\":\"EMPLOYEE.NAME\",\"joinID\":\"None\"},"
				+ "{\"MANAGER_NAME\":\"EMPLOYEE.NAME\",\"joinID\":\"5\"},{\"DEPARTMENT_NAME\":\"DEPARTMENT.NAME\",\"joinID\":\"1\"}],"
				+ "\"joinDefinitions\":[{\"joinID\":\"5\",\"leftTableName\":\"EMPLOYEE\",\"rightTableName\":\"EMPLOYEE\","
				+ "\"leftTableColumnName\":\"REPORTING_MANAGER\",\"rightTableColumnName\":\"ID\",\"typeOfJoin\":\"INNER\"},"
				+ "{\"joinID\":\"1\",\"leftTableName\":\"EMPLOYEE\",\"rightTableName\":\"DEPARTMENT\","
				+ "\"leftTableColumnName\":\"DEPARTMENT_FK\",\"rightTableColumnName\":\"ID\",\"typeOfJoin\":\"LEFT\"}]}";
		assertThat(SQLQueryReconstructor.reconstructQuery(json, new ArrayList<>(),
				"SELECT EMPLOYEE_NAME, DEPARTMENT_NAME FROM EMPLOYEE WHERE DEPARTMENT_NAME = 'Sales'", "EMPLOYEE"))
				.isEqualTo("SELECT EMPLOYEE.NAME, DEPARTMENT_1.NAME FROM EMPLOYEE LEFT JOIN DEPARTMENT AS DEPARTMENT_1"
						+ " ON EMPLOYEE.DEPARTMENT_FK = DEPARTMENT_1.ID WHERE DEPARTMENT_1.NAME = 'Sales'");
		assertThat(SQLQueryReconstructor.reconstructQuery(json, new ArrayList<>(),
				"SELECT EMPLOYEE_NAME, MANAGER_NAME FROM EMPLOYEE", "EMPLOYEE"))
				.isEqualTo("SELECT EMPLOYEE.NAME, EMPLOYEE_1.NAME FROM EMPLOYEE INNER JOIN EMPLOYEE AS EMPLOYEE_1"
						+ " ON EMPLOYEE.REPORTING_MANAGER = EMPLOYEE_1.ID");
	}

	@Test
	void parseSqlToJsonAnswersTheStructure() {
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
	}
}
