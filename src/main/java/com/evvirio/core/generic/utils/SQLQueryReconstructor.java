/*
 * Rewrites a SELECT written against virtual column names into SQL over real tables, guided by a
 * JSON document of column mappings, join definitions and default filters. reconstructQuery fills
 * four static maps from the JSON, parses the flat query with JSqlParser, and resolves every
 * expression to real column text, giving each join its own alias such as TABLE_1. It then writes
 * FROM, the JOINs, WHERE, the default filters, GROUP BY, HAVING, ORDER BY and LIMIT as text. That
 * text is parsed again by ensureAliasesInQuery (skipped for self joins),
 * addMinimumProjectionColumns and adjustGroupByAndOrderBy. The shared static maps are replaced at
 * the start of each reconstructQuery, so one reconstruction must finish before the next one
 * starts.
 */
package com.evvirio.core.generic.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.ExtractExpression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.GroupByElement;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperation;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.util.deparser.ExpressionDeParser;
import net.sf.jsqlparser.util.deparser.SelectDeParser;

/**
 * Stateless from the caller's view: every public entry point takes its input as arguments, but
 * reconstructQuery keeps its working data in the static fields below while it runs.
 */
public class SQLQueryReconstructor {

	/**
	 * Maps a virtual column name to "TABLE.COLUMN", or to "TABLE.COLUMN:joinId" when the column is
	 * reached through a join. Every reader splits on ":" and takes the part after the dot as the
	 * bare column.
	 */
	private static Map<String, String> columnMap = new HashMap<>();
	/**
	 * Maps a join id from joinDefinitions to its relationship. Only ids found here produce JOIN
	 * text.
	 */
	private static Map<String, TableRelationship> relationshipMap = new HashMap<>();
	/**
	 * Maps a join id to the alias of the table it joins, for example "5" to "EMPLOYEE_1".
	 * resolvePlainSelect also stores subquery table names here, mapped to their alias. The join
	 * writer skips those entries because relationshipMap has no key for them.
	 */
	private static Map<String, String> tableAliases = new HashMap<>();
	/**
	 * Filters from the JSON that are always ANDed into the outer WHERE, in the order they are
	 * listed.
	 */
	private static List<FilterDefinition> defaultFilters = new ArrayList<>();

	/**
	 * jsonString must hold the arrays extractedColumns, joinDefinitions and defaultFilters. A
	 * missing array yields no entries. flatQuery must parse to a single PlainSelect. mainEntity is
	 * written after FROM and becomes the FROM table of WHERE subqueries. minimumProjectionColumns
	 * is a list of maps keyed "column_name" and "display_name". The result is the SQL as printed
	 * by JSqlParser after the last pass.
	 */
	public static String reconstructQuery(String jsonString, List<Map<String, String>> minimumProjectionColumns, String flatQuery, String mainEntity)
			throws Exception {
		
		// Reset the state for each query reconstruction
		columnMap = new HashMap<>();
		relationshipMap = new HashMap<>();
		tableAliases = new HashMap<>();
		defaultFilters = new ArrayList<>();

		// The maps must be filled before anything is resolved, because every resolution step reads
		// columnMap and relationshipMap.
		populateMapsFromJson(jsonString);

		Select select = parseFlatQuery(flatQuery);
		// A top-level UNION or other set operation is not a PlainSelect, so this cast throws
		// ClassCastException.
		PlainSelect parsedQuery = (PlainSelect) select.getSelectBody();

		// Set when a join whose source and target table are the same is written. It later decides
		// whether ensureAliasesInQuery runs.
		boolean isSelfJoin = false;

		StringBuilder reconstructedQuery = new StringBuilder("SELECT ");
		List<SelectItem> selectItems = parsedQuery.getSelectItems();

		Set<String> addedColumns = new HashSet<>();

		// This stays 1 in this method for every resolve call, because Java passes the int by
		// value. Alias numbers therefore come from 1 plus the size of tableAliases inside
		// resolveExpressionToActualColumn: the first join seen gets _1 and the second gets _2.
		int aliasCounter = 1;

		// Only a bare star and expression items are written. Any other SelectItem kind, such as a
		// table-qualified star, is left out of the select list.
		for (SelectItem item : selectItems) {
			if (item instanceof AllColumns) {
				reconstructedQuery.append("*").append(", ");
			} else if (item instanceof SelectExpressionItem) {
				SelectExpressionItem selectExpressionItem = (SelectExpressionItem) item;
				Expression expression = selectExpressionItem.getExpression();
				String alias = (selectExpressionItem.getAlias() != null) ? selectExpressionItem.getAlias().getName() : null;

				// Besides returning the text, this registers an alias in tableAliases for every
				// joined column it meets. That is how the JOIN loop below learns which joins are
				// needed.
				String actualColumn = resolveExpressionToActualColumn(expression, tableAliases, aliasCounter);

				// Items are compared by their resolved text, so two virtual names that map to the
				// same real column are written once, with the alias of the first.
				if (!addedColumns.contains(actualColumn)) {
					reconstructedQuery.append(actualColumn).append((alias != null) ? " AS " + alias : "").append(", ");
					addedColumns.add(actualColumn);
				}
			}
		}

		// Removes the ", " after the last item. A parsed SELECT always has at least one item, so
		// two characters are always there to cut.
		reconstructedQuery.setLength(reconstructedQuery.length() - 2);

		// the joins that the default filters, WHERE, HAVING, GROUP BY and ORDER BY need get their aliases now, so that
		// they are written after FROM with those of the select list
		List<Column> clauseColumns = new ArrayList<>();
		// Default filters are keyed by their virtual name, so wrapping them in a Column lets the
		// same resolver register their joins.
		defaultFilters.forEach(filter -> clauseColumns.add(new Column(filter.getColumnName())));
		List<Expression> clauseExpressions = new ArrayList<>();
		clauseExpressions.add(parsedQuery.getWhere());
		clauseExpressions.add(parsedQuery.getHaving());
		if (parsedQuery.getGroupBy() != null) {
			clauseExpressions.addAll(parsedQuery.getGroupBy().getGroupByExpressions());
		}
		if (parsedQuery.getOrderByElements() != null) {
			parsedQuery.getOrderByElements().forEach(orderByElement -> clauseExpressions.add(orderByElement.getExpression()));
		}
		// The visitor gathers every Column node in each clause, including those nested inside
		// functions and comparisons, so that their joins are known before FROM is written.
		for (Expression clauseExpression : clauseExpressions) {
			if (clauseExpression != null) {
				clauseExpression.accept(new ExpressionVisitorAdapter() {
					@Override
					public void visit(Column column) {
						clauseColumns.add(column);
					}
				});
			}
		}
		// The returned text is discarded. Only the alias entries this adds to tableAliases matter
		// here.
		for (Column clauseColumn : clauseColumns) {
			resolveExpressionToActualColumn(clauseColumn, tableAliases, aliasCounter);
		}

		// Holds table names and aliases already present after FROM, so the same table or alias is
		// not joined twice.
		Set<String> addedTables = new HashSet<>();

		reconstructedQuery.append(" FROM ").append(mainEntity);

		addedTables.add(mainEntity);

		StringBuilder joinClause = new StringBuilder();
		// HashMap iteration order decides the order of the JOIN clauses, not the order in which
		// columns were first used.
		for (Map.Entry<String, String> entry : tableAliases.entrySet()) {
			String joinId = entry.getKey();
			String alias = entry.getValue();
			TableRelationship relationship = relationshipMap.get(joinId);

			if (relationship == null) {
				continue; // a table of a subquery, not a join
			}

			// A relationship through an intermediate table becomes two joins: the source table to
			// the intermediate table on the left column, then the intermediate table to the
			// aliased target on the right column. The intermediate alias takes the next value of
			// the local counter, so the first one is named like NAME_1.
			if (relationship.getIntermediateTableName() != null) {
				String intermediateAlias = relationship.getIntermediateTableName() + "_" + (aliasCounter++);
				joinClause.append(" ").append(relationship.getJoinType()).append(" JOIN ").append(relationship.getIntermediateTableName())
						.append(" AS ").append(intermediateAlias).append(" ON ").append(relationship.getFromTable()).append(".")
						.append(relationship.getFromColumn()).append(" = ").append(intermediateAlias).append(".")
						.append(relationship.getIntermediateTableLeftColumnName());

				joinClause.append(" ").append(relationship.getJoinType()).append(" JOIN ").append(relationship.getToTable()).append(" AS ")
						.append(alias).append(" ON ").append(intermediateAlias).append(".")
						.append(relationship.getIntermediateTableRightColumnName()).append(" = ").append(alias).append(".")
						.append(relationship.getToColumn());

				addedTables.add(relationship.getIntermediateTableName());
				addedTables.add(relationship.getToTable());
			} else {
				// In a self join the target has the same table name as the source, so only the
				// alias tells them apart. The ON clause compares the unaliased source with the
				// alias, for example EMPLOYEE.REPORTING_MANAGER = EMPLOYEE_1.ID.
				if (relationship.getFromTable().equals(relationship.getToTable())) {
					isSelfJoin = true;

					if (!addedTables.contains(alias)) {
						joinClause.append(" ").append(relationship.getJoinType()).append(" JOIN ").append(relationship.getFromTable())
								.append(" AS ").append(alias).append(" ON ").append(relationship.getFromTable()).append(".")
								.append(relationship.getFromColumn()).append(" = ").append(alias).append(".")
								.append(relationship.getToColumn());
						addedTables.add(alias);
					}
				} else {
					if (!addedTables.contains(relationship.getFromTable())) {
						// the source table comes in under its own name, by the relation that leads to it from a table in the query
						for (TableRelationship link : relationshipMap.values()) {
							if (link.getToTable().equals(relationship.getFromTable()) && addedTables.contains(link.getFromTable())) {
								joinClause.append(" ").append(link.getJoinType()).append(" JOIN ").append(link.getToTable())
										.append(" ON ").append(link.getFromTable()).append(".").append(link.getFromColumn())
										.append(" = ").append(link.getToTable()).append(".").append(link.getToColumn());
								break;
							}
						}
						addedTables.add(relationship.getFromTable());
					}

					// each join to the table has an alias of its own
					if (!addedTables.contains(alias)) {
						joinClause.append(" ").append(relationship.getJoinType()).append(" JOIN ").append(relationship.getToTable())
								.append(" AS ").append(alias).append(" ON ").append(relationship.getFromTable()).append(".")
								.append(relationship.getFromColumn()).append(" = ").append(alias).append(".")
								.append(relationship.getToColumn());
						// Both the table name and the alias are recorded, so later source-table
						// checks see this table as present.
						addedTables.add(relationship.getToTable());
						addedTables.add(alias);
					}
				}
			}
		}

		// The JOIN clauses are written directly after FROM and before any WHERE text.
		reconstructedQuery.append(joinClause);

		if (parsedQuery.getWhere() != null) {
			// Subqueries inside WHERE are rewritten in place first, so that handleWhereClause,
			// which prints the tree, prints the rewritten subqueries.
			handleSubqueries(parsedQuery.getWhere(), mainEntity, tableAliases, aliasCounter);
			handleWhereClause(parsedQuery.getWhere(), tableAliases, reconstructedQuery, addedTables, aliasCounter);
		}

		// Default filters join the user condition with AND. They open WHERE themselves only when
		// the flat query had none.
		if (!defaultFilters.isEmpty()) {
			if (parsedQuery.getWhere() == null) {
				reconstructedQuery.append(" WHERE ");
			} else {
				reconstructedQuery.append(" AND ");
			}
			appendDefaultFilters(reconstructedQuery, tableAliases, aliasCounter);
		}

		// GROUP BY columns were registered by the pre-pass, so resolving them again yields the
		// same aliases as in the select list.
		GroupByElement groupBy = parsedQuery.getGroupBy();
		if (groupBy != null) {
			reconstructedQuery.append(" GROUP BY ");
			for (Expression groupByExpr : groupBy.getGroupByExpressions()) {
				String actualColumn = resolveExpressionToActualColumn(groupByExpr, tableAliases, aliasCounter);
				reconstructedQuery.append(actualColumn).append(", ");
			}
			reconstructedQuery.setLength(reconstructedQuery.length() - 2);
		}

		if (parsedQuery.getHaving() != null) {
			handleHavingClause(parsedQuery.getHaving(), tableAliases, reconstructedQuery, addedTables, aliasCounter);
		}

		if (parsedQuery.getOrderByElements() != null) {
			handleOrderByClause(parsedQuery.getOrderByElements(), tableAliases, reconstructedQuery, addedTables, aliasCounter);
		}

		// Only the row count is carried into the text.
		if (parsedQuery.getLimit() != null) {
			reconstructedQuery.append(" LIMIT ").append(parsedQuery.getLimit().getRowCount());
		}
		System.out.println("Before alias parsing: " + reconstructedQuery.toString());
		// ensureAliasesInQuery maps each table name to the alias of its last join. With FROM
		// EMPLOYEE and JOIN EMPLOYEE AS EMPLOYEE_1, every EMPLOYEE.x, including the source side of
		// the ON clause, would turn into EMPLOYEE_1.x. That pass is therefore skipped here.
		if (isSelfJoin) {
			System.out.println("Self-join detected, returning query without alias parsing.");
			String finalQuery = reconstructedQuery.toString();
			String queryWithMinimumProjection = addMinimumProjectionColumns(finalQuery, minimumProjectionColumns);
			return adjustGroupByAndOrderBy(queryWithMinimumProjection);
		}

		// In the non-self-join path, columns written as TABLE.COLUMN are first switched to the
		// alias of their table, and then the projection and grouping passes run on the result.
		String finalQuery = ensureAliasesInQuery(reconstructedQuery.toString());
		String queryWithMinimumProjection = addMinimumProjectionColumns(finalQuery, minimumProjectionColumns);
		return adjustGroupByAndOrderBy(queryWithMinimumProjection);
	}

