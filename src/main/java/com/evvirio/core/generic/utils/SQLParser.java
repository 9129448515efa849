/*
 * Narrows a SQL SELECT to what one customer may see: the query is parsed with JSqlParser, and each
 * plain select is walked by an anonymous TablesNamesFinder that edits the tree in place. For the
 * FROM table and each joined table, it ANDs in conditions from the customer's AOA profile for the
 * given application and schema. It also adds project and task visibility conditions from the
 * customer's additional settings, and drops the select items that the restricted-column settings
 * hide. Every added condition goes through appendWhereClause, which skips one whose text is
 * already an AND operand. The edited statement is printed back to text.
 */
package com.evvirio.core.generic.utils;

import com.evvirio.core.generic.utils.wrapper.AOASchemaHolder;
import com.evvirio.core.generic.utils.wrapper.AoaApplicationHolder;
import com.evvirio.core.generic.utils.wrapper.AoaColumnHolder;
import com.evvirio.core.generic.utils.wrapper.AoaEntityHolder;
import com.evvirio.product.security.spring.userdetails.CustomerInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.util.TablesNamesFinder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the static entry point; the private constructor keeps the class from being
 * instantiated.
 */
public class SQLParser {

    /**
     * Entry in a visibility specificList that adds both the work-group assignee test and the
     * workspace mapping union.
     */
    private static final String WORKGROUP_NAME = "WORKGROUP_NAME";
    /**
     * Table names are compared exactly against Table.getName, bare or wrapped in BACKTICK; either
     * name selects the custom visibility branch in checkCustomAOA.
     */
    private static final String PROJECT_TASK_TABLE_NAME = "PROJECT_TASK";
    private static final String PROJECT_TABLE_NAME = "PROJECT";
    /**
     * Separator placed after every visibility fragment. It is written in upper case so that
     * lastIndexOf finds it and not the lower-case "and" inside the fragments, which lets the
     * builders strip only the trailing one.
     */
    private static final String AND = " AND ";

    private SQLParser() {
    }

    private static Logger logger = LogManager.getLogger(SQLParser.class);

    /**
     * Table names in the query may carry backtick quotes, so each name test also accepts the name
     * wrapped in this character.
     */
    private static final String BACKTICK = "`";