	/**
	 * Parses sql and makes every GROUP BY expression appear in both the select list and ORDER BY.
	 * Matching is by printed text. For example, with SELECT COUNT(X) AS n ... GROUP BY
	 * DEPT_1.NAME, DEPT_1.NAME is added to the select list and appended to ORDER BY with no
	 * direction. Any failure becomes an IllegalArgumentException.
	 */
	public static String adjustGroupByAndOrderBy(String sql) {

		try {

			Select select = (Select) CCJSqlParserUtil.parse(sql);
			PlainSelect plainSelect = (PlainSelect) select.getSelectBody();

			List<Expression> groupByColumns = (plainSelect.getGroupBy() != null)
					? plainSelect.getGroupBy().getGroupByExpressions()
					: new ArrayList<>();

			// Aliased items are known only by their alias name, so an item written "X AS y" does
			// not count as X when GROUP BY X is checked.
			Set<String> selectColumnNames = plainSelect.getSelectItems().stream()
					.filter(item -> item instanceof SelectExpressionItem)
					.map(item -> (SelectExpressionItem) item)
					.map(item -> item.getAlias() != null ? item.getAlias().getName()
							: item.getExpression().toString())
					.collect(Collectors.toSet());

			Set<String> orderByColumnNames = (plainSelect.getOrderByElements() != null)
					? plainSelect.getOrderByElements().stream()
					.map(OrderByElement::getExpression)
					.map(Expression::toString)
					.collect(Collectors.toSet())
					: new HashSet<>();

			// Added select items carry no alias.
			for (Expression groupByColumn : groupByColumns) {
				String columnName = groupByColumn.toString();
				if (!selectColumnNames.contains(columnName)) {
					SelectExpressionItem selectItem = new SelectExpressionItem(groupByColumn);
					plainSelect.addSelectItems(selectItem);
				}
			}

			// A query without ORDER BY gets an empty list so that the loop below can append to it.
			if (plainSelect.getOrderByElements() == null) {
				plainSelect.setOrderByElements(new ArrayList<>());
			}

			for (Expression groupByColumn : groupByColumns) {
				String columnName = groupByColumn.toString();
				if (!orderByColumnNames.contains(columnName)) {
					OrderByElement orderByElement = new OrderByElement();
					orderByElement.setExpression(groupByColumn);
					plainSelect.getOrderByElements().add(orderByElement);
				}
			}

			System.out.println(select.toString());
			return select.toString();

		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException("Query could not be parsed: " + sql, e);
		}
	}