    /**
     * Returns sqlQuery rewritten with the customer's visibility rules, or unchanged when
     * entityType, schemaName, sqlQuery, appName or customerInfo is null; source may be null. Text
     * that JSqlParser cannot parse throws JSQLParserException, and an AOA column condition that
     * cannot be built throws IllegalArgumentException.
     */
    public static String applyAoAFilter(String entityType, String schemaName, CustomerInfo customerInfo, String sqlQuery, String appName, String source) throws Exception {
        if (entityType != null && schemaName != null && sqlQuery != null && appName != null && customerInfo != null) {
            // A fresh visitor is built per call, so appList and the captured arguments belong to
            // this call only. The overridden visit(PlainSelect) does all the rewriting, while the
            // inherited visits walk the rest of the statement.
            TablesNamesFinder tablesNamesFinder = new TablesNamesFinder() {

                // Applications parsed once from the customer's AOA profile JSON when the visitor
                // is built, then read for every table visited.
                List<AoaApplicationHolder> appList;

                {

                    logger.debug("Customer AOAProfileJson: {}", customerInfo.getAOAProfileJson());

                    // Prepares the inherited finder state that its visit methods fill. The
                    // statement is passed to accept directly below rather than through
                    // getTableList, which would otherwise do this.
                    init(false);
                    appList = AoaConfigParser.getApplicationList(customerInfo.getAOAProfileJson());
                }

                @Override
                public void visit(PlainSelect plainSelect) {

                    // the query's own subqueries first: the subqueries that the conditions below add are not walked
                    super.visit(plainSelect);

                    FromItem fromItem = plainSelect.getFromItem();

                    // AOA conditions for the FROM table go in before its hidden columns are
                    // removed. The two steps touch the WHERE clause and the select list
                    // respectively, so neither depends on the other.
                    checkAndAddAOAAttributes(plainSelect, fromItem);

                    checkColumnRestriction(plainSelect, appName, false);

                    if (plainSelect.getJoins() != null) {
                        // Process each join
                        for (Join join : plainSelect.getJoins()) {
                            // The right item may be a subselect or another non-table item;
                            // checkAndAddAOAAttributes ignores those.
                            FromItem joinfromItem = join.getRightItem();

                            checkAndAddAOAAttributes(plainSelect, joinfromItem);

                            // Each call scans every join, so with two joins the join restrictions
                            // run twice. Filtering the select list a second time removes nothing
                            // more, so the result is the same.
                            checkColumnRestriction(plainSelect, appName, true);

                        }
                    }
                }

                // Only Table items are filtered. Schema conditions are added only for the
                // application entry whose name equals appName exactly. checkCustomAOA, however,
                // runs once for every entry in appList, matching or not, and with an empty appList
                // it does not run at all. Repeats of the same custom condition pass through
                // appendWhereClause, which compares them against the existing AND operands.
                private void checkAndAddAOAAttributes(PlainSelect plainSelect, FromItem fromItem) {

                    logger.debug("FromItem: {}", fromItem);

                    if (fromItem instanceof Table) {
                        Table table = (Table) fromItem; // Main table

                        for (AoaApplicationHolder applicationHolder : appList) {
                            if (applicationHolder.getApplicationName().equals(appName)) {

                                logger.debug("appName matched: {}", appName);

                                checkAoaEnabledOnSchema(entityType, schemaName, plainSelect, table, applicationHolder);
                            }
                            // Any failure other than a SQL parse error, such as a missing key in
                            // the visibility settings JSON, becomes an IllegalArgumentException.
                            // That exception leaves the visitor and aborts the whole rewrite.
                            try {
                                // check custom AOA
                                checkCustomAOA(entityType, customerInfo, table, plainSelect);
                            } catch (Exception e) {
                                logger.error("Error with checkCustomAOA : ", e);
                                throw new IllegalArgumentException("Project visibility could not be applied", e);
                            }

                        }
                    }

                }

                // Restrictions are read as app name, then table name, then an array of objects
                // with sqlColumnName and hide. A customer without restrictions, or an app without
                // an entry, leaves the select list as it is. Table keys are matched against the
                // first whitespace-separated word of the item's text: "PROJECT p" looks up
                // "PROJECT", and a backtick-quoted name must appear the same way in the key.
                private void checkColumnRestriction(PlainSelect plainSelect, String appName, boolean isJoin) {

                    JSONObject sqlRestriction = customerInfo.getRestrictedColumnObj();
                    if (sqlRestriction == null) {
                        return;
                    }

                    logger.debug("sqlRestriction -> {}", sqlRestriction);

                    JSONObject tableRestrictions = sqlRestriction.optJSONObject(appName, new JSONObject());

                    Map<String, String> tableAliasMap = getTableAliasMap(plainSelect);

                    if (isJoin) {
                        // Takes the text before the first whitespace of each join's right item,
                        // which drops any alias.
                        List<String> joinTableNames = plainSelect.getJoins().stream().map(join -> join.getRightItem().toString().split("\\s+")[0]).toList();

                        for (String tableName : joinTableNames) {
                            if (!tableRestrictions.has(tableName))
                                continue;

                            JSONArray columnArray = tableRestrictions.getJSONArray(tableName);
                            List<String> restrictedColumnNames = getRestrictedColumnNames(columnArray, tableName, tableAliasMap);
                            setRestrictedColumns(plainSelect, restrictedColumnNames);
                        }
                    } else {
                        String tableName = plainSelect.getFromItem().toString().split("\\s+")[0];
                        if (!tableRestrictions.has(tableName))
                            return;
                        JSONArray columnArray = tableRestrictions.getJSONArray(tableName);
                        List<String> restrictedColumnNames = getRestrictedColumnNames(columnArray, tableName, tableAliasMap);
                        setRestrictedColumns(plainSelect, restrictedColumnNames);
                    }
                }

                // Keeps every select item except a plain column reference whose table-qualified
                // text is in the list. Items such as *, functions or other expressions stay even
                // if they read a hidden column. Example: with "p.BUDGET" listed, "p.BUDGET" and
                // "p.BUDGET AS b" are removed, while "SUM(p.BUDGET)" stays.
                private void setRestrictedColumns(PlainSelect plainSelect, List<String> restrictedColumnNames) {

                    List<SelectItem> newSelectItems = plainSelect.getSelectItems().stream().filter(selectItem -> {
                        if (selectItem instanceof SelectExpressionItem expressionItem) {
                            Expression expression = expressionItem.getExpression();
                            if (expression instanceof Column column) {
                                // An unqualified column has no table, which gives a target such as
                                // ".BUDGET"; getRestrictedColumnNames includes that form for every
                                // hidden column.
                                String tableName = column.getTable() != null ? column.getTable().getName() : "";
                                String columnName = column.getColumnName();
                                String target = tableName + "." + columnName;
                                return !restrictedColumnNames.contains(target);
                            }
                        }
                        return true;
                    }).toList();

                    plainSelect.setSelectItems(newSelectItems);

                }

                // Lists three forms for each hidden entry, so the column is caught however the
                // query names it. Example: table PROJECT with alias p and sqlColumnName BUDGET
                // gives "p.BUDGET", ".BUDGET" and "PROJECT.BUDGET". Without an alias the map holds
                // "", so the first two forms are both ".BUDGET". Because of the unqualified form,
                // an unqualified BUDGET is removed even when it belongs to another table of the
                // select. Entries with hide false add nothing, and a missing sqlColumnName or hide
                // key throws JSONException.
                private List<String> getRestrictedColumnNames(JSONArray jsonArray, String tableName, Map<String, String> tableAliasMap) {
                    List<String> restrictedColumn = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject columnObject = jsonArray.getJSONObject(i);

                        String sqlColumnName = columnObject.getString("sqlColumnName");
                        boolean hide = columnObject.getBoolean("hide");

                        if (hide) {
                            String alias = tableAliasMap.get(tableName);
                            restrictedColumn.add(alias + "." + sqlColumnName);
                            // the column may also be named without a qualifier, or with the table's name
                            restrictedColumn.add("." + sqlColumnName);
                            restrictedColumn.add(tableName + "." + sqlColumnName);

                        }
                    }
                    return restrictedColumn;
                }

                // Maps each Table in FROM and in the joins to its alias, or to "" when it has
                // none. When the same table appears twice, the later join's alias replaces the
                // earlier one. Non-table items are left out.
                private Map<String, String> getTableAliasMap(PlainSelect plainSelect) {
                    Map<String, String> tableAliasMap = new HashMap<>();
                    // Handle the main table (i.e., FROM clause)
                    FromItem fromItem = plainSelect.getFromItem();

                    if (fromItem instanceof Table) {
                        Table table = (Table) fromItem;
                        String tableName = table.getName();
                        String tableAlias = table.getAlias() != null ? table.getAlias().getName() : "";
                        tableAliasMap.put(tableName, tableAlias);
                    }

                    // Handle the tables involved in joins
                    if (plainSelect.getJoins() != null) {
                        for (Join join : plainSelect.getJoins()) {
                            if (join.getRightItem() instanceof Table) {
                                Table table = (Table) join.getRightItem();
                                String tableName = table.getName();
                                String tableAlias = table.getAlias() != null ? table.getAlias().getName() : "";
                                tableAliasMap.put(tableName, tableAlias);
                            }
                        }
                    }
                    return tableAliasMap;
                }

                // Applies only when the entity type is INTERNAL (any case) and additional settings
                // are present, and only to PROJECT or PROJECT_TASK, matched case-sensitively, bare
                // or backtick-quoted. A parse failure of the built condition is only logged, so
                // the query then goes on without that visibility condition. JSON errors are not
                // caught here; they reach the wrapper in checkAndAddAOAAttributes.
                private void checkCustomAOA(String entityType, CustomerInfo customerInfo, Table table, PlainSelect plainSelect) {
                    try {
                        if (entityType.equalsIgnoreCase("INTERNAL") && customerInfo.getAdditionalSettings() != null && isProjectTable(table)) {
                            JSONObject additionalSettings = new JSONObject(customerInfo.getAdditionalSettings());
                            if (table.getName().equals(PROJECT_TABLE_NAME)||table.getName().equals(BACKTICK+PROJECT_TABLE_NAME+BACKTICK)) {

                                checkForProjectTable(customerInfo, plainSelect, additionalSettings);

                            } else if (table.getName().equals(PROJECT_TASK_TABLE_NAME)||table.getName().equals(BACKTICK+PROJECT_TASK_TABLE_NAME+BACKTICK)) {

                                checkForProjectTaskTable(customerInfo, plainSelect, additionalSettings);
                            }
                        }
                    } catch (JSQLParserException e) {
                        logger.error("error while applying AOA on Project", e);

                    }

                }

                // The taskVisibility object and its type are required; a missing key throws
                // JSONException. TASK_ORG_VISIBILITY builds one fragment from the customer's own
                // values, SPECIFIC_VISIBILITY combines a specific-list fragment with a filter
                // fragment, and any other type adds nothing. Each fragment ends with AND so
                // fragments can be chained, and only the last separator is removed before the text
                // is parsed and ANDed into the select.
                private void checkForProjectTaskTable(CustomerInfo customerInfo, PlainSelect plainSelect, JSONObject additionalSettings) throws JSQLParserException {
                    JSONObject taskVisibility = additionalSettings.getJSONObject("taskVisibility");
                    StringBuilder finalQuery = new StringBuilder();
                    if (taskVisibility.getString("type") != null && taskVisibility.getString("type").equalsIgnoreCase("TASK_ORG_VISIBILITY")) {
                        // append business unit and workspace wise restriction
                        finalQuery.append(" ID " + "in (select tam.PROJECT_TASK_FK from TASK_ACTION tam where ((tam.ASSIGNEE_TYPE='work_group' and tam.ASSIGNEE in (" + customerInfo.getBusinessUnitName() + "))) union all SELECT pw.ID FROM PROJECT_WORKGROUP_MAPPING pw WHERE pw.WORKGROUP_FK in (" + customerInfo.getAllWorkspace() + ") or USER_FK=" + customerInfo.getUserId() + ") AND ");

                    } else if (isSpecificVisibility(taskVisibility)) {

                        // Query for specific task visibility
                        checkTaskSpecificVisibility(taskVisibility, finalQuery);

                        // Query for filter visibility
                        checkTaskFilterEnableList(taskVisibility, finalQuery);

                    }
                    if (!finalQuery.isEmpty()) {
                        if (logger.isDebugEnabled())
                            logger.debug("checkForProjectTaskTable finalQuery: {}, plain select :{} {}", finalQuery, plainSelect.getWhere(), plainSelect);

                        // remove last AND
                        finalQuery.replace(finalQuery.lastIndexOf(AND), finalQuery.lastIndexOf(AND) + AND.length(), "");

                        // Placeholders such as :userName stay as named parameters in the parsed
                        // expression and in the returned SQL; no values are bound here.
                        appendWhereClause(plainSelect, CCJSqlParserUtil.parseExpression(finalQuery.toString()));
                    }

                }

                // Same flow as checkForProjectTaskTable, applied to the projectVisibility object,
                // with RESPONSIBLE_ORG_VISIBILITY as the type that uses the customer's own values.
                // The conditions reach projects through their tasks' PROJECT_FK, task assignments
                // and workgroup mappings, and restrict the visited table's ID column.
                private void checkForProjectTable(CustomerInfo customerInfo, PlainSelect plainSelect, JSONObject additionalSettings) throws JSQLParserException {
                    JSONObject projectVisibility = additionalSettings.getJSONObject("projectVisibility");
                    StringBuilder finalQuery = new StringBuilder();
                    if (projectVisibility.getString("type") != null && projectVisibility.getString("type").equalsIgnoreCase("RESPONSIBLE_ORG_VISIBILITY")) {

                        // append business unit and workspace wise restriction
                        finalQuery.append("ID in " + "(select pt.PROJECT_FK from PROJECT_TASK pt inner join PROJECT p on p.ID=pt.PROJECT_FK  where  pt.ID in (select tam.PROJECT_TASK_FK from TASK_ACTION tam where ((tam.ASSIGNEE_TYPE='work_group' and tam.ASSIGNEE in (" + customerInfo.getBusinessUnitName() + ")))) OR pt.USER_FK=" + customerInfo.getUserId() + " union  SELECT pw.ID FROM PROJECT_WORKGROUP_MAPPING pw WHERE pw.WORKGROUP_FK in (" + customerInfo.getAllWorkspace() + ")) AND ");

                    } else if (isSpecificVisibility(projectVisibility)) {

                        // Query for specific project visibility
                        checkSpecificList(projectVisibility, finalQuery);

                        // Query for filter visibility
                        checkFilterEnableList(projectVisibility, finalQuery);

                    }
                    if (!finalQuery.isEmpty()) {
                        if (logger.isDebugEnabled())
                            logger.debug("checkForProjectTable finalQuery: {}, plain select :{} {}", finalQuery, plainSelect.getWhere(), plainSelect);
                        // remove last AND
                        finalQuery.replace(finalQuery.lastIndexOf(AND), finalQuery.lastIndexOf(AND) + AND.length(), "");

                        appendWhereClause(plainSelect, CCJSqlParserUtil.parseExpression(finalQuery.toString()));
                    }

                }

                // Builds an OR chain from DEPARTMENT, SKILL_SET and GEOGRAPHY, always in that
                // order whatever the list order, each tested directly against the visited task
                // table. Each piece ends with "or ", so whenever a piece was appended the last
                // "or" in the text is the trailing one, and the replace removes only that.
                // Example: ["SKILL_SET","DEPARTMENT"] gives " DEPARTMENT=:department or
                // SKILL_SET=:skill " followed by the AND separator.
                private void checkTaskFilterEnableList(JSONObject taskVisibility, StringBuilder finalQuery) {

                    List<String> filterEnabledList = getStringListFromJsonArray(taskVisibility.getJSONArray("filterEnabledList"));

                    if (!filterEnabledList.isEmpty()) {

                        StringBuilder filter = new StringBuilder();
                        if (filterEnabledList.contains("DEPARTMENT")) {
                            filter.append(" DEPARTMENT=:department or ");
                        }
                        if (filterEnabledList.contains("SKILL_SET")) {
                            filter.append(" SKILL_SET=:skill or ");
                        }
                        if (filterEnabledList.contains("GEOGRAPHY")) {
                            filter.append(" PROJECT_FK in (select p.ID from PROJECT p where p.GEOGRAPHY_L1_FK in (:geographyL1Id) or p.GEOGRAPHY_L2_FK in (:geographyL2Id)" + " or p.GEOGRAPHY_L3_FK in (:geographyL3Id) or p.GEOGRAPHY_L4_FK in (:geographyL4Id)) or ");
                        }
                        filter.replace(filter.lastIndexOf("or"), filter.lastIndexOf("or") + 2, "");

                        finalQuery.append(filter);
                        finalQuery.append(AND);

                        if (logger.isDebugEnabled())
                            logger.debug("checkTaskFilterEnableList Query : {}", finalQuery);
                    }
                }

                // Builds "ID in (select tam.PROJECT_TASK_FK from TASK_ACTION tam where ...)" with
                // one assignee test for each recognised entry of specificList (USER_NAME,
                // ROLE_NAME, VENDOR, WORKGROUP_NAME), joined by or. The trailing or is dropped the
                // same way as in the filter builder. With WORKGROUP_NAME, a union over
                // PROJECT_WORKGROUP_MAPPING for :wid follows. An empty list adds no fragment.
                private void checkTaskSpecificVisibility(JSONObject taskVisibility, StringBuilder finalQuery) {

                    List<String> specificList = getStringListFromJsonArray(taskVisibility.getJSONArray("specificList"));

                    if (!specificList.isEmpty()) {
                        StringBuilder query = new StringBuilder();

                        query.append("ID in (select tam.PROJECT_TASK_FK from TASK_ACTION tam where ");
                        if (specificList.contains("USER_NAME")) {
                            query.append(" (tam.ASSIGNEE_TYPE='users' and tam.ASSIGNEE=:userName) or ");
                        }
                        if (specificList.contains("ROLE_NAME")) {
                            query.append("(tam.ASSIGNEE_TYPE='roles' and tam.ASSIGNEE=:roleName) or ");
                        }
                        if (specificList.contains("VENDOR")) {
                            query.append("(tam.ASSIGNEE_TYPE='vendor' and tam.ASSIGNEE=:vendor) or ");
                        }
                        if (specificList.contains(WORKGROUP_NAME)) {
                            query.append("(tam.ASSIGNEE_TYPE='work_group' and tam.ASSIGNEE in (:workGroupName)) or ");
                        }

                        query.replace(query.lastIndexOf("or"), query.lastIndexOf("or") + 2, "");

                        query.append(")))");

                        if (specificList.contains(WORKGROUP_NAME)) {
                            query.append(" union all SELECT pw.ID FROM PROJECT_WORKGROUP_MAPPING pw WHERE pw.WORKGROUP_FK in (:wid) ");
                        }

                        finalQuery.append(query);
                        finalQuery.append(AND);

                        if (logger.isDebugEnabled())
                            logger.debug("checkTaskSpecificVisibility Query : {}", finalQuery);
                    }
                }

                // Project counterpart of checkTaskFilterEnableList. It uses the same three
                // filters, but tests them on the task (pt) and project (p) rows of a PROJECT_TASK
                // join and wraps them in "ID in (select pt.PROJECT_FK ...)", so a project
                // qualifies when any of its task rows matches.
                private void checkFilterEnableList(JSONObject projectVisibility, StringBuilder finalQuery) {
                    List<String> filterEnabledList = getStringListFromJsonArray(projectVisibility.getJSONArray("filterEnabledList"));
                    if (!filterEnabledList.isEmpty()) {
                        StringBuilder filter = new StringBuilder();
                        filter.append("ID in (select pt.PROJECT_FK from PROJECT_TASK pt inner join PROJECT p on p.ID=pt.PROJECT_FK where ");
                        if (filterEnabledList.contains("DEPARTMENT")) {
                            filter.append("pt.DEPARTMENT=:department or ");
                        }
                        if (filterEnabledList.contains("SKILL_SET")) {
                            filter.append("pt.SKILL_SET=:skill or ");
                        }
                        if (filterEnabledList.contains("GEOGRAPHY")) {
                            filter.append("p.GEOGRAPHY_L1_FK in (:geographyL1Id) or p.GEOGRAPHY_L2_FK in (:geographyL2Id) or" + " p.GEOGRAPHY_L3_FK in (:geographyL3Id) or p.GEOGRAPHY_L4_FK in (:geographyL4Id) or ");
                        }

                        // The GEOGRAPHY piece has "or" between its own four tests, but every piece
                        // still ends with "or ", so lastIndexOf lands on the trailing one.
                        filter.replace(filter.lastIndexOf("or"), filter.lastIndexOf("or") + 2, "");
                        filter.append(")");

                        finalQuery.append(filter);
                        finalQuery.append(AND);

                        if (logger.isDebugEnabled())
                            logger.debug("checkFilterEnableList Query : {}", finalQuery);
                    }
                }

                // Project counterpart of checkTaskSpecificVisibility. A project qualifies through
                // a task whose USER_FK is :userId, which is always tested, or through a task
                // assignment of a listed kind; WORKGROUP_NAME also adds a union over
                // PROJECT_WORKGROUP_MAPPING. Example: ["ROLE_NAME"] yields the userId test or a
                // roles assignee test on :roleName.
                private void checkSpecificList(JSONObject projectVisibility, StringBuilder finalQuery) {
                    List<String> specificList = getStringListFromJsonArray(projectVisibility.getJSONArray("specificList"));
                    if (!specificList.isEmpty()) {
                        StringBuilder query = new StringBuilder();
                        query.append("ID in (select pt.PROJECT_FK from PROJECT_TASK pt inner join PROJECT p on p.ID=pt.PROJECT_FK  where ((pt.USER_FK=:userId) or " + " pt.ID in (select tam.PROJECT_TASK_FK from TASK_ACTION tam where ");
                        if (specificList.contains("USER_NAME")) {
                            query.append(" (tam.ASSIGNEE_TYPE='users' and tam.ASSIGNEE=:userName) or ");
                        }
                        if (specificList.contains("ROLE_NAME")) {
                            query.append("(tam.ASSIGNEE_TYPE='roles' and tam.ASSIGNEE=:roleName) or ");
                        }
                        if (specificList.contains("VENDOR")) {
                            query.append("(tam.ASSIGNEE_TYPE='vendor' and tam.ASSIGNEE=:vendor) or ");
                        }
                        if (specificList.contains(WORKGROUP_NAME)) {
                            query.append("(tam.ASSIGNEE_TYPE='work_group' and tam.ASSIGNEE in (:workGroupName)) or ");
                        }
                        query.replace(query.lastIndexOf("or"), query.lastIndexOf("or") + 2, "");
                        query.append(")))");

                        if(specificList.contains(WORKGROUP_NAME)){
                            query.append(" union  SELECT pw.ID FROM PROJECT_WORKGROUP_MAPPING pw WHERE pw.WORKGROUP_FK in (:wid)");
                        }

                        finalQuery.append(query);
                        finalQuery.append(AND);

                        if (logger.isDebugEnabled())
                            logger.debug("checkSpecificList Query : {}", finalQuery);
                    }
                }

                // Case-insensitive test of the type key; a missing key throws JSONException from
                // getString.
                private boolean isSpecificVisibility(JSONObject visibility) {
                    return visibility.getString("type").equalsIgnoreCase("SPECIFIC_VISIBILITY");
                }

                // Copies the array's entries in order with getString. An empty array gives an
                // empty list, which the callers treat as no fragment.
                private static List<String> getStringListFromJsonArray(JSONArray jArray) throws JSONException {
                    List<String> returnList = new ArrayList<>();

                    for (int i = 0; i < jArray.length(); i++) {
                        String val = jArray.getString(i);
                        returnList.add(val);
                    }

                    return returnList;
                }

                // The match is case-sensitive, so "project" does not match. getName returns the
                // name part without any schema prefix.
                private boolean isProjectTable(Table table) {
                        if (logger.isDebugEnabled())
                            logger.debug("isProjectTable {}", table.getName());

                    return table.getName().equals(PROJECT_TABLE_NAME) || table.getName().equals(PROJECT_TASK_TABLE_NAME) || table.getName().equals(BACKTICK+PROJECT_TABLE_NAME + BACKTICK) || table.getName().equals(BACKTICK+PROJECT_TASK_TABLE_NAME+BACKTICK);
                }

                // Uses the internal schemas unless entityType is "external" (any case) and the
                // application defines external schemas, in which case those replace them. Every
                // schema entry whose name equals schemaName exactly is applied, so duplicate
                // entries add their conditions again, subject to appendWhereClause's duplicate
                // check.
                private void checkAoaEnabledOnSchema(String entityType, String schemaName, PlainSelect plainSelect, Table table, AoaApplicationHolder applicationHolder) {

                    List<AOASchemaHolder> aoaSchemaHolder = applicationHolder.getInternalSchema();

                    if (entityType.equalsIgnoreCase("external") && applicationHolder.getExternalSchema() != null) {
                        aoaSchemaHolder = applicationHolder.getExternalSchema();
                    }
                    for (AOASchemaHolder schemaHolder : aoaSchemaHolder) {

                        if (schemaHolder.getSchemaName().equals(schemaName)) {

                            logger.debug("schemaName matched: {}", schemaName);

                            checkAOAEnableOnTable(plainSelect, table, schemaHolder);

                        }

                    }
                }

                // A table matches an entity when its name equals the entity's sqlTableName
                // ignoring case, or equals it wrapped in backticks exactly. Entities without a
                // table name or without columns are skipped. Each column of a matching entity adds
                // one condition, ANDed in list order. A condition that cannot be built throws
                // IllegalArgumentException, which aborts the rewrite.
                private void checkAOAEnableOnTable(PlainSelect plainSelect, Table table, AOASchemaHolder schemaHolder) {

                    logger.debug("Query TableName name: {}, FullyQualifiedName:{} ", table.getName(), table.getFullyQualifiedName());

                    for (AoaEntityHolder entityHolder : schemaHolder.getEntities()) {

                        if (entityHolder.getSqlTableName() != null) {

                            if (table.getName().equalsIgnoreCase(entityHolder.getSqlTableName()) || table.getName().equals(BACKTICK + entityHolder.getSqlTableName()+BACKTICK)) {

                                if (entityHolder.getColumns() == null) {
                                    continue;
                                }
                                logger.debug("SqlTableName matched: {}", entityHolder.getSqlTableName());

                                List<AoaColumnHolder> columns = entityHolder.getColumns();
                                for (AoaColumnHolder columnHolder : columns) {

                                    try {
                                        appendWhereClause(plainSelect, fetchCondition(columnHolder, table));
                                    } catch (JSQLParserException e) {
                                        logger.debug("Error adding condition:", e);
                                        throw new IllegalArgumentException("AOA condition could not be applied on " + columnHolder.getSqlColumnName(), e);
                                    }
                                }

                            }
                        }

                    }
                }

                // Used for the single-value operators. The left side is a Column bound to the
                // visited Table, and the right side is inputValue converted by the column type, so
                // no text is parsed and STRING values become quoted literals.
                private ComparisonOperator makeCondition(ComparisonOperator operator, Table table, AoaColumnHolder columnHolder, String inputValue) {
                    operator.setLeftExpression(new Column(table, columnHolder.getSqlColumnName()));
                    operator.setRightExpression(convertToType(columnHolder.getType(), inputValue));

                    return operator;
                }

                // An input value starting with "$user." names a customer field. substring(6) drops
                // exactly that six-character prefix, so "$user.region" looks up "region" through
                // AOAFilterAspect.getCustomerInfoValue. The result is cast to String, so the field
                // must hold text. Other input values are used literally.
                private Expression fetchCondition(AoaColumnHolder columnHolder, Table table) throws JSQLParserException {

                    String inputValue = columnHolder.getInputValue();
                    if (inputValue.startsWith("$user.")) {
                        String userFieldName = inputValue.substring(6);
                        inputValue = (String) AOAFilterAspect.getCustomerInfoValue(userFieldName, customerInfo);
                    }

                    String type = columnHolder.getType();
                    String columnName = columnHolder.getSqlColumnName();

                    logger.debug("fetching Condition for column name: {}, type: {}, Operator: {}", columnName, type, columnHolder.getOperator());

                    return getWhereClauseForOperator(columnHolder, table, inputValue, type, columnName);
                }

                // For STRING, ENUM and VARCHAR (any case), removes spaces and both kinds of quote,
                // then quotes each comma-separated item: "a, b" becomes "'a','b'". Other types
                // pass through, so an INTEGER value "1,2" stays "1,2" inside the IN list. Only IN
                // and NIN use this.
                private String format(String inputValue, String type) {
                    if (type.equalsIgnoreCase("STRING") || type.equalsIgnoreCase("ENUM") || type.equalsIgnoreCase("VARCHAR")) {
                        inputValue = "'" + inputValue.replaceAll("[ '\"]", "").replace(",", "','") + "'";
                    }
                    return inputValue;
                }

                // Operator names are matched after upper-casing. IN and NIN are built as text and
                // parsed, qualified with the table's alias when it has one and otherwise with its
                // fully qualified name; the other operators are built as expression objects. BW
                // needs exactly two comma-separated values: "10,20" gives BETWEEN 10 AND 20 for an
                // INTEGER column, while "10" or "10,20,30" throw. Unknown operators also throw,
                // and every JSQLParserException is rethrown wrapped.
                private Expression getWhereClauseForOperator(AoaColumnHolder columnHolder, Table table, String inputValue, String type, String columnName) throws JSQLParserException {

                    try {
                        return switch (columnHolder.getOperator().toUpperCase()) {
                            case "IN" -> CCJSqlParserUtil.parseCondExpression((table.getAlias() != null ? table.getAlias().getName() : table.getFullyQualifiedName()) + "." + columnName + " in (" + format(inputValue, type) + ")");
                            case "NIN" -> CCJSqlParserUtil.parseCondExpression((table.getAlias() != null ? table.getAlias().getName() : table.getFullyQualifiedName()) + "." + columnName + " not in (" + format(inputValue, type) + ")");
                            case "EQ" -> makeCondition(new EqualsTo(), table, columnHolder, inputValue);
                            case "NEQ" -> makeCondition(new NotEqualsTo(), table, columnHolder, inputValue);
                            case "BW" -> {
                                if (inputValue.contains(",")) {
                                    String[] values = inputValue.split(",");
                                    if (values.length == 2) {
                                        Between between = new Between();
                                        between.setLeftExpression(new Column(table, columnHolder.getSqlColumnName()));
                                        between.setBetweenExpressionStart(convertToType(type, values[0]));
                                        between.setBetweenExpressionEnd(convertToType(type, values[1]));
                                        yield between;
                                    } else {
                                        logger.debug("Invalid BETWEEN condition. Expected two values separated by comma. columnName: {}", columnName);
                                        throw new JSQLParserException("Invalid BETWEEN condition. Expected two values separated by comma. columnName:" + columnName);
                                    }
                                } else {
                                    logger.debug("Invalid BETWEEN condition. Expected two values separated by comma.columnName: {}", columnName);
                                    throw new JSQLParserException("Invalid BETWEEN condition. Expected two values separated by comma.columnName:" + columnName);
                                }
                            }
                            case "GT" -> makeCondition(new GreaterThan(), table, columnHolder, inputValue);
                            case "LT" -> makeCondition(new MinorThan(), table, columnHolder, inputValue);
                            case "LTEQ" -> makeCondition(new MinorThanEquals(), table, columnHolder, inputValue);
                            case "GTEQ" -> makeCondition(new GreaterThanEquals(), table, columnHolder, inputValue);
                            default -> throw new JSQLParserException("Unsupported operator");
                        };
                    } catch (JSQLParserException e) {
                        logger.debug("Unsupported operator: columnName: {}", columnName, e);
                        throw new JSQLParserException(e);
                    }
                }

                // Converts the text for the column type, named case-insensitively. BOOLEAN becomes
                // 0 only for the exact text "false" and 1 for anything else, "FALSE" included.
                // DATE is parsed with a pattern whose Z is a literal, so the time is read in the
                // JVM's default time zone. Text that does not fit the pattern falls back to a
                // string literal, as do STRING and unknown types.
                private Expression convertToType(String type, String value) {
                    switch (type.toUpperCase()) {
                        case "INTEGER":
                        case "LONG":
                            return new LongValue(value);
                        case "DOUBLE":
                            return new DoubleValue(value);
                        case "BOOLEAN":
                            if(value.equals("false")){
                                return new LongValue(0L);
                            }
                            return new LongValue(1L);
                        case "DATE":
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            try {
                                Date dt = sdf.parse(value);
                                return new DateValue(new java.sql.Date(dt.getTime()));
                            } catch (ParseException e) {
                                logger.debug("Error while parsing: ", e);
                                return new StringValue(value);
                            }
                        case "STRING":
                        default:
                            return new StringValue(value);
                    }
                }

                // Example of the duplicate walk: an existing WHERE "A AND B AND C" is held as ((A
                // AND B) AND C), so C, then B, then A are compared by text with the new condition.
                // A match anywhere else, such as inside an OR or a parenthesis, does not count.
                private void appendWhereClause(PlainSelect plainSelect, Expression customWhereCondition) {
                    Expression existingWhere = plainSelect.getWhere();

                        logger.debug("Appending where clause: existing where: {} , new condition: {}", existingWhere, customWhereCondition);

                    if (existingWhere != null) {
                        // already there only as a whole condition joined with AND, not as a part of one
                        boolean present = false;
                        for (Expression where = existingWhere; where != null && !present; where = where instanceof AndExpression andWhere ? andWhere.getLeftExpression() : null) {
                            present = (where instanceof AndExpression andWhere ? andWhere.getRightExpression() : where).toString().equals(customWhereCondition.toString());
                        }
                        if (!present) {
                            // Combine existing and custom condition with AND; an OR in parentheses, so that AND joins all of it
                            AndExpression andExpression = new AndExpression(existingWhere instanceof OrExpression ? new Parenthesis(existingWhere) : existingWhere,
                                    customWhereCondition instanceof OrExpression ? new Parenthesis(customWhereCondition) : customWhereCondition);
                            plainSelect.setWhere(andExpression);
                        }
                    } else {
                        // No existing where clause, just set the custom where condition
                        plainSelect.setWhere(customWhereCondition);
                    }
                }

            };

            // Parse errors propagate to the caller as JSQLParserException; the parsed tree is what
            // the visitor edits.
            Statement st = CCJSqlParserUtil.parse(sqlQuery);

            // Walks the statement and rewrites each plain select in place, so st holds the
            // filtered query afterwards.
            st.accept(tablesNamesFinder);
            // For source "x101" (any case), the two placeholders are appended as literal text
            // after the printed statement; nothing here fills them in.
            if (source != null && source.equalsIgnoreCase("x101")) {
                return st + " LIMIT $lLimit, $uLimit";
            }
            return st.toString();
        } else {
            // With any required argument null, the text is returned as given, without parsing.
            return sqlQuery;
        }
    }

}