	/**
	 * Appends the required columns of the FROM table to the select list, unless the query has
	 * GROUP BY or a top-level aggregate. Each added column is qualified by the FROM table's alias
	 * or name. It returns the printed query, or null when the query cannot be parsed.
	 */
	private static String addMinimumProjectionColumns(String query, List<Map<String, String>> minimumProjectionColumns) {
		try {
			Select select = (Select) CCJSqlParserUtil.parse(query);
			SelectBody selectBody = select.getSelectBody();

			if (selectBody instanceof PlainSelect) {
				PlainSelect plainSelect = (PlainSelect) selectBody;

				// Get the primary entity name from the FROM clause
				String primaryEntityAlias = null;
				// If FROM is not a plain table, the alias stays null and new columns are built
				// with a table of null name.
				if (plainSelect.getFromItem() instanceof Table) {
					Table primaryTable = (Table) plainSelect.getFromItem();
					primaryEntityAlias = primaryTable.getAlias() != null ? primaryTable.getAlias().getName()
							: primaryTable.getName();
				}

				// Only add minimum projection columns if there's no GROUP BY clause and no aggregated functions
				if (plainSelect.getGroupBy() == null && !hasAggregatedFunctions(plainSelect)) {
					// Existing columns are compared by bare column name only, so DEPT_1.ID already
					// present means ID is not added again.
					List<String> existingColumns = new ArrayList<>();

					for (SelectItem selectItem : plainSelect.getSelectItems()) {
						if (selectItem instanceof SelectExpressionItem) {
							SelectExpressionItem selectExpressionItem = (SelectExpressionItem) selectItem;
							Expression expression = selectExpressionItem.getExpression();

							if (expression instanceof Column) {
								Column column = (Column) expression;
								existingColumns.add(column.getColumnName());
							}
						}
					}

					// If star is present, remove all existing columns
					boolean hasStar = plainSelect.getSelectItems().stream()
							.anyMatch(selectItem -> selectItem instanceof AllColumns);

					// A star is replaced by the minimum columns, and the other select items are
					// removed along with it.
					if (hasStar) {
						plainSelect.getSelectItems().clear();
					}

					for (Map<String, String> column : minimumProjectionColumns) {
						// The entries built in main default missing keys to empty strings. Callers
						// that build the list themselves must supply both keys.
						String columnName = column.get("column_name");
						String displayName = column.get("display_name");

						if (!existingColumns.contains(columnName)) {
							Column newColumn = new Column(new Table(primaryEntityAlias), columnName);
							SelectExpressionItem selectExpressionItem = new SelectExpressionItem(newColumn);
							// The display name is wrapped in backticks, so it is printed as a
							// quoted alias even if it holds spaces.
							selectExpressionItem.setAlias(new Alias("`" + displayName + "`"));
							plainSelect.addSelectItems(selectExpressionItem);
						}
					}
				}
			}

			return select.toString();

		} catch (JSQLParserException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Only the top-level expression of each select item is checked. ROUND(AVG(x)) is a ROUND call
	 * and does not count as aggregated.
	 */
	private static boolean hasAggregatedFunctions(PlainSelect plainSelect) {
		for (SelectItem selectItem : plainSelect.getSelectItems()) {
			if (selectItem instanceof SelectExpressionItem) {
				SelectExpressionItem selectExpressionItem = (SelectExpressionItem) selectItem;
				if (isAggregatedFunction(selectExpressionItem.getExpression())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The name is upper-cased first, so count(...) and COUNT(...) both match. Only these five
	 * names are recognised.
	 */
	private static boolean isAggregatedFunction(Expression expression) {
		if (expression instanceof net.sf.jsqlparser.expression.Function) {
			net.sf.jsqlparser.expression.Function function = (net.sf.jsqlparser.expression.Function) expression;
			String functionName = function.getName().toUpperCase();
			return functionName.equals("COUNT") || functionName.equals("SUM") || functionName.equals("AVG")
					|| functionName.equals("MIN") || functionName.equals("MAX");
		}
		return false;
	}

	/**
	 * Writes each default filter as "column op 'value'", joined by AND. Callers call it only when
	 * the list is non-empty, because the final trim always cuts five characters. A filter whose
	 * name has no columnMap entry throws IllegalArgumentException.
	 */
	private static void appendDefaultFilters(StringBuilder query, Map<String, String> tableAliases, int aliasCounter) {
		for (FilterDefinition filter : defaultFilters) {
			String columnMapping = columnMap.get(filter.getColumnName());
			if (columnMapping == null) {
				throw new IllegalArgumentException("Column mapping not found for: " + filter.getColumnName());
			}

			String[] mappingParts = columnMapping.split(":");
			String actualColumn = mappingParts[0];
			String joinId = mappingParts.length > 1 ? mappingParts[1] : null;

			if (joinId != null) {
				if (!tableAliases.containsKey(joinId)) {
					// The pre-pass in reconstructQuery has normally registered this join already.
					// This branch numbers only a join that pass did not meet, using the local copy
					// of the counter.
					tableAliases.put(joinId, relationshipMap.get(joinId).getToTable() + "_" + aliasCounter++);
				}
				// The mapped column must have the form TABLE.COLUMN. The part after the first dot
				// is re-qualified with the alias, and a value without a dot makes index 1 throw.
				actualColumn = tableAliases.get(joinId) + "." + actualColumn.split("\\.")[1];
			}

			query.append(actualColumn).append(" ").append(filter.getSqlOperator());

			// IS NULL and IS NOT NULL take no operand. Every other value is quoted, with
			// backslashes doubled and single quotes doubled, so it's becomes 'it''s'.
			if (!filter.getOperator().equals("null") && !filter.getOperator().equals("notnull")) {
				query.append(" '").append(filter.getValue().replace("\\", "\\\\").replace("'", "''")).append("'");
			}

			query.append(" AND ");
		}
		query.setLength(query.length() - 5); // Removing the last " AND"
	}

	/**
	 * Finds each SubSelect in the expression tree and rewrites its PlainSelect in place through
	 * processPlainSelect. The visitor method cannot throw checked exceptions, so parser errors are
	 * wrapped in RuntimeException.
	 */
	private static void handleSubqueries(Expression expression, String mainEntity, Map<String, String> tableAliases,
			int aliasCounter) {
		expression.accept(new ExpressionVisitorAdapter() {
			public void visit(SubSelect subSelect) {
				PlainSelect subSelectBody = (PlainSelect) subSelect.getSelectBody();
				try {
					processPlainSelect(subSelectBody, mainEntity, tableAliases, aliasCounter);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/**
	 * Rewrites one subquery in place. Select items, WHERE, GROUP BY, ORDER BY and HAVING are each
	 * resolved to text and parsed back into expression nodes, so the printed subquery shows real
	 * columns and aliases. Any joins this registers are written by the outer query's join logic,
	 * not inside the subquery.
	 */
	private static void processPlainSelect(PlainSelect plainSelect, String mainEntity,
			Map<String, String> tableAliases, int aliasCounter) throws Exception {
		if (plainSelect.getSelectItems() != null) {
			for (SelectItem item : plainSelect.getSelectItems()) {
				if (item instanceof SelectExpressionItem) {
					SelectExpressionItem selectExpressionItem = (SelectExpressionItem) item;
					Expression expression = selectExpressionItem.getExpression();
					String resolvedColumn = resolveExpressionToActualColumn(expression, tableAliases, aliasCounter);
					selectExpressionItem.setExpression(CCJSqlParserUtil.parseExpression(resolvedColumn));
				}
			}
		}

		if (plainSelect.getFromItem() instanceof Table) {
			Table fromTable = (Table) plainSelect.getFromItem();
			// The subquery's FROM table is renamed to the main entity, whatever name the flat
			// query gave it.
			fromTable.setName(mainEntity);
		}

		if (plainSelect.getWhere() != null) {
			Expression whereExpression = plainSelect.getWhere();
			// Nested subqueries are rewritten first, so the resolved WHERE text below already
			// contains their final form.
			handleSubqueries(whereExpression, mainEntity, tableAliases, aliasCounter);
			String resolvedWhere = resolveExpressionToActualColumn(whereExpression, tableAliases, aliasCounter);
			plainSelect.setWhere(CCJSqlParserUtil.parseCondExpression(resolvedWhere));
		}

		if (plainSelect.getGroupBy() != null) {
			GroupByElement groupBy = plainSelect.getGroupBy();
			for (int i = 0; i < groupBy.getGroupByExpressions().size(); i++) {
				Expression groupByExpr = groupBy.getGroupByExpressions().get(i);
				String resolvedColumn = resolveExpressionToActualColumn(groupByExpr, tableAliases, aliasCounter);
				groupBy.getGroupByExpressions().set(i, CCJSqlParserUtil.parseExpression(resolvedColumn));
			}
		}

		if (plainSelect.getOrderByElements() != null) {
			for (OrderByElement orderByElement : plainSelect.getOrderByElements()) {
				Expression expression = orderByElement.getExpression();
				String resolvedColumn = resolveExpressionToActualColumn(expression, tableAliases, aliasCounter);
				orderByElement.setExpression(CCJSqlParserUtil.parseExpression(resolvedColumn));
			}
		}

		if (plainSelect.getHaving() != null) {
			Expression havingExpression = plainSelect.getHaving();
			String resolvedHaving = resolveExpressionToActualColumn(havingExpression, tableAliases, aliasCounter);
			plainSelect.setHaving(CCJSqlParserUtil.parseCondExpression(resolvedHaving));
		}
	}

	/**
	 * Turns an expression into SQL text with virtual columns replaced by real ones, recursing
	 * through functions, CASE, binary operators, parentheses, IN, BETWEEN, LIKE, IS NULL, EXISTS,
	 * subqueries and EXTRACT. Any other node, such as a literal, is printed unchanged. Adding an
	 * alias to tableAliases for each new join id is a side effect the callers rely on.
	 */
	private static String resolveExpressionToActualColumn(Expression expression, Map<String, String> tableAliases, int aliasCounter) {
        System.out.println("Resolving expression: " + expression);
        if (expression instanceof net.sf.jsqlparser.expression.Function) {
            net.sf.jsqlparser.expression.Function function = (net.sf.jsqlparser.expression.Function) expression;
            String functionName = function.getName();
            ExpressionList parameters = function.getParameters();
            StringBuilder resolvedFunction = new StringBuilder(functionName + "(");

            // Only the DISTINCT flag is carried over. The function is rebuilt from its name and
            // its resolved parameters.
            if (function.isDistinct()) {
                resolvedFunction.append("DISTINCT ");
            }

            if (parameters != null) {
                for (Expression param : parameters.getExpressions()) {
                    String resolvedParam = resolveExpressionToActualColumn(param, tableAliases, aliasCounter);
                    resolvedFunction.append(resolvedParam).append(", ");
                }
                resolvedFunction.setLength(resolvedFunction.length() - 2); // Remove the last ", "
            }
            resolvedFunction.append(")");
            System.out.println("Resolved function: " + resolvedFunction);
            return resolvedFunction.toString();
        } else if (expression instanceof CaseExpression) {
            CaseExpression caseExpression = (CaseExpression) expression;
            StringBuilder resolvedCase = new StringBuilder("CASE ");
            // A simple CASE has a switch value that is compared with each WHEN value. A searched
            // CASE has none, so nothing is written before the first WHEN.
            if (caseExpression.getSwitchExpression() != null) {
                resolvedCase.append(resolveExpressionToActualColumn(caseExpression.getSwitchExpression(), tableAliases, aliasCounter)).append(" ");
            }
            for (WhenClause whenClause : caseExpression.getWhenClauses()) {
                String resolvedWhen = resolveExpressionToActualColumn(whenClause.getWhenExpression(), tableAliases, aliasCounter);
                String resolvedThen = resolveExpressionToActualColumn(whenClause.getThenExpression(), tableAliases, aliasCounter);
                resolvedCase.append("WHEN ").append(resolvedWhen).append(" THEN ").append(resolvedThen).append(" ");
            }
            if (caseExpression.getElseExpression() != null) {
                String resolvedElse = resolveExpressionToActualColumn(caseExpression.getElseExpression(), tableAliases, aliasCounter);
                resolvedCase.append("ELSE ").append(resolvedElse).append(" ");
            }
            resolvedCase.append("END");
            System.out.println("Resolved case expression: " + resolvedCase);
            return resolvedCase.toString();
        } else if (expression instanceof Column) {
            String columnName = ((Column) expression).getColumnName();
            String columnMapping = getColumnMapping(columnName);
            // A name with no mapping is returned bare, and any table qualifier written in the flat
            // query is dropped. This covers select aliases that are reused in ORDER BY.
            if (columnMapping == null) {
                return columnName;
            }

            String[] mappingParts = columnMapping.split(":");
            String actualColumn = mappingParts[0];
            String joinId = mappingParts.length > 1 ? mappingParts[1] : null;

            if (joinId != null) {
                if (!tableAliases.containsKey(joinId)) {
                    // numbered past the aliases already given, as the counter is this call's own copy
                    tableAliases.put(joinId, relationshipMap.get(joinId).getToTable() + "_" + (aliasCounter + tableAliases.size()));
                }
                // The alias replaces the table part of the mapping. For example, "DEPT.NAME" under
                // alias DEPT_1 becomes DEPT_1.NAME.
                actualColumn = tableAliases.get(joinId) + "." + actualColumn.split("\\.")[1];
            }
            System.out.println("Resolved column: " + actualColumn);
            return actualColumn;
        } else if (expression instanceof BinaryExpression) {
            BinaryExpression binaryExpression = (BinaryExpression) expression;
            String leftExpression = resolveExpressionToActualColumn(binaryExpression.getLeftExpression(), tableAliases, aliasCounter);
            String rightExpression = resolveExpressionToActualColumn(binaryExpression.getRightExpression(), tableAliases, aliasCounter);
            // getStringExpression yields the operator text, such as "=" or "AND". No parentheses
            // are added, so grouping survives only through Parenthesis nodes, which the next
            // branch keeps.
            String resolvedBinaryExpression = leftExpression + " " + binaryExpression.getStringExpression() + " " + rightExpression;
            System.out.println("Resolved binary expression: " + resolvedBinaryExpression);
            return resolvedBinaryExpression;
        } else if (expression instanceof Parenthesis) {
            Parenthesis parenthesis = (Parenthesis) expression;
            String resolvedExpression = resolveExpressionToActualColumn(parenthesis.getExpression(), tableAliases, aliasCounter);
            System.out.println("Resolved parenthesis: " + resolvedExpression);
            return "(" + resolvedExpression + ")";
        } else if (expression instanceof InExpression) {
            InExpression inExpression = (InExpression) expression;
            String leftExpression = resolveExpressionToActualColumn(inExpression.getLeftExpression(), tableAliases, aliasCounter);
            ItemsList itemsList = inExpression.getRightItemsList();
            StringBuilder resolvedItemsList = new StringBuilder();
            // A literal value list is resolved item by item. A subquery on the right is rewritten
            // in place and its body printed.
            if (itemsList instanceof ExpressionList) {
                ExpressionList expressionList = (ExpressionList) itemsList;
                for (Expression item : expressionList.getExpressions()) {
                    String resolvedItem = resolveExpressionToActualColumn(item, tableAliases, aliasCounter);
                    resolvedItemsList.append(resolvedItem).append(", ");
                }
                resolvedItemsList.setLength(resolvedItemsList.length() - 2); // Remove the last ", "
            } else if (inExpression.getRightExpression() instanceof SubSelect) {
                SubSelect subSelect = (SubSelect) inExpression.getRightExpression();
                resolveExpressionToActualColumn(subSelect, tableAliases, aliasCounter); // resolves the subquery in place
                resolvedItemsList.append(subSelect.getSelectBody());
            }
            String resolvedInExpression = leftExpression + (inExpression.isNot() ? " NOT IN (" : " IN (") + resolvedItemsList.toString() + ")";
            System.out.println("Resolved IN expression: " + resolvedInExpression);
            return resolvedInExpression;
        } else if (expression instanceof Between) {
            Between between = (Between) expression;
            String leftExpression = resolveExpressionToActualColumn(between.getLeftExpression(), tableAliases, aliasCounter);
            String betweenExpressionStart = resolveExpressionToActualColumn(between.getBetweenExpressionStart(), tableAliases, aliasCounter);
            String betweenExpressionEnd = resolveExpressionToActualColumn(between.getBetweenExpressionEnd(), tableAliases, aliasCounter);
            String resolvedBetweenExpression = leftExpression + " BETWEEN " + betweenExpressionStart + " AND " + betweenExpressionEnd;
            System.out.println("Resolved BETWEEN expression: " + resolvedBetweenExpression);
            return resolvedBetweenExpression;
        } else if (expression instanceof LikeExpression) {
            LikeExpression likeExpression = (LikeExpression) expression;
            String leftExpression = resolveExpressionToActualColumn(likeExpression.getLeftExpression(), tableAliases, aliasCounter);
            String rightExpression = resolveExpressionToActualColumn(likeExpression.getRightExpression(), tableAliases, aliasCounter);
            String resolvedLikeExpression = leftExpression + " LIKE " + rightExpression;
            System.out.println("Resolved LIKE expression: " + resolvedLikeExpression);
            return resolvedLikeExpression;
        } else if (expression instanceof IsNullExpression) {
            IsNullExpression isNullExpression = (IsNullExpression) expression;
            String leftExpression = resolveExpressionToActualColumn(isNullExpression.getLeftExpression(), tableAliases, aliasCounter);
            // isNot decides between IS NOT NULL and IS NULL, so the negation is kept.
            String resolvedIsNullExpression = leftExpression + (isNullExpression.isNot() ? " IS NOT NULL" : " IS NULL");
            System.out.println("Resolved IS NULL expression: " + resolvedIsNullExpression);
            return resolvedIsNullExpression;
        } else if (expression instanceof ExistsExpression) {
            ExistsExpression existsExpression = (ExistsExpression) expression;
            String resolvedExistsExpression = "EXISTS (" + resolveExpressionToActualColumn(existsExpression.getRightExpression(), tableAliases, aliasCounter) + ")";
            System.out.println("Resolved EXISTS expression: " + resolvedExistsExpression);
            return resolvedExistsExpression;
        } else if (expression instanceof SubSelect) {
            SubSelect subSelect = (SubSelect) expression;
            SelectBody subSelectBody = subSelect.getSelectBody();
            try {
                if (subSelectBody instanceof PlainSelect) {
                    resolvePlainSelect((PlainSelect) subSelectBody, tableAliases, aliasCounter);
                } else if (subSelectBody instanceof SetOperationList) {
                    SetOperationList setOperationList = (SetOperationList) subSelectBody;
                    for (SelectBody selectBody : setOperationList.getSelects()) {
                        if (selectBody instanceof PlainSelect) {
                            resolvePlainSelect((PlainSelect) selectBody, tableAliases, aliasCounter);
                        }
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            String resolvedSubSelectExpression = "(" + subSelect.toString() + ")";
            System.out.println("Resolved SubSelect expression: " + resolvedSubSelectExpression);
            return resolvedSubSelectExpression;
        } else if (expression instanceof ExtractExpression) {
            ExtractExpression extractExpression = (ExtractExpression) expression;
            // The part name, for example YEAR, is kept as written. Only the source expression is
            // resolved.
            String part = extractExpression.getName();
            String field = resolveExpressionToActualColumn(extractExpression.getExpression(), tableAliases, aliasCounter);
            String resolvedExtractExpression = "EXTRACT(" + part + " FROM " + field + ")";
            System.out.println("Resolved EXTRACT expression: " + resolvedExtractExpression);
            return resolvedExtractExpression;
        } else if (expression instanceof WhenClause) {
            WhenClause whenClause = (WhenClause) expression;
            String resolvedWhenExpression = resolveExpressionToActualColumn(whenClause.getWhenExpression(), tableAliases, aliasCounter);
            String resolvedThenExpression = resolveExpressionToActualColumn(whenClause.getThenExpression(), tableAliases, aliasCounter);
            String resolvedWhenClause = "WHEN " + resolvedWhenExpression + " THEN " + resolvedThenExpression;
            System.out.println("Resolved WHEN clause: " + resolvedWhenClause);
            return resolvedWhenClause;
        } else if (expression instanceof SetOperationList) {
            System.out.println("InSet Operations expression");

            ExtractExpression extractExpression = (ExtractExpression) expression;
            SetOperationList setOperationList = (SetOperationList) expression;
            StringBuilder resolvedSetOperation = new StringBuilder();
            for (int i = 0; i < setOperationList.getSelects().size(); i++) {
                SelectBody selectBody = setOperationList.getSelects().get(i);
                if (selectBody instanceof PlainSelect) {
                    resolvedSetOperation.append(resolveExpressionToActualColumn(extractExpression.getExpression(), tableAliases, aliasCounter));
                }
                if (i < setOperationList.getOperations().size()) {
                    resolvedSetOperation.append(" ").append(setOperationList.getOperations().get(i).toString()).append(" ");
                }
            }
            System.out.println("Resolved set operation: " + resolvedSetOperation);
            return resolvedSetOperation.toString();
        } else {
            // Literals, parameters and unhandled node types fall through here unchanged, so any
            // virtual column inside them is not translated.
            System.out.println("Returning expression as is: " + expression);
            return expression.toString();
        }
    }

	/**
	 * Rewrites a subquery body in place. Its FROM and JOIN tables are recorded in tableAliases
	 * keyed by table name, mapped to the alias or the name itself. WHERE and the select items are
	 * then resolved and parsed back. Unlike processPlainSelect, the FROM table keeps its own name.
	 */
	private static void resolvePlainSelect(PlainSelect plainSelect, Map<String, String> tableAliases, int aliasCounter) throws JSQLParserException {
		if (plainSelect.getFromItem() instanceof Table) {
			Table table = (Table) plainSelect.getFromItem();
			String alias = table.getAlias() != null ? table.getAlias().getName() : table.getName();
			tableAliases.put(table.getName(), alias);
		}

		if (plainSelect.getJoins() != null) {
			for (Join join : plainSelect.getJoins()) {
				if (join.getRightItem() instanceof Table) {
					Table joinTable = (Table) join.getRightItem();
					String alias = joinTable.getAlias() != null ? joinTable.getAlias().getName() : joinTable.getName();
					tableAliases.put(joinTable.getName(), alias);
				}
			}
		}

		if (plainSelect.getWhere() != null) {
			Expression where = plainSelect.getWhere();
			String resolvedWhere = resolveExpressionToActualColumn(where, tableAliases, aliasCounter);
			plainSelect.setWhere(CCJSqlParserUtil.parseCondExpression(resolvedWhere));
		}

		if (plainSelect.getSelectItems() != null) {
			for (SelectItem selectItem : plainSelect.getSelectItems()) {
				if (selectItem instanceof SelectExpressionItem) {
					SelectExpressionItem selectExpressionItem = (SelectExpressionItem) selectItem;
					String resolvedExpression = resolveExpressionToActualColumn(selectExpressionItem.getExpression(), tableAliases, aliasCounter);
					selectExpressionItem.setExpression(CCJSqlParserUtil.parseExpression(resolvedExpression));
				}
			}
		}
	}




	/**
	 * Fills columnMap, relationshipMap and defaultFilters from the JSON. A missing top-level array
	 * yields an empty node, and the loop then does nothing. Invalid JSON throws from readTree.
	 */
	private static void populateMapsFromJson(String jsonString) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode rootNode = mapper.readTree(jsonString);

		JsonNode extractedColumns = rootNode.path("extractedColumns");
		for (JsonNode columnNode : extractedColumns) {
			// The virtual column is taken as the first field name of each object. It must precede
			// joinID, which works because Jackson keeps document order. The sample entry
			// {"EMPLOYEE_ID": "EMPLOYEE.ID", "joinID": "None"} maps EMPLOYEE_ID to EMPLOYEE.ID.
			String virtualColumn = columnNode.fieldNames().next();
			String actualColumn = columnNode.get(virtualColumn).asText();
			// Both a missing joinID and the text "None" mean the column lives on the main table
			// and needs no join.
			String joinId = (columnNode.has("joinID") && !"None".equals(columnNode.get("joinID").asText()))
					? columnNode.get("joinID").asText()
					: null;

			columnMap.put(virtualColumn, actualColumn + (joinId != null ? ":" + joinId : ""));
		}

		JsonNode joinDefinitions = rootNode.path("joinDefinitions");
		for (JsonNode joinNode : joinDefinitions) {
			// The node is printed and its quotes stripped, so a quoted "5" and a bare number 5
			// both become the key 5. A missing joinID makes get return null and throws.
			String joinId = joinNode.get("joinID").toString().replace("\"", "");

			String leftTableName = joinNode.get("leftTableName").asText();
			String leftTableColumnName = joinNode.get("leftTableColumnName").asText();
			String rightTableName = joinNode.get("rightTableName").asText();
			String rightTableColumnName = joinNode.get("rightTableColumnName").asText();
			String typeOfJoin = joinNode.get("typeOfJoin").asText();
			// The three intermediate fields are optional. When intermediateTableName is absent,
			// the relationship is built without them.
			String intermediateTableName = joinNode.has("intermediateTableName")
					? joinNode.get("intermediateTableName").asText()
					: null;
			String intermediateTableLeftColumnName = joinNode.has("intermediateTableLeftColumnName")
					? joinNode.get("intermediateTableLeftColumnName").asText()
					: null;
			String intermediateTableRightColumnName = joinNode.has("intermediateTableRightColumnName")
					? joinNode.get("intermediateTableRightColumnName").asText()
					: null;

			if (intermediateTableName != null) {
				relationshipMap.put(joinId,
						new TableRelationship(leftTableName, rightTableName, leftTableColumnName, rightTableColumnName,
								typeOfJoin, intermediateTableName, intermediateTableLeftColumnName,
								intermediateTableRightColumnName));
			} else {
				relationshipMap.put(joinId, new TableRelationship(leftTableName, rightTableName, leftTableColumnName,
						rightTableColumnName, typeOfJoin));
			}
		}

		JsonNode defaultFiltersNode = rootNode.path("defaultFilters");
		for (JsonNode filterNode : defaultFiltersNode) {
			// As with columns, the first field names the filter's virtual column. operator and
			// value are required, because get on a missing field returns null and asText then
			// throws.
			String columnName = filterNode.fieldNames().next();
			String actualColumn = filterNode.get(columnName).asText();
			String operator = filterNode.get("operator").asText();
			String value = filterNode.get("value").asText();
			String joinId = (filterNode.has("joinID") && !"None".equals(filterNode.get("joinID").asText()))
					? filterNode.get("joinID").asText()
					: null;

			defaultFilters.add(new FilterDefinition(columnName, actualColumn, operator, value, joinId));
			// putIfAbsent lets a mapping from extractedColumns take precedence over the filter's
			// own mapping for the same name.
			columnMap.putIfAbsent(columnName, actualColumn + (joinId != null ? ":" + joinId : ""));
		}
	}

	/**
	 * Convenience overload that always opens the clause with " WHERE ".
	 */
	private static void handleWhereClause(Expression whereExpression, Map<String, String> tableAliases, StringBuilder reconstructedQuery, Set<String> addedTables, int aliasCounter) {
		handleWhereClause(whereExpression, tableAliases, reconstructedQuery, addedTables, aliasCounter, true);
	}

	/**
	 * Rewrites the parsed WHERE tree in place: each mapped column name is replaced by its real
	 * column text, qualified by the join alias when one is known. The tree is then printed. Joins
	 * not yet aliased are written before the WHERE text, and their aliases are recorded for later
	 * clauses.
	 */
	private static void handleWhereClause(Expression whereExpression, Map<String, String> tableAliases, StringBuilder reconstructedQuery, Set<String> addedTables, int aliasCounter, boolean appendWhere) {
		Set<String> whereJoinColumns = new HashSet<>();
		StringBuilder whereClauseBuilder = new StringBuilder();

		if (appendWhere) {
			whereClauseBuilder.append(" WHERE ");
		}

		whereExpression.accept(new ExpressionVisitorAdapter() {
			@Override
			public void visit(Column column) {
				String columnName = column.getColumnName();
				if (columnMap.containsKey(columnName)) {
					String columnMapping = columnMap.get(columnName);
					String[] mappingParts = columnMapping.split(":");
					String actualColumn = mappingParts[0];
					String whereColumn = actualColumn;
					String joinId = mappingParts.length > 1 ? mappingParts[1] : null;

					// If the join has no alias yet, the plain TABLE.COLUMN form from the mapping
					// is kept.
					if (joinId != null && tableAliases.containsKey(joinId)) {
						whereColumn = tableAliases.get(joinId) + "." + actualColumn.split("\\.")[1];
					}

					// The whole text, such as DEPT_1.NAME, becomes the column name, so toString
					// prints it as is.
					column.setColumnName(whereColumn);
					if (joinId != null) {
						whereJoinColumns.add(joinId);
					}
				}
			}
		});

		whereClauseBuilder.append(whereExpression.toString());

		StringBuilder joinClause = new StringBuilder();
		// The pre-pass in reconstructQuery registers every WHERE column, so this set normally
		// holds only known ids and no extra JOIN text is written.
		for (String joinId : whereJoinColumns) {
			if (!tableAliases.containsKey(joinId)) {
				TableRelationship relationship = relationshipMap.get(joinId);
				if (relationship == null) {
					throw new IllegalArgumentException("Relationship not found for joinID: " + joinId);
				}
				// Aliases here come from this method's own copy of the counter, starting at the
				// value passed in.
				String alias = relationship.getToTable() + "_" + (aliasCounter++);
				if (relationship.getIntermediateTableName() != null) {
					String intermediateAlias = relationship.getIntermediateTableName() + "_" + (aliasCounter++);
					joinClause.append(" ").append(relationship.getJoinType()).append(" JOIN ")
							.append(relationship.getIntermediateTableName()).append(" AS ").append(intermediateAlias)
							.append(" ON ").append(relationship.getFromTable()).append(".")
							.append(relationship.getFromColumn()).append(" = ").append(intermediateAlias)
							.append(".").append(relationship.getIntermediateTableLeftColumnName());

					joinClause.append(" ").append(relationship.getJoinType()).append(" JOIN ")
							.append(relationship.getToTable()).append(" AS ").append(alias).append(" ON ")
							.append(intermediateAlias).append(".")
							.append(relationship.getIntermediateTableRightColumnName()).append(" = ").append(alias)
							.append(".").append(relationship.getToColumn());

					addedTables.add(relationship.getIntermediateTableName());
					addedTables.add(relationship.getToTable());
				} else {
					// The join shapes mirror those in reconstructQuery: intermediate table, self
					// join with an alias, or source table then aliased target.
					if (relationship.getFromTable().equals(relationship.getToTable())) {
						if (!addedTables.contains(alias)) {
							joinClause.append(" ").append(relationship.getJoinType()).append(" JOIN ")
									.append(relationship.getFromTable()).append(" AS ").append(alias)
									.append(" ON ").append(relationship.getFromTable()).append(".")
									.append(relationship.getFromColumn()).append(" = ").append(alias)
									.append(".").append(relationship.getToColumn());
							addedTables.add(alias);
						}
					} else {
						if (!addedTables.contains(relationship.getFromTable())) {
							joinClause.append(" ").append(relationship.getJoinType()).append(" JOIN ")
									.append(relationship.getFromTable()).append(" ON ")
									.append(relationship.getFromTable()).append(".")
									.append(relationship.getFromColumn()).append(" = ")
									.append(relationship.getToTable()).append(".")
									.append(relationship.getToColumn());
							addedTables.add(relationship.getFromTable());
						}

						if (!addedTables.contains(relationship.getToTable())) {
							joinClause.append(" ").append(relationship.getJoinType()).append(" JOIN ")
									.append(relationship.getToTable()).append(" AS ").append(alias).append(" ON ")
									.append(relationship.getFromTable()).append(".")
									.append(relationship.getFromColumn()).append(" = ").append(alias).append(".")
									.append(relationship.getToColumn());
							addedTables.add(relationship.getToTable());
						}
					}
				}
				// Recording the alias lets HAVING and ORDER BY reuse this join instead of writing
				// another one.
				tableAliases.put(joinId, alias);
			}
		}

		// Join text comes first so that it lands in the FROM part, ahead of the WHERE text.
		reconstructedQuery.append(joinClause);
		reconstructedQuery.append(whereClauseBuilder.toString());
	}

	/**
	 * Unlike WHERE, HAVING is rewritten on its printed text. Each mapped column name met by the
	 * visitor is replaced by a regular expression that matches only whole names not preceded by a
	 * dot. Joins found here are written directly before HAVING.
	 */
	private static void handleHavingClause(Expression havingExpression, Map<String, String> tableAliases,
			StringBuilder reconstructedQuery, Set<String> addedTables, int aliasCounter) {
		StringBuilder havingClause = new StringBuilder(havingExpression.toString());

		Set<String> havingJoinColumns = new HashSet<>();
		havingExpression.accept(new ExpressionVisitorAdapter() {
			@Override
			public void visit(Column column) {
				String columnName = column.getColumnName();
				if (columnMap.containsKey(columnName)) {
					String columnMapping = columnMap.get(columnName);
					String[] mappingParts = columnMapping.split(":");
					String actualColumn = mappingParts[0];
					String havingColumn = actualColumn;
					String joinId = mappingParts.length > 1 ? mappingParts[1] : null;

					if (joinId != null && tableAliases.containsKey(joinId)) {
						havingColumn = tableAliases.get(joinId) + "." + actualColumn.split("\\.")[1];
					}

					// the name alone, not a part of another name
					String replaced = havingClause.toString().replaceAll("(?<![\\w.])" + Pattern.quote(columnName) + "(?!\\w)",
							Matcher.quoteReplacement(havingColumn));
					// Example: with AMOUNT mapped to ORDERS.TOTAL, SUM(AMOUNT) > 5 becomes
					// SUM(ORDERS.TOTAL) > 5. TOTAL_AMOUNT and T.AMOUNT are left untouched.
					// quoteReplacement keeps any $ or \ in the new text literal.
					havingClause.replace(0, havingClause.length(), replaced);
					if (joinId != null) {
						havingJoinColumns.add(joinId);
					}
				}
			}
		});

		StringBuilder joinClause = new StringBuilder();
		for (String joinId : havingJoinColumns) {
			if (!tableAliases.containsKey(joinId)) {
				TableRelationship relationship = relationshipMap.get(joinId);
				if (relationship == null) {
					throw new IllegalArgumentException("Relationship not found for joinID: " + joinId);
				}
				// Numbering uses this method's local counter copy, as in handleWhereClause.
				String alias = relationship.getToTable() + "_" + (aliasCounter++);
				if (relationship.getIntermediateTableName() != null) {
					String intermediateAlias = relationship.getIntermediateTableName() + "_" + (aliasCounter++);
					joinClause.append(" ").append(relationship.getJoinType()).append(" JOIN ")
							.append(relationship.getIntermediateTableName()).append(" AS ").append(intermediateAlias)
							.append(" ON ").append(relationship.getFromTable()).append(".")
							.append(relationship.getFromColumn()).append(" = ").append(intermediateAlias)
							.append(".").append(relationship.getIntermediateTableLeftColumnName());

					joinClause.append(" ").append(relationship.getJoinType()).append(" JOIN ")
							.append(relationship.getToTable()).append(" AS ").append(alias).append(" ON ")
							.append(intermediateAlias).append(".")
							.append(relationship.getIntermediateTableRightColumnName()).append(" = ").append(alias)
							.append(".").append(relationship.getToColumn());

					addedTables.add(relationship.getIntermediateTableName());
					addedTables.add(relationship.getToTable());
				} else {
					if (relationship.getFromTable().equals(relationship.getToTable())) {
						if (!addedTables.contains(alias)) {
							joinClause.append(" ").append(relationship.getJoinType()).append(" JOIN ")
									.append(relationship.getFromTable()).append(" AS ").append(alias)
									.append(" ON ").append(relationship.getFromTable()).append(".")
									.append(relationship.getFromColumn()).append(" = ").append(alias)
									.append(".").append(relationship.getToColumn());
							addedTables.add(alias);
						}
					} else {
						if (!addedTables.contains(relationship.getFromTable())) {
							joinClause.append(" ").append(relationship.getJoinType()).append(" JOIN ")
									.append(relationship.getFromTable()).append(" ON ")
									.append(relationship.getFromTable()).append(".")
									.append(relationship.getFromColumn()).append(" = ")
									.append(relationship.getToTable()).append(".")
									.append(relationship.getToColumn());
							addedTables.add(relationship.getFromTable());
						}

						if (!addedTables.contains(relationship.getToTable())) {
							joinClause.append(" ").append(relationship.getJoinType()).append(" JOIN ")
									.append(relationship.getToTable()).append(" AS ").append(alias).append(" ON ")
									.append(relationship.getFromTable()).append(".")
									.append(relationship.getFromColumn()).append(" = ").append(alias).append(".")
									.append(relationship.getToColumn());
							addedTables.add(relationship.getToTable());
						}
					}
				}
				tableAliases.put(joinId, alias);
			}
		}

		reconstructedQuery.append(joinClause);
		// The HAVING keyword is always written here, because this method is called only when a
		// HAVING expression exists.
		reconstructedQuery.append(" HAVING ").append(havingClause.toString());
	}

	/**
	 * Writes ORDER BY from the resolved expressions, each followed by ASC or DESC. It also
	 * collects the join ids of bare mapped columns and joins those not yet aliased.
	 */
	private static void handleOrderByClause(List<OrderByElement> orderByElements, Map<String, String> tableAliases,
			StringBuilder reconstructedQuery, Set<String> addedTables, int aliasCounter) {
		StringBuilder orderByClause = new StringBuilder();
		Set<String> orderByJoinColumns = new HashSet<>();

		for (OrderByElement orderByElement : orderByElements) {
			Expression expression = orderByElement.getExpression();
			String orderByColumn = resolveExpressionToActualColumn(expression, tableAliases, aliasCounter);
			orderByClause.append(orderByColumn);
			// JSqlParser marks an element without a direction as ascending, so an unspecified
			// direction is printed as ASC.
			if (orderByElement.isAsc()) {
				orderByClause.append(" ASC");
			} else {
				orderByClause.append(" DESC");
			}
			orderByClause.append(", ");

			// Only a bare Column contributes a join id. A joined column inside a function is
			// resolved but not collected here.
			if (expression instanceof Column) {
				Column column = (Column) expression;
				String columnName = column.getColumnName();
				if (columnMap.containsKey(columnName)) {
					String columnMapping = columnMap.get(columnName);
					String[] mappingParts = columnMapping.split(":");
					String joinId = mappingParts.length > 1 ? mappingParts[1] : null;
					if (joinId != null) {
						orderByJoinColumns.add(joinId);
					}
				}
			}
		}

		// Removes the trailing ", ". An empty element list writes no ORDER BY at all.
		if (orderByClause.length() > 0) {
			orderByClause.setLength(orderByClause.length() - 2);
			reconstructedQuery.append(" ORDER BY ").append(orderByClause.toString());
		}

		for (String joinId : orderByJoinColumns) {
			if (!tableAliases.containsKey(joinId)) {
				TableRelationship relationship = relationshipMap.get(joinId);
				if (relationship == null) {
					break;
				}
				// The first missing join gets the suffix of the counter value passed in, for
				// example TABLE_1 when called with 1.
				String alias = relationship.getToTable() + "_" + aliasCounter++;
				if (relationship.getIntermediateTableName() != null) {
					String intermediateAlias = relationship.getIntermediateTableName() + "_" + aliasCounter++;
					reconstructedQuery.append(" ").append(relationship.getJoinType()).append(" JOIN ")
							.append(relationship.getIntermediateTableName()).append(" AS ").append(intermediateAlias)
							.append(" ON ").append(relationship.getFromTable()).append(".")
							.append(relationship.getFromColumn()).append(" = ").append(intermediateAlias).append(".")
							.append(relationship.getIntermediateTableLeftColumnName());

					reconstructedQuery.append(" ").append(relationship.getJoinType()).append(" JOIN ")
							.append(relationship.getToTable()).append(" AS ").append(alias).append(" ON ")
							.append(intermediateAlias).append(".")
							.append(relationship.getIntermediateTableRightColumnName()).append(" = ").append(alias)
							.append(".").append(relationship.getToColumn());

					addedTables.add(relationship.getIntermediateTableName());
					addedTables.add(relationship.getToTable());
				} else {
					if (relationship.getFromTable().equals(relationship.getToTable())) {
						if (!addedTables.contains(alias)) {
							reconstructedQuery.append(" ").append(relationship.getJoinType()).append(" JOIN ")
									.append(relationship.getFromTable()).append(" AS ").append(alias).append(" ON ")
									.append(relationship.getFromTable()).append(".")
									.append(relationship.getFromColumn()).append(" = ").append(alias).append(".")
									.append(relationship.getToColumn());
							addedTables.add(alias);
						}
					} else {
						if (!addedTables.contains(relationship.getFromTable())) {
							reconstructedQuery.append(" ").append(relationship.getJoinType()).append(" JOIN ")
									.append(relationship.getFromTable()).append(" ON ")
									.append(relationship.getFromTable()).append(".")
									.append(relationship.getFromColumn()).append(" = ")
									.append(relationship.getToTable()).append(".")
									.append(relationship.getToColumn());
							addedTables.add(relationship.getFromTable());
						}

						if (!addedTables.contains(relationship.getToTable())) {
							reconstructedQuery.append(" ").append(relationship.getJoinType()).append(" JOIN ")
									.append(relationship.getToTable()).append(" AS ").append(alias).append(" ON ")
									.append(relationship.getFromTable()).append(".")
									.append(relationship.getFromColumn()).append(" = ").append(alias).append(".")
									.append(relationship.getToColumn());
							addedTables.add(relationship.getToTable());
						}
					}
				}
				tableAliases.put(joinId, alias);
			}
		}

	}

	/**
	 * Parses the query and maps each table name in FROM and the JOINs to its alias, or to itself
	 * when there is none. It then prints the query with every column whose table qualifier is such
	 * a name requalified by that alias. Example: with JOIN DEPT AS DEPT_1, a column DEPT.NAME
	 * prints as DEPT_1.NAME. When a table appears in several joins, the last one's alias wins.
	 */
	public static String ensureAliasesInQuery(String query) {
		try {
			Select select = (Select) CCJSqlParserUtil.parse(query);
			SelectBody selectBody = select.getSelectBody();

			final Map<String, String> tableAliasMap = new HashMap<>();

			// Aliases are gathered only for a plain SELECT. For other bodies the map stays empty
			// and the query is merely reprinted.
			if (selectBody instanceof PlainSelect) {
				PlainSelect plainSelect = (PlainSelect) selectBody;

				FromItem fromItem = plainSelect.getFromItem();
				if (fromItem instanceof Table) {
					Table table = (Table) fromItem;
					String alias = table.getAlias() != null ? table.getAlias().getName() : table.getName();
					tableAliasMap.put(table.getName(), alias);
				}

				List<Join> joins = plainSelect.getJoins();
				if (joins != null) {
					for (Join join : joins) {
						FromItem joinItem = join.getRightItem();
						if (joinItem instanceof Table) {
							Table joinTable = (Table) joinItem;
							String alias = joinTable.getAlias() != null ? joinTable.getAlias().getName()
									: joinTable.getName();
							tableAliasMap.put(joinTable.getName(), alias);
						}
					}
				}
			}

			ExpressionDeParser expressionDeParser = new ExpressionDeParser() {
				@Override
				public void visit(Column tableColumn) {
					String tableName = tableColumn.getTable() != null ? tableColumn.getTable().getName() : null;
					// Columns without a table, or whose table is not among the FROM and JOIN
					// names, are printed unchanged.
					if (tableName != null && tableAliasMap.containsKey(tableName)) {
						tableColumn.getTable().setName(tableAliasMap.get(tableName));
					}
					super.visit(tableColumn);
				}
			};

			StringBuilder buffer = new StringBuilder();
			SelectDeParser selectDeParser = new SelectDeParser(expressionDeParser, buffer);
			// The select and expression deparsers must refer to each other and write into the same
			// buffer. Otherwise nested subqueries or expressions would be printed elsewhere and be
			// missing from the result.
			expressionDeParser.setSelectVisitor(selectDeParser);
			expressionDeParser.setBuffer(buffer);
			selectBody.accept(selectDeParser);

			return buffer.toString();

		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException("Query could not be parsed: " + query, e);
		}
	}

	/**
	 * Looks up a virtual column. An exact name match wins. Otherwise the text between the first
	 * "(" and the first ")" is looked up and replaced by its real column, with any join suffix
	 * dropped. For example, SUM(AMOUNT) with AMOUNT mapped to "ORDERS.TOTAL:2" gives
	 * SUM(ORDERS.TOTAL). A star inside the parentheses returns the name unchanged, and null means
	 * no mapping.
	 */
	private static String getColumnMapping(String virtualColumn) {
		if (columnMap.containsKey(virtualColumn)) {
			return columnMap.get(virtualColumn);
		}
		if (virtualColumn.contains("(") && virtualColumn.contains(")")) {
			int startIndex = virtualColumn.indexOf("(");
			int endIndex = virtualColumn.indexOf(")");
			String innerColumn = virtualColumn.substring(startIndex + 1, endIndex);
			if (innerColumn.equals("*")) {
				return virtualColumn;
			}
			
			if (columnMap.containsKey(innerColumn)) {
				String columnMapping = columnMap.get(innerColumn);
				String[] mappingParts = columnMapping.split(":");
				String actualColumn = mappingParts[0];

				if (virtualColumn.contains("DISTINCT")) {
					// String.replace changes every occurrence of the inner name, not only the one
					// inside the parentheses.
					return virtualColumn.replace(innerColumn, actualColumn);
				} else {
					return virtualColumn.replace(innerColumn, actualColumn);
				}
			}
		}
		return null;
	}

	/**
	 * One join definition from the JSON. The from side is the left table and column, the to side
	 * the right table and column. The intermediate fields stay null unless the link runs through
	 * an intermediate table.
	 */
	static class TableRelationship {
		private String fromTable;
		private String toTable;
		private String fromColumn;
		private String toColumn;
		private String joinType;
		private String intermediateTableName;
		private String intermediateTableLeftColumnName;
		private String intermediateTableRightColumnName;

		/**
		 * Direct join between two tables. The intermediate fields remain null, which is the test
		 * the join writers use to pick the two-table form.
		 */
		public TableRelationship(String fromTable, String toTable, String fromColumn, String toColumn,
				String joinType) {
			this.fromTable = fromTable;
			this.toTable = toTable;
			this.fromColumn = fromColumn;
			this.toColumn = toColumn;
			this.joinType = joinType;
		}

		/**
		 * Join through an intermediate table: from-table to intermediate on the left column,
		 * intermediate to to-table on the right column.
		 */
		public TableRelationship(String fromTable, String toTable, String fromColumn, String toColumn, String joinType,
				String intermediateTableName, String intermediateTableLeftColumnName,
				String intermediateTableRightColumnName) {
			this.fromTable = fromTable;
			this.toTable = toTable;
			this.fromColumn = fromColumn;
			this.toColumn = toColumn;
			this.joinType = joinType;
			this.intermediateTableName = intermediateTableName;
			this.intermediateTableLeftColumnName = intermediateTableLeftColumnName;
			this.intermediateTableRightColumnName = intermediateTableRightColumnName;
		}

		public String getFromTable() {
			return fromTable;
		}

		public String getToTable() {
			return toTable;
		}

		public String getFromColumn() {
			return fromColumn;
		}

		public String getToColumn() {
			return toColumn;
		}

		public String getJoinType() {
			return joinType;
		}

		public String getIntermediateTableName() {
			return intermediateTableName;
		}

		public String getIntermediateTableLeftColumnName() {
			return intermediateTableLeftColumnName;
		}

		public String getIntermediateTableRightColumnName() {
			return intermediateTableRightColumnName;
		}
	}

	/**
	 * One default filter from the JSON: the virtual column name, its mapped column, an operator
	 * code, the comparison value as text, and the join id or null.
	 */
	static class FilterDefinition {
		private String columnName;
		private String actualColumn;
		private String operator;
		private String value;
		private String joinId;

		public FilterDefinition(String columnName, String actualColumn, String operator, String value, String joinId) {
			this.columnName = columnName;
			this.actualColumn = actualColumn;
			this.operator = operator;
			this.value = value;
			this.joinId = joinId;
		}

		public String getColumnName() {
			return columnName;
		}

		public String getActualColumn() {
			return actualColumn;
		}

		public String getOperator() {
			return operator;
		}

		public String getValue() {
			return value;
		}

		public String getJoinId() {
			return joinId;
		}

		/**
		 * Converts the operator code to SQL. Codes are matched case-sensitively, so "eq" gives "="
		 * but "EQ" throws IllegalArgumentException, as does any unlisted code.
		 */
		public String getSqlOperator() {
			switch (operator) {
			case "eq":
				return "=";
			case "neq":
				return "<>";
			case "gt":
				return ">";
			case "lt":
				return "<";
			case "gteq":
				return ">=";
			case "lteq":
				return "<=";
			case "null":
				return "IS NULL";
			case "notnull":
				return "IS NOT NULL";
			case "IN":
				return "IN";
			case "NIN":
				return "NOT IN";
			default:
				throw new IllegalArgumentException("Unsupported operator: " + operator);
			}
		}
	}

	/**
	 * Parses the flat query text. Syntax errors propagate as JSQLParserException, and any
	 * statement other than SELECT is rejected with IllegalArgumentException.
	 */
	public static Select parseFlatQuery(String flatQuery) throws Exception {
		CCJSqlParserManager parserManager = new CCJSqlParserManager();
		Statement statement = parserManager.parse(new StringReader(flatQuery));
		if (statement instanceof Select) {
			return (Select) statement;
		} else {
			throw new IllegalArgumentException("Not a valid SELECT query");
		}
	}

	/**
	 * Runs one reconstruction on an inline sample and prints the result. Errors are printed, not
	 * rethrown.
	 */
	public static void main(String[] args) {
		try {

			String json = " {\n"
					+ "                                                       \"question\": \"show me count of employees\",\n"
					+ "                                                       \"primaryEntity\": \"EMPLOYEE\",\n"
					+ "                                                       \"sqlQuery\": {\n"
					+ "                                                           \"sqlQuery\": \"SELECT COUNT(EMPLOYEE_ID) AS 'Number_Of_Employees' FROM EMPLOYEE\"\n"
					+ "                                                       },\n"
					+ "                                                       \"extractedColumns\": [\n"
					+ "                                                           {\n"
					+ "                                                               \"REPORTING_MANAGER_FULL_NAME\": \"EMPLOYEE.FULL_NAME\",\n"
					+ "                                                               \"joinID\": \"5\"\n"
					+ "                                                           },\n"
					+ "                                                           {\n"
					+ "                                                               \"EMPLOYEE_ID\": \"EMPLOYEE.ID\",\n"
					+ "                                                               \"joinID\": \"None\"\n"
					+ "                                                           }\n"
					+ "                                                       ],\n"
					+ "                                                       \"defaultFilters\": [],\n"
					+ "                                                       \"joinDefinitions\": [\n"
					+ "                                                           {\n"
					+ "                                                               \"joinID\": \"5\",\n"
					+ "                                                               \"leftTableName\": \"EMPLOYEE\",\n"
					+ "                                                               \"rightTableName\": \"EMPLOYEE\",\n"
					+ "                                                               \"leftTableColumnName\": \"REPORTING_MANAGER\",\n"
					+ "                                                               \"rightTableColumnName\": \"ID\",\n"
					+ "                                                               \"typeOfJoin\": \"INNER\",\n"
					+ "                                                               \"levelType\": \"Direct\",\n"
					+ "                                                               \"description\": \" Each employee has a reporting manager, and one reporting manager can have multiple employees\"\n"
					+ "                                                           }\n"
					+ "                                                       ],\n"
					+ "                                                       \"minimumProjectionColumn\": []\n"
					+ "                                                   }\n";

			ObjectMapper mapper = new ObjectMapper();
			JsonNode rootNode = mapper.readTree(json);

			// The main entity and the flat query are read from the same JSON that reconstructQuery
			// later parses for its maps.
			String primaryEntity = rootNode.path("primaryEntity").asText();
			String flatQuery = rootNode.path("sqlQuery").path("sqlQuery").asText();

			List<Map<String, String>> minimumProjectionColumns = new ArrayList<>();
			JsonNode minProjColumnsNode = rootNode.path("minimumProjectionColumn");
			// A missing or non-array node leaves the list empty. Missing fields inside an item
			// become empty strings through path().asText().
			if (minProjColumnsNode.isArray()) {
				for (JsonNode columnNode : minProjColumnsNode) {
					Map<String, String> column = new HashMap<>();
					column.put("column_name", columnNode.path("column_name").asText());
					column.put("display_name", columnNode.path("display_name").asText());
					minimumProjectionColumns.add(column);
				}
			}
			// The whole JSON is passed on. reconstructQuery reads only extractedColumns,
			// joinDefinitions and defaultFilters from it.
			String reconstructedQuery = SQLQueryReconstructor.reconstructQuery(json, minimumProjectionColumns,
					flatQuery, primaryEntity);
			System.out.println(reconstructedQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
