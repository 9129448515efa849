/*
 * Turns a SQL SELECT into a pretty-printed JSON description. JSqlParser builds the syntax tree,
 * the nested public-field classes mirror its parts, and Gson serialises them. parseSqlToJson
 * resets a per-thread failure allowance and hands the select body to parseSelectBody. That method
 * fills one SelectStructure and sends WHERE, HAVING and JOIN ON expressions through
 * parseExpressionRecursively, which builds a tree of AND, OR, NOT and CONDITION nodes. Condition
 * operands go as text through evaluateExpression, which replaces date and time functions with
 * values taken from the clock, the default time zone and the default locale. The date evaluators
 * count their caught exceptions against the allowance and throw BusinessException once it is used
 * up.
 */
package com.evvirio.core.generic.utils;

import com.evvirio.core.generic.exceptions.application.BusinessException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubSelect;

public class SimpleSqlParserToJson {

	/**
	 * Per-thread budget of caught evaluation failures, starting at 12. Every catch in the date
	 * evaluators lowers it by one and throws once it falls below 1, so the twelfth failure in one
	 * query aborts it. For example, DATE_SUB(created_at, INTERVAL 1 DAY) cannot parse its column
	 * argument as a date, so it uses up one unit and is left as written. Because the budget is
	 * thread-local, parses on different threads do not share a count.
	 */
	private static ThreadLocal<Integer>	allowedExceptionCount	= ThreadLocal.withInitial(() -> 12);

	/**
	 * One select-list entry. expression is the item's printed SQL, not evaluated, and alias stays
	 * null when there is no AS. Items that are not a SelectExpressionItem are still added with
	 * both fields null, so Gson writes them as empty objects.
	 */
	public static class SelectItemJson {

		public String	expression;
		public String	alias;
	}

	/**
	 * One join. type is INNER, LEFT, RIGHT or OTHER, and rightItem is the joined item as SQL text.
	 * onExpression holds the unwrapped node list from parseWhereExpression; it stays null, and is
	 * left out of the JSON, when the join has no ON clause.
	 */
	public static class JoinJson {

		public String				type;
		public String				rightItem;
		public List<WhereClauseJson> onExpression;
	}

	/**
	 * A single leaf test. Both operand texts pass through evaluateExpression, so date functions
	 * arrive as literal values while column names and numbers stay as written. EXISTS leaves
	 * parameter_name null, and IS NULL sets parameter_value to "".
	 */
	public static class ConditionJson {

		public String	parameter_name;
		public String	operator;
		public String	parameter_value;
	}

	/**
	 * One node of the condition tree, typed AND, OR, NOT or CONDITION. A CONDITION node carries
	 * exactly one entry in conditions and no subClauses. An AND or OR node carries up to two
	 * children in subClauses, and a NOT node up to one. The lists start empty rather than null, so
	 * Gson always writes them.
	 */
	public static class WhereClauseJson {

		public String					type;
		public List<ConditionJson>		conditions	= new ArrayList<>();
		public List<WhereClauseJson>	subClauses	= new ArrayList<>();
	}

	/**
	 * Root of the JSON output. In a set operation such as UNION, every branch writes into the same
	 * instance. List fields grow with each branch, while scalar fields and havingExpression keep
	 * the value from the last branch that set them.
	 */
	public static class SelectStructure {

		public List<SelectItemJson>		selectItems			= new ArrayList<>();
		public List<JoinJson>			joins				= new ArrayList<>();
		public List<String>				groupBy				= new ArrayList<>();
		public String					fromItem;
		public List<WhereClauseJson>	whereExpression		= new ArrayList<>();
		public List<WhereClauseJson>	havingExpression	= new ArrayList<>();
		public String					having;
		public String					orderBy;
		public String					limit;
		public boolean					distinct;
	}

	/**
	 * Returns null for a statement that parses but is not a SELECT. A parse error is printed and
	 * rethrown wrapped in the unchecked BusinessException. The BusinessException thrown by the
	 * date evaluators passes through uncaught, because only JSQLParserException is caught here.
	 */
	public static String parseSqlToJson(String sql) {
		allowedExceptionCount.remove(); // each query starts with the whole allowance
		try {
			Statement statement = CCJSqlParserUtil.parse(sql);
			if (statement instanceof Select selectStatement) {
				SelectBody selectBody = selectStatement.getSelectBody();
				SelectStructure selectStructure = new SelectStructure();
				parseSelectBody(selectBody, selectStructure);
				// Gson skips null fields by default, so fromItem, limit, alias and similar fields
				// are simply absent when the query lacks them.
				Gson gson = new GsonBuilder().setPrettyPrinting().create();
				return gson.toJson(selectStructure);
			}
		} catch (JSQLParserException e) {
			e.printStackTrace();
			throw new BusinessException(e);
		}
		return null;
	}

	/**
	 * A PlainSelect is copied clause by clause, and a SetOperationList recurses into each branch
	 * with the same structure. Any other body type leaves the structure untouched.
	 */
	private static void parseSelectBody(SelectBody selectBody, SelectStructure selectStructure) {
		if (selectBody instanceof PlainSelect plainSelect) {
			selectStructure.distinct = plainSelect.getDistinct() != null;

			if (plainSelect.getSelectItems() != null) {
				for (SelectItem item : plainSelect.getSelectItems()) {
					SelectItemJson selectItemJson = new SelectItemJson();
					if (item instanceof SelectExpressionItem selectExpressionItem) {
						// Select items are kept as printed SQL and do not go through
						// evaluateExpression, so NOW() here stays NOW().
						selectItemJson.expression = selectExpressionItem.getExpression().toString();
						if (selectExpressionItem.getAlias() != null) {
							selectItemJson.alias = selectExpressionItem.getAlias().getName();
						}
					}
					selectStructure.selectItems.add(selectItemJson);
				}
			}

			if (plainSelect.getFromItem() != null) {
				// The FROM item is kept as SQL text, alias included, so a subquery in FROM is not
				// broken down.
				selectStructure.fromItem = plainSelect.getFromItem().toString();
			}

			if (plainSelect.getJoins() != null) {
				for (Join join : plainSelect.getJoins()) {
					JoinJson joinJson = new JoinJson();
					// The first flag the parser set wins in this order; a join flagged as none of
					// the three becomes OTHER.
					joinJson.type = join.isInner() ? "INNER" : join.isLeft() ? "LEFT" : join.isRight() ? "RIGHT" : "OTHER";
					joinJson.rightItem = join.getRightItem().toString();
					if (join.getOnExpression() != null) {
						// No synthetic AND wrapper is added here, unlike WHERE, so ON a.id = b.id
						// gives a one-element list holding a CONDITION node.
						joinJson.onExpression = parseWhereExpression(join.getOnExpression());
					}
					selectStructure.joins.add(joinJson);
				}
			}

			if (plainSelect.getWhere() != null) {
				parseWhereClause(plainSelect.getWhere(), selectStructure);
			}

			if (plainSelect.getGroupBy() != null && plainSelect.getGroupBy().getGroupByExpressions() != null) {
				for (Expression groupByColumn : plainSelect.getGroupBy().getGroupByExpressions()) {
					selectStructure.groupBy.add(groupByColumn.toString());
				}
			}

			if (plainSelect.getHaving() != null) {
				selectStructure.having = plainSelect.getHaving().toString();
				// The tree is assigned rather than appended, so in a set operation only the last
				// HAVING tree survives.
				selectStructure.havingExpression = parseWhereExpression(plainSelect.getHaving());
			}

			if (plainSelect.getOrderByElements() != null) {
				selectStructure.orderBy = parseOrderByElements(plainSelect.getOrderByElements());
			}

			if (plainSelect.getLimit() != null) {
				selectStructure.limit = plainSelect.getLimit().getRowCount().toString();
			}

		} else if (selectBody instanceof SetOperationList setOperationList) {
			// Each branch is merged into the one structure, and the set operator itself is not
			// recorded. For SELECT a FROM t UNION SELECT b FROM u, selectItems becomes [a, b] and
			// fromItem ends as u.
			for (SelectBody body : setOperationList.getSelects()) {
				parseSelectBody(body, selectStructure);
			}
		}
	}

	/**
	 * Joins the elements as printed SQL, with ", " before every element but the first. ORDER BY
	 * name DESC, id gives "name DESC, id", and an empty list gives "".
	 */
	private static String parseOrderByElements(List<OrderByElement> orderByElements) {
		StringBuilder sb = new StringBuilder();
		for (OrderByElement element : orderByElements) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(element.toString());
		}
		return sb.toString();
	}

	/**
	 * Used for JOIN ON and HAVING. The list holds at most one node, and holds none when the root
	 * expression is of an unhandled type.
	 */
	private static List<WhereClauseJson> parseWhereExpression(Expression expression) {
		List<WhereClauseJson> whereClauses = new ArrayList<>();
		parseExpressionRecursively(expression, whereClauses);
		return whereClauses;
	}

	/**
	 * Each call appends at most one node to currentClauses; a Parenthesis only forwards to its
	 * inner expression. The branch is chosen by runtime type. The AND/OR test must come before the
	 * general BinaryExpression branch, because the code casts both to BinaryExpression and that
	 * branch would otherwise flatten a whole AND into one CONDITION.
	 */
	private static void parseExpressionRecursively(Expression expression, List<WhereClauseJson> currentClauses) {
		System.out.println("Parsing expression recursively: " + expression);

		if (expression instanceof AndExpression || expression instanceof OrExpression) {
			BinaryExpression binaryExpression = (BinaryExpression) expression;
			// Left children are appended before right ones, and chains are not flattened. For
			// example, a = 1 AND (b = 2 OR c IS NULL) gives AND[CONDITION a eq 1, OR[CONDITION b
			// eq 2, CONDITION c IS NULL]].
			String type = expression instanceof AndExpression ? "AND" : "OR";
			List<WhereClauseJson> leftClauses = new ArrayList<>();
			List<WhereClauseJson> rightClauses = new ArrayList<>();
			parseExpressionRecursively(binaryExpression.getLeftExpression(), leftClauses);
			parseExpressionRecursively(binaryExpression.getRightExpression(), rightClauses);

			WhereClauseJson newClause = new WhereClauseJson();
			newClause.type = type;
			newClause.subClauses.addAll(leftClauses);
			newClause.subClauses.addAll(rightClauses);

			currentClauses.add(newClause);

		} else if (expression instanceof Parenthesis) {
			Parenthesis parenthesis = (Parenthesis) expression;
			// Parentheses add no node of their own; grouping shows only through the AND/OR
			// nesting.
			parseExpressionRecursively(parenthesis.getExpression(), currentClauses);

		} else if (expression instanceof InExpression) {
			InExpression inExpression = (InExpression) expression;
			WhereClauseJson whereClause = new WhereClauseJson();
			whereClause.type = "CONDITION";
			ConditionJson condition = new ConditionJson();
			condition.parameter_name = evaluateExpression(inExpression.getLeftExpression().toString());
			// NOT IN is kept in the operator, not as a NOT node.
			condition.operator = inExpression.isNot() ? "NOT IN" : "IN";
			if (inExpression.getRightItemsList() != null) {
				condition.parameter_value = evaluateExpression(inExpression.getRightItemsList().toString());
			} else if (inExpression.getRightExpression() != null) {
				// The subquery becomes its own SelectStructure and is stored as a JSON string, so
				// the outer document holds it as escaped text. It shares the outer query's failure
				// allowance, because only parseSqlToJson resets it.
				SelectStructure subSelectStructure = new SelectStructure();
				parseSelectBody(((SubSelect) inExpression.getRightExpression()).getSelectBody(), subSelectStructure);
				Gson gson = new GsonBuilder().setPrettyPrinting().create();
				condition.parameter_value = gson.toJson(subSelectStructure);
			} else {
				condition.parameter_value = "";
			}
			whereClause.conditions.add(condition);
			currentClauses.add(whereClause);

		} else if (expression instanceof Between) {
			Between betweenExpression = (Between) expression;
			WhereClauseJson whereClause = new WhereClauseJson();
			whereClause.type = "CONDITION";
			ConditionJson condition = new ConditionJson();
			condition.parameter_name = evaluateExpression(betweenExpression.getLeftExpression().toString());
			condition.operator = "BETWEEN";
			// Each bound is evaluated separately and the two are joined with " AND ". For d
			// BETWEEN CURDATE() AND DATE_ADD(CURDATE(), INTERVAL 7 DAY), the value is today's
			// yyyy-MM-dd date, then " AND ", then the date seven days later.
			condition.parameter_value = evaluateExpression(betweenExpression.getBetweenExpressionStart().toString()) + " AND "
					+ evaluateExpression(betweenExpression.getBetweenExpressionEnd().toString());
			whereClause.conditions.add(condition);
			currentClauses.add(whereClause);

		} else if (expression instanceof IsNullExpression) {
			IsNullExpression isNullExpression = (IsNullExpression) expression;
			WhereClauseJson whereClause = new WhereClauseJson();
			whereClause.type = "CONDITION";
			ConditionJson condition = new ConditionJson();
			condition.parameter_name = evaluateExpression(isNullExpression.getLeftExpression().toString());
			// The operator text is set here directly and does not go through mapOperator.
			condition.operator = isNullExpression.isNot() ? "IS NOT NULL" : "IS NULL";
			condition.parameter_value = "";
			whereClause.conditions.add(condition);
			currentClauses.add(whereClause);

		} else if (expression instanceof Function) {
			// The first Column argument becomes parameter_name, the function name becomes the
			// operator, and the whole call after evaluation becomes the value. MYFUNC(col, 3)
			// gives col, MYFUNC and MYFUNC(col, 3). Without a Column argument, every field stays
			// null and Gson writes an empty object.
			Function function = (Function) expression;
			WhereClauseJson whereClause = new WhereClauseJson();
			whereClause.type = "CONDITION";
			ConditionJson condition = new ConditionJson();
			if (function.getParameters() != null && function.getParameters().getExpressions() != null) {
				for (Expression param : function.getParameters().getExpressions()) {
					if (param instanceof Column) {
						condition.parameter_name = evaluateExpression(param.toString());
						condition.operator = function.getName();
						System.out.println("Detected function within parseExpressionRecursively: " + function.toString());
						condition.parameter_value = evaluateExpression(function.toString());
						break;
					}
				}
			}
			whereClause.conditions.add(condition);
			currentClauses.add(whereClause);

		} else if (expression instanceof BinaryExpression) {
			// Every other binary expression becomes one CONDITION. For example, created_at >=
			// DATE_SUB(CURDATE(), INTERVAL 30 DAY) gives created_at, gteq, and the date thirty
			// days before today.
			BinaryExpression binaryExpression = (BinaryExpression) expression;
			WhereClauseJson whereClause = new WhereClauseJson();
			whereClause.type = "CONDITION";
			ConditionJson condition = new ConditionJson();
			condition.parameter_name = evaluateExpression(binaryExpression.getLeftExpression().toString());
			condition.operator = mapOperator(binaryExpression.getStringExpression());
			condition.parameter_value = evaluateExpression(binaryExpression.getRightExpression().toString());
			whereClause.conditions.add(condition);
			currentClauses.add(whereClause);
		} else if (expression instanceof NotExpression notExpression) {
			WhereClauseJson newClause = new WhereClauseJson();
			newClause.type = "NOT";
			// The operand is parsed straight into the NOT node's subClauses, so the node has one
			// child, or none if the operand's type is unhandled.
			parseExpressionRecursively(notExpression.getExpression(), newClause.subClauses);
			currentClauses.add(newClause);

		} else if (expression instanceof ExistsExpression existsExpression) {
			// EXISTS has no left operand, so parameter_name stays null and is left out of the
			// JSON.
			WhereClauseJson whereClause = new WhereClauseJson();
			whereClause.type = "CONDITION";
			ConditionJson condition = new ConditionJson();
			condition.operator = existsExpression.isNot() ? "NOT EXISTS" : "EXISTS";
			SelectStructure subSelectStructure = new SelectStructure();
			parseSelectBody(((SubSelect) existsExpression.getRightExpression()).getSelectBody(), subSelectStructure);
			condition.parameter_value = new GsonBuilder().setPrettyPrinting().create().toJson(subSelectStructure);
			whereClause.conditions.add(condition);
			currentClauses.add(whereClause);

		} else {
			// Only a log line is written and no node is added, so an AND above this expression
			// ends up with a single child.
			System.out.println("Unhandled expression type: " + expression.getClass());
		}
	}

	/**
	 * Attaches exactly one AND or OR node to whereExpression. A lone AND or OR root is used
	 * directly. Anything else is wrapped in a synthetic AND: WHERE id = 5 gives AND[CONDITION id
	 * eq 5], and an unhandled root gives an AND with no children. The returned list is the
	 * unwrapped one.
	 */
	private static List<WhereClauseJson> parseWhereClause(Expression expression, SelectStructure selectStructure) {
		List<WhereClauseJson> whereClauses = new ArrayList<>();
		parseExpressionRecursively(expression, whereClauses);
		if (selectStructure != null) {
			if (whereClauses.size() == 1 && ("AND".equals(whereClauses.get(0).type) || "OR".equals(whereClauses.get(0).type))) {
				selectStructure.whereExpression.add(whereClauses.get(0));
			} else {
				WhereClauseJson topLevelClause = new WhereClauseJson();
				topLevelClause.type = "AND";
				topLevelClause.subClauses.addAll(whereClauses);
				selectStructure.whereExpression.add(topLevelClause);
			}
		}
		return whereClauses;
	}

	/**
	 * Maps comparison symbols to short codes, with != and <> both giving neq. Any other string is
	 * returned unchanged.
	 */
	private static String mapOperator(String operator) {
		switch (operator) {
			case ">":
				return "gt";
			case "<":
				return "lt";
			case "=":
				return "eq";
			case "!=":
			case "<>":
				return "neq";
			case ">=":
				return "gteq";
			case "<=":
				return "lteq";
			case "IS NULL":
				return "null";
			case "IS NOT NULL":
				return "notnull";
			default:
				return operator;
		}
	}

	/**
	 * Turns an operand's text into a value in three stages. A bare identifier returns at once
	 * unless it is one of the listed current-time keywords. Otherwise the loop rewrites a leading
	 * date function, evaluating its arguments through this same method, so nested calls recurse.
	 * Finally the upper-cased text is matched against current-time constants, and anything
	 * unmatched, such as column names, numbers or unknown functions, is returned unchanged.
	 */
	private static String evaluateExpression(String expression) {
		System.out.println("Evaluating expression: " + expression);
		expression = expression.trim();

		// Text starting with a digit fails the identifier test, so 30 skips this return but still
		// comes back unchanged through the switch's default.
		if (expression.matches("^[a-zA-Z_][a-zA-Z0-9_]*$") && !expression.matches(
				"^(CURRENT_DATE|CURDATE|CURRENT_TIME|CURTIME|CURRENT_TIMESTAMP|NOW|LOCALTIME|LOCALTIMESTAMP|UTC_DATE|UTC_TIME|UTC_TIMESTAMP)$")) {
			System.out.println("Detected column or constant: " + expression);
			return expression;
		}

		// Most date functions are re-evaluated until no more nested function matches, or one is left as it was;
		// DATEDIFF, EXTRACT and DATE go straight on to the constant lookup below.
		while (true) {
			String unevaluated = expression;
			// These tests are case-sensitive and need the whole text to start with the name and
			// end with ')'. Each pattern requires '(' right after the name, so MONTH never takes
			// MONTHNAME(...) and WEEK never takes WEEKDAY(...).
			if (expression.matches("DATE_SUB\\(.*\\)")) {
				System.out.println("Detected DATE_SUB function: " + expression);
				expression = evaluateDateSub(expression);
			} else if (expression.matches("DATE_ADD\\(.*\\)")) {
				System.out.println("Detected DATE_ADD function: " + expression);
				expression = evaluateDateAdd(expression);
			} else if (expression.matches("ADDTIME\\(.*\\)")) {
				System.out.println("Detected ADDTIME function: " + expression);
				expression = evaluateAddTime(expression);
			} else if (expression.matches("SUBTIME\\(.*\\)")) {
				System.out.println("Detected SUBTIME function: " + expression);
				expression = evaluateSubTime(expression);
			} else if (expression.matches("DATEDIFF\\(.*\\)")) {
				System.out.println("Detected DATEDIFF function: " + expression);
				expression = evaluateDateDiff(expression);
				break;
			} else if (expression.matches("YEAR\\(.*\\)")) {
				System.out.println("Detected YEAR function: " + expression);
				expression = evaluateYearFunction(expression);
			} else if (expression.matches("MONTH\\(.*\\)")) {
				System.out.println("Detected MONTH function: " + expression);
				expression = evaluateMonthFunction(expression);
			} else if (expression.matches("WEEK\\(.*\\)")) {
				System.out.println("Detected WEEK function: " + expression);
				expression = evaluateWeekFunction(expression);
			} else if (expression.matches("HOUR\\(.*\\)")) {
				System.out.println("Detected HOUR function: " + expression);
				expression = evaluateHourFunction(expression);
			} else if (expression.matches("MINUTE\\(.*\\)")) {
				System.out.println("Detected MINUTE function: " + expression);
				expression = evaluateMinuteFunction(expression);
			} else if (expression.matches("SECOND\\(.*\\)")) {
				System.out.println("Detected SECOND function: " + expression);
				expression = evaluateSecondFunction(expression);
			} else if (expression.matches("DATE_FORMAT\\(.*\\)")) {
				System.out.println("Detected DATE_FORMAT function: " + expression);
				expression = evaluateDateFormatFunction(expression);
			} else if (expression.matches("LAST_DAY\\(.*\\)")) {
				System.out.println("Detected LAST_DAY function: " + expression);
				expression = evaluateLastDayFunction(expression);
			} else if (expression.matches("DAYOFMONTH\\(.*\\)")) {
				System.out.println("Detected DAYOFMONTH function: " + expression);
				expression = evaluateDayOfMonthFunction(expression);
			} else if (expression.matches("DAYNAME\\(.*\\)")) {
				System.out.println("Detected DAYNAME function: " + expression);
				expression = evaluateDayNameFunction(expression);
			} else if (expression.matches("DAYOFYEAR\\(.*\\)")) {
				System.out.println("Detected DAYOFYEAR function: " + expression);
				expression = evaluateDayOfYearFunction(expression);
			} else if (expression.matches("MONTHNAME\\(.*\\)")) {
				System.out.println("Detected MONTHNAME function: " + expression);
				expression = evaluateMonthNameFunction(expression);
			} else if (expression.matches("WEEKDAY\\(.*\\)")) {
				System.out.println("Detected WEEKDAY function: " + expression);
				expression = evaluateWeekDayFunction(expression);
			} else if (expression.matches("QUARTER\\(.*\\)")) {
				System.out.println("Detected QUARTER function: " + expression);
				expression = evaluateQuarterFunction(expression);
			} else if (expression.matches("EXTRACT\\(.* FROM .+\\)")) {
				System.out.println("Detected EXTRACT function: " + expression);
				expression = evaluateExtractFunction(expression);
				break;
			} else if (expression.matches("DATE\\(.*\\)")) {
				System.out.println("Detected DATE function: " + expression);
				expression = evaluateDateFunction(expression);
				break;
			} else {
				break;
			}
			if (expression.equals(unevaluated)) {
				break; // the function could not be evaluated: it is left as it is
			}
		}

		// Upper-casing also catches lower-case forms that the loop's patterns missed:
		// year(curdate()) matches no loop test but lands on YEAR(CURDATE()) here. Values come from
		// the clock at call time.
		switch (expression.toUpperCase()) {
			case "CURRENT_DATE()":
			case "CURDATE()":
			case "CURRENT_DATE":
			case "DATE()":
				System.out.println("Detected CURRENT_DATE function: " + expression);
				// A new SimpleDateFormat is made on each call, since instances of that class must
				// not be shared between threads without locking.
				return new SimpleDateFormat("yyyy-MM-dd").format(new Date());

			case "CURRENT_TIME()":
			case "CURTIME()":
			case "CURRENT_TIME":
				System.out.println("Detected CURRENT_TIME function: " + expression);
				return new SimpleDateFormat("HH:mm:ss").format(new Date());

			case "CURRENT_TIMESTAMP()":
			case "NOW()":
			case "LOCALTIME()":
			case "LOCALTIMESTAMP()":
			case "CURRENT_TIMESTAMP":
			case "LOCALTIME":
			case "LOCALTIMESTAMP":
				System.out.println("Detected CURRENT_TIMESTAMP function: " + expression);
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

			case "UTC_DATE()":
				System.out.println("Detected UTC_DATE function: " + expression);
				// Subtracting the default zone's current offset from the epoch time and formatting
				// in that zone prints UTC wall-clock time. At an offset of +2 hours, a local 14:00
				// prints as 12:00.
				return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - TimeZone.getDefault().getOffset(System.currentTimeMillis())));

			case "UTC_TIME()":
				System.out.println("Detected UTC_TIME function: " + expression);
				return new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() - TimeZone.getDefault().getOffset(System.currentTimeMillis())));

			case "UTC_TIMESTAMP()":
				System.out.println("Detected UTC_TIMESTAMP function: " + expression);
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - TimeZone.getDefault().getOffset(System.currentTimeMillis())));

			case "TIME(NOW())":
				System.out.println("Detected TIME(NOW()) function: " + expression);
				return new SimpleDateFormat("HH:mm:ss").format(new Date());

			case "YEAR(CURDATE())":
			case "YEAR(CURRENT_DATE)":
			case "YEAR(CURRENT_DATE())":
				System.out.println("Detected YEAR(CURDATE()) function: " + expression);
				return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

			case "MONTH(CURDATE())":
			case "MONTH(CURRENT_DATE)":
			case "MONTH(CURRENT_DATE())":
				System.out.println("Detected MONTH(CURDATE()) function: " + expression);
				return String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1);

			case "WEEK(CURDATE())":
			case "WEEK(CURRENT_DATE)":
			case "WEEK(CURRENT_DATE())":
				System.out.println("Detected WEEK(CURDATE()) function: " + expression);
				Calendar cal = Calendar.getInstance();
				// Weeks start on Monday, but the minimal days in the first week still come from
				// the default locale, so week numbers near the turn of the year depend on it.
				cal.setFirstDayOfWeek(Calendar.MONDAY);
				return String.valueOf(cal.get(Calendar.WEEK_OF_YEAR));

			case "HOUR(CURRENT_TIME())":
			case "HOUR(CURTIME())":
			case "HOUR(CURRENT_TIME)":
				System.out.println("Detected HOUR(CURRENT_TIME()) function: " + expression);
				return String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));

			case "MINUTE(CURRENT_TIME())":
			case "MINUTE(CURTIME())":
			case "MINUTE(CURRENT_TIME)":
				System.out.println("Detected MINUTE(CURRENT_TIME()) function: " + expression);
				return String.valueOf(Calendar.getInstance().get(Calendar.MINUTE));

			case "SECOND(CURRENT_TIME())":
			case "SECOND(CURTIME())":
			case "SECOND(CURRENT_TIME)":
				System.out.println("Detected SECOND(CURRENT_TIME()) function: " + expression);
				return String.valueOf(Calendar.getInstance().get(Calendar.SECOND));

			case "LAST_DAY(CURDATE())":
			case "LAST_DAY(CURRENT_DATE)":
			case "LAST_DAY(CURRENT_DATE())":
				System.out.println("Detected LAST_DAY(CURDATE()) function: " + expression);
				Calendar calLastDay = Calendar.getInstance();
				// getActualMaximum gives the month's real length, from 28 to 31, so February of a
				// leap year ends on the 29th.
				calLastDay.set(Calendar.DAY_OF_MONTH, calLastDay.getActualMaximum(Calendar.DAY_OF_MONTH));
				return new SimpleDateFormat("yyyy-MM-dd").format(calLastDay.getTime());

			default:
				System.out.println("No match found, returning expression as is: " + expression);
				return expression;
		}
	}

	/**
	 * If the argument already parses as a date, it is returned whole. Otherwise the argument is
	 * evaluated first. A result that starts with a date, such as the yyyy-MM-dd HH:mm:ss text of
	 * NOW(), is cut at its first space. A non-date result is returned as is, so DATE(created_at)
	 * gives created_at.
	 */
	private static String evaluateDateFunction(String expression) {
		System.out.println("Evaluating DATE function: " + expression);
		try {
			Pattern pattern = Pattern.compile("DATE\\((.*)\\)");
			Matcher matcher = pattern.matcher(expression);
			if (matcher.find()) {
				String datePart = matcher.group(1).trim();

				if (isDateValue(datePart)) {
					return datePart;
				}

				String evaluatedDatePart = evaluateExpression(datePart);
				// the date alone, also of a timestamp
				return isDateValue(evaluatedDatePart) ? evaluatedDatePart.split(" ")[0] : evaluatedDatePart;
			}
			return expression;
		} catch (Exception e) {
			allowedExceptionCount.set(allowedExceptionCount.get() - 1);
			e.printStackTrace();
			if (allowedExceptionCount.get() < 1) {
				throw new BusinessException("Query goes into recursion");
			}
			return expression;
		}
	}

	/**
	 * True when the text starts with a valid yyyy-MM-dd date; strict mode rejects month 13 or day
	 * 32. DateFormat.parse(String) stops after the pattern, so text with a trailing time still
	 * counts. Only ParseException is caught, so a null value throws.
	 */
	private static boolean isDateValue(String value) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			sdf.setLenient(false);
			sdf.parse(value.trim());
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * The date argument may contain no comma, and the unit must be upper-case letters. Otherwise
	 * nothing matches and the text is returned without using the allowance. The evaluated date is
	 * read as a timestamp if it contains ':' and as a date otherwise.
	 */
	private static String evaluateDateSub(String expression) {
		System.out.println("Evaluating DATE_SUB function: " + expression);
		try {
			Pattern pattern = Pattern.compile("DATE_SUB\\(([^,]+),\\s*INTERVAL\\s+(.+)\\s+([A-Z]+)\\)");
			Matcher matcher = pattern.matcher(expression);
			if (matcher.find()) {
				String datePart = matcher.group(1).trim();
				String intervalValue = matcher.group(2).trim();
				String intervalUnit = matcher.group(3).trim();

				System.out.println("Recursively evaluating date part of DATE_SUB: " + datePart);
				datePart = evaluateExpression(datePart);
				System.out.println("Evaluated DATE_SUB date part: " + datePart);

				// The interval may be a number or a DAYOFMONTH(...) call, then + or -, then a
				// number. DATE_SUB(CURDATE(), INTERVAL DAYOFMONTH(CURDATE()) - 1 DAY) on the 17th
				// evaluates to 17 - 1 = 16 days back, which is the 1st. A plain 30 has no operator
				// and stays 30.
				Pattern arithmeticPattern = Pattern.compile("([0-9]+|DAYOFMONTH\\(.*\\))\\s*([-+])\\s*([0-9]+)");
				Matcher arithmeticMatcher = arithmeticPattern.matcher(intervalValue);

				if (arithmeticMatcher.find()) {
					String leftPart = arithmeticMatcher.group(1).trim();
					String operator = arithmeticMatcher.group(2).trim();
					String rightPart = arithmeticMatcher.group(3).trim();

					if (leftPart.matches("DAYOFMONTH\\(.*\\)")) {
						System.out.println("Recursively evaluating left part of interval value: " + leftPart);
						leftPart = evaluateExpression(leftPart);
						System.out.println("Evaluated left part of interval value: " + leftPart);
					}

					int leftValue = Integer.parseInt(leftPart);
					int rightValue = Integer.parseInt(rightPart);
					int finalValue = operator.equals("-") ? leftValue - rightValue : leftValue + rightValue;
					intervalValue = String.valueOf(finalValue);
				} else {
					intervalValue = evaluateExpression(intervalValue);
				}

				System.out.println("Evaluated DATE_SUB interval value: " + intervalValue);

				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

				if (datePart.equalsIgnoreCase("CURRENT_DATE") || datePart.equalsIgnoreCase("CURDATE()")) {
					calendar.setTime(new Date());
				} else {
					calendar.setTime(datePart.contains(":") ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(datePart) : dateFormat.parse(datePart));
				}
				// For DAY, WEEK, MONTH and YEAR the result is printed as a date only, so a
				// timestamp argument loses its time.
				if (intervalUnit.matches("(?i)HOUR|MINUTE|SECOND")) {
					dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // the time of day shifts too
				}

				// parseInt throws on anything that is not a whole number, such as an interval that
				// evaluated to a column name; the catch counts it.
				int value = Integer.parseInt(intervalValue);

				// Negating the value moves Calendar.add backwards. Month steps clamp the day, so
				// the 31st minus one month lands on the last day of the shorter month.
				switch (intervalUnit.toUpperCase()) {
					case "DAY":
						calendar.add(Calendar.DATE, -value);
						break;
					case "WEEK":
						calendar.add(Calendar.WEEK_OF_YEAR, -value);
						break;
					case "MONTH":
						calendar.add(Calendar.MONTH, -value);
						break;
					case "YEAR":
						calendar.add(Calendar.YEAR, -value);
						break;
					case "HOUR":
						calendar.add(Calendar.HOUR_OF_DAY, -value);
						break;
					case "MINUTE":
						calendar.add(Calendar.MINUTE, -value);
						break;
					case "SECOND":
						calendar.add(Calendar.SECOND, -value);
						break;
					default:
						throw new IllegalArgumentException("Unsupported interval unit: " + intervalUnit);
				}

				String result = dateFormat.format(calendar.getTime());
				System.out.println("Evaluated DATE_SUB result: " + result);
				return result;
			}
		} catch (Exception e) {
			allowedExceptionCount.set(allowedExceptionCount.get() - 1);
			e.printStackTrace();
			if (allowedExceptionCount.get() < 1) {
				throw new BusinessException("Query goes into recursion");
			}
			return expression;
		}
		return expression;
	}

	/**
	 * Works like evaluateDateSub but moves forward, and the interval must be an unsigned whole
	 * number written in the text. Arithmetic or a nested call matches nothing and returns the text
	 * without using the allowance.
	 */
	private static String evaluateDateAdd(String expression) {
		try {
			Pattern pattern = Pattern.compile("DATE_ADD\\(([^,]+),\\s*INTERVAL\\s+(\\d+)\\s+([A-Z]+)\\)");
			Matcher matcher = pattern.matcher(expression);
			if (matcher.find()) {
				String datePart = matcher.group(1).trim();
				int intervalValue = Integer.parseInt(matcher.group(2).trim());
				String intervalUnit = matcher.group(3).trim();

				datePart = evaluateExpression(datePart);

				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

				if (datePart.equalsIgnoreCase("CURRENT_DATE") || datePart.equalsIgnoreCase("CURDATE()")) {
					calendar.setTime(new Date());
				} else {
					calendar.setTime(datePart.contains(":") ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(datePart) : dateFormat.parse(datePart));
				}
				if (intervalUnit.matches("(?i)HOUR|MINUTE|SECOND")) {
					dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // the time of day shifts too
				}

				switch (intervalUnit.toUpperCase()) {
					case "DAY":
						calendar.add(Calendar.DATE, intervalValue);
						break;
					case "WEEK":
						calendar.add(Calendar.WEEK_OF_YEAR, intervalValue);
						break;
					case "MONTH":
						calendar.add(Calendar.MONTH, intervalValue);
						break;
					case "YEAR":
						calendar.add(Calendar.YEAR, intervalValue);
						break;
					case "HOUR":
						calendar.add(Calendar.HOUR_OF_DAY, intervalValue);
						break;
					case "MINUTE":
						calendar.add(Calendar.MINUTE, intervalValue);
						break;
					case "SECOND":
						calendar.add(Calendar.SECOND, intervalValue);
						break;
					default:
						throw new IllegalArgumentException("Unsupported interval unit: " + intervalUnit);
				}
				return dateFormat.format(calendar.getTime());
			}
		} catch (Exception e) {
			allowedExceptionCount.set(allowedExceptionCount.get() - 1);
			e.printStackTrace();
			if (allowedExceptionCount.get() < 1) {
				throw new BusinessException("Query goes into recursion");
			}
		}
		return expression;
	}

	/**
	 * The date part runs up to the last comma before the quoted pattern, so unlike DATE_SUB's it
	 * may contain commas. The quoted text is used directly as a SimpleDateFormat pattern, with
	 * Java's letter meanings; an invalid pattern throws and is counted. The date is read as
	 * yyyy-MM-dd, so any time part is ignored.
	 */
	private static String evaluateDateFormatFunction(String expression) {
		System.out.println("Evaluating DATE_FORMAT function: " + expression);
		try {
			Pattern pattern = Pattern.compile("DATE_FORMAT\\((.*),\\s*'([^']+)'\\)");
			Matcher matcher = pattern.matcher(expression);
			if (matcher.find()) {
				String datePart = matcher.group(1).trim();
				String format = matcher.group(2).trim();

				System.out.println("Recursively evaluating date part of DATE_FORMAT: " + datePart);
				String evaluatedDatePart = evaluateExpression(datePart);
				System.out.println("Evaluated DATE_FORMAT date part: " + evaluatedDatePart);

				if (evaluatedDatePart.equalsIgnoreCase("CURDATE()") || evaluatedDatePart.equalsIgnoreCase("CURRENT_DATE") || evaluatedDatePart.equalsIgnoreCase(
						"CURRENT_DATE()")) {
					return new SimpleDateFormat(format).format(new Date());
				} else {
					return new SimpleDateFormat(format).format(new SimpleDateFormat("yyyy-MM-dd").parse(evaluatedDatePart));
				}
			}
		} catch (Exception e) {
			allowedExceptionCount.set(allowedExceptionCount.get() - 1);
			e.printStackTrace();
			if (allowedExceptionCount.get() < 1) {
				throw new BusinessException("Query goes into recursion");
			}
		}
		return expression;
	}

	/**
	 * The time argument is evaluated and read as HH:mm:ss, and the three colon-separated parts of
	 * the amount are added. Only the time of day is printed, so the result wraps at midnight:
	 * 23:30:00 plus 01:00:00 gives 00:30:00. An amount without three numeric parts throws and is
	 * counted.
	 */
	private static String evaluateAddTime(String expression) {
		try {
			// the arguments are split at the last comma, inside the function's own parentheses
			String arguments = expression.substring(expression.indexOf('(') + 1, expression.lastIndexOf(')'));
			String timePart = arguments.substring(0, arguments.lastIndexOf(',')).trim();
			String addValue = arguments.substring(arguments.lastIndexOf(',') + 1).replace("'", "").trim();

			timePart = evaluateExpression(timePart);

			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
			Date date = timeFormat.parse(timePart);

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);

			String[] addParts = addValue.split(":");
			int addHours = Integer.parseInt(addParts[0]);
			int addMinutes = Integer.parseInt(addParts[1]);
			int addSeconds = Integer.parseInt(addParts[2]);

			calendar.add(Calendar.HOUR_OF_DAY, addHours);
			calendar.add(Calendar.MINUTE, addMinutes);
			calendar.add(Calendar.SECOND, addSeconds);

			return timeFormat.format(calendar.getTime());
		} catch (Exception e) {
			allowedExceptionCount.set(allowedExceptionCount.get() - 1);
			e.printStackTrace();
			if (allowedExceptionCount.get() < 1) {
				throw new BusinessException("Query goes into recursion");
			}
			return expression;
		}
	}

	/**
	 * Subtracts instead of adding and wraps the other way: 00:15:00 minus 00:30:00 gives 23:45:00.
	 */
	private static String evaluateSubTime(String expression) {
		try {
			// the arguments are split at the last comma, inside the function's own parentheses
			String arguments = expression.substring(expression.indexOf('(') + 1, expression.lastIndexOf(')'));
			String timePart = arguments.substring(0, arguments.lastIndexOf(',')).trim();
			String subValue = arguments.substring(arguments.lastIndexOf(',') + 1).replace("'", "").trim();

			timePart = evaluateExpression(timePart);

			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
			Date date = timeFormat.parse(timePart);

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);

			String[] subParts = subValue.split(":");
			int subHours = Integer.parseInt(subParts[0]);
			int subMinutes = Integer.parseInt(subParts[1]);
			int subSeconds = Integer.parseInt(subParts[2]);

			calendar.add(Calendar.HOUR_OF_DAY, -subHours);
			calendar.add(Calendar.MINUTE, -subMinutes);
			calendar.add(Calendar.SECOND, -subSeconds);

			return timeFormat.format(calendar.getTime());
		} catch (Exception e) {
			allowedExceptionCount.set(allowedExceptionCount.get() - 1);
			e.printStackTrace();
			if (allowedExceptionCount.get() < 1) {
				throw new BusinessException("Query goes into recursion");
			}
			return expression;
		}
	}

	/**
	 * Counts whole days from the second date to the first. Both arguments are evaluated and must
	 * read as dates, or the text is returned unchanged. The millisecond gap is divided by
	 * 86,400,000 and truncated toward zero, so one date ten days after the other gives 10, and the
	 * reverse order gives -10. The first argument may contain no comma, and the second ends at the
	 * first ')'.
	 */
	private static String evaluateDateDiff(String expression) {
		System.out.println("Evaluating DATEDIFF function: " + expression);
		try {
			Pattern pattern = Pattern.compile("DATEDIFF\\(([^,]+),\\s*([^\\)]+)\\)");
			Matcher matcher = pattern.matcher(expression);
			if (matcher.find()) {
				String date1Expr = matcher.group(1).trim();
				String date2Expr = matcher.group(2).trim();

				String date1 = evaluateExpression(date1Expr);
				String date2 = evaluateExpression(date2Expr);

				if (isDateValue(date1) && isDateValue(date2)) {
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					Date parsedDate1 = dateFormat.parse(date1);
					Date parsedDate2 = dateFormat.parse(date2);
					long diff = parsedDate1.getTime() - parsedDate2.getTime();
					return String.valueOf(diff / (1000 * 60 * 60 * 24));
				} else {
					return expression;
				}
			}
		} catch (Exception e) {
			allowedExceptionCount.set(allowedExceptionCount.get() - 1);
			e.printStackTrace();
			if (allowedExceptionCount.get() < 1) {
				throw new BusinessException("Query goes into recursion");
			}
		}
		return expression;
	}

	/**
	 * The inner text is evaluated and must parse as yyyy-MM-dd; the result is 1 to 12.
	 * MONTH(created_at) fails to parse, costs one unit of allowance and is returned unchanged. The
	 * evaluators from YEAR through QUARTER below follow the same shape.
	 */
	private static String evaluateMonthFunction(String expression) {
		System.out.println("Evaluating MONTH function: " + expression);
		try {
			Pattern pattern = Pattern.compile("MONTH\\((.*)\\)");
			Matcher matcher = pattern.matcher(expression);
			if (matcher.find()) {
				String innerExpression = matcher.group(1).trim();

				System.out.println("Recursively evaluating inner expression of MONTH: " + innerExpression);
				String evaluatedInnerExpression = evaluateExpression(innerExpression);
				System.out.println("Evaluated inner expression of MONTH: " + evaluatedInnerExpression);

				Calendar cal = Calendar.getInstance();
				cal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(evaluatedInnerExpression));
				return String.valueOf(cal.get(Calendar.MONTH) + 1);
			}
		} catch (Exception e) {
			allowedExceptionCount.set(allowedExceptionCount.get() - 1);
			e.printStackTrace();
			if (allowedExceptionCount.get() < 1) {
				throw new BusinessException("Query goes into recursion");
			}
		}
		return expression;
	}

	/**
	 * YEAR(CURDATE()) is handled here, because the loop runs before the switch's YEAR(CURDATE())
	 * case.
	 */
	private static String evaluateYearFunction(String expression) {
		System.out.println("Evaluating YEAR function: " + expression);
		try {
			Pattern pattern = Pattern.compile("YEAR\\((.*)\\)");
			Matcher matcher = pattern.matcher(expression);
			if (matcher.find()) {
				String innerExpression = matcher.group(1).trim();

				System.out.println("Recursively evaluating inner expression of YEAR: " + innerExpression);
				String evaluatedInnerExpression = evaluateExpression(innerExpression);
				System.out.println("Evaluated inner expression of YEAR: " + evaluatedInnerExpression);

				Calendar cal = Calendar.getInstance();
				cal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(evaluatedInnerExpression));
				return String.valueOf(cal.get(Calendar.YEAR));
			}
		} catch (Exception e) {
			allowedExceptionCount.set(allowedExceptionCount.get() - 1);
			e.printStackTrace();
			if (allowedExceptionCount.get() < 1) {
				throw new BusinessException("Query goes into recursion");
			}
		}
		return expression;
	}

	/**
	 * Week number with weeks starting on Monday; the locale's minimal days in the first week still
	 * apply.
	 */
	private static String evaluateWeekFunction(String expression) {
		System.out.println("Evaluating WEEK function: " + expression);
		try {
			Pattern pattern = Pattern.compile("WEEK\\((.*)\\)");
			Matcher matcher = pattern.matcher(expression);
			if (matcher.find()) {
				String innerExpression = matcher.group(1).trim();

				System.out.println("Recursively evaluating inner expression of WEEK: " + innerExpression);
				String evaluatedInnerExpression = evaluateExpression(innerExpression);
				System.out.println("Evaluated inner expression of WEEK: " + evaluatedInnerExpression);

				Calendar cal = Calendar.getInstance();
				cal.setFirstDayOfWeek(Calendar.MONDAY);
				cal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(evaluatedInnerExpression));
				return String.valueOf(cal.get(Calendar.WEEK_OF_YEAR));
			}
		} catch (Exception e) {
			allowedExceptionCount.set(allowedExceptionCount.get() - 1);
			e.printStackTrace();
			if (allowedExceptionCount.get() < 1) {
				throw new BusinessException("Query goes into recursion");
			}
		}
		return expression;
	}

	/**
	 * The inner value must parse as HH:mm:ss, which is what CURTIME() produces; a date-only value
	 * fails and is counted. The result is 0 to 23.
	 */
	private static String evaluateHourFunction(String expression) {
		System.out.println("Evaluating HOUR function: " + expression);
		try {
			Pattern pattern = Pattern.compile("HOUR\\((.*)\\)");
			Matcher matcher = pattern.matcher(expression);
			if (matcher.find()) {
				String innerExpression = matcher.group(1).trim();

				System.out.println("Recursively evaluating inner expression of HOUR: " + innerExpression);
				String evaluatedInnerExpression = evaluateExpression(innerExpression);
				System.out.println("Evaluated inner expression of HOUR: " + evaluatedInnerExpression);

				Calendar cal = Calendar.getInstance();
				cal.setTime(new SimpleDateFormat("HH:mm:ss").parse(evaluatedInnerExpression));
				return String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
			}
		} catch (Exception e) {
			allowedExceptionCount.set(allowedExceptionCount.get() - 1);
			e.printStackTrace();
			if (allowedExceptionCount.get() < 1) {
				throw new BusinessException("Query goes into recursion");
			}
		}
		return expression;
	}

	/**
	 * Same as the HOUR evaluator, returning the minute from 0 to 59.
	 */
	private static String evaluateMinuteFunction(String expression) {
		System.out.println("Evaluating MINUTE function: " + expression);
		try {
			Pattern pattern = Pattern.compile("MINUTE\\((.*)\\)");
			Matcher matcher = pattern.matcher(expression);
			if (matcher.find()) {
				String innerExpression = matcher.group(1).trim();

				System.out.println("Recursively evaluating inner expression of MINUTE: " + innerExpression);
				String evaluatedInnerExpression = evaluateExpression(innerExpression);
				System.out.println("Evaluated inner expression of MINUTE: " + evaluatedInnerExpression);

				Calendar cal = Calendar.getInstance();
				cal.setTime(new SimpleDateFormat("HH:mm:ss").parse(evaluatedInnerExpression));
				return String.valueOf(cal.get(Calendar.MINUTE));
			}
		} catch (Exception e) {
			allowedExceptionCount.set(allowedExceptionCount.get() - 1);
			e.printStackTrace();
			if (allowedExceptionCount.get() < 1) {
				throw new BusinessException("Query goes into recursion");
			}
		}
		return expression;
	}

	/**
	 * Same as the HOUR evaluator, returning the second from 0 to 59.
	 */
	private static String evaluateSecondFunction(String expression) {
		System.out.println("Evaluating SECOND function: " + expression);
		try {
			Pattern pattern = Pattern.compile("SECOND\\((.*)\\)");
			Matcher matcher = pattern.matcher(expression);
			if (matcher.find()) {
				String innerExpression = matcher.group(1).trim();

				System.out.println("Recursively evaluating inner expression of SECOND: " + innerExpression);
				String evaluatedInnerExpression = evaluateExpression(innerExpression);
				System.out.println("Evaluated inner expression of SECOND: " + evaluatedInnerExpression);

				Calendar cal = Calendar.getInstance();
				cal.setTime(new SimpleDateFormat("HH:mm:ss").parse(evaluatedInnerExpression));
				return String.valueOf(cal.get(Calendar.SECOND));
			}
		} catch (Exception e) {
			allowedExceptionCount.set(allowedExceptionCount.get() - 1);
			e.printStackTrace();
			if (allowedExceptionCount.get() < 1) {
				throw new BusinessException("Query goes into recursion");
			}
		}
		return expression;
	}

	/**
	 * Returns the last day of the evaluated date's month as yyyy-MM-dd.
	 */
	private static String evaluateLastDayFunction(String expression) {
		System.out.println("Evaluating LAST_DAY function: " + expression);
		try {
			Pattern pattern = Pattern.compile("LAST_DAY\\((.*)\\)");
			Matcher matcher = pattern.matcher(expression);
			if (matcher.find()) {
				String innerExpression = matcher.group(1).trim();

				System.out.println("Recursively evaluating inner expression of LAST_DAY: " + innerExpression);
				String evaluatedInnerExpression = evaluateExpression(innerExpression);
				System.out.println("Evaluated inner expression of LAST_DAY: " + evaluatedInnerExpression);

				Calendar cal = Calendar.getInstance();
				cal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(evaluatedInnerExpression));
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
			}
		} catch (Exception e) {
			allowedExceptionCount.set(allowedExceptionCount.get() - 1);
			e.printStackTrace();
			if (allowedExceptionCount.get() < 1) {
				throw new BusinessException("Query goes into recursion");
			}
		}
		return expression;
	}

	/**
	 * Returns 1 to 31; evaluateDateSub also reaches this through evaluateExpression for intervals
	 * such as DAYOFMONTH(CURDATE()) - 1.
	 */
	private static String evaluateDayOfMonthFunction(String expression) {
		System.out.println("Evaluating DAYOFMONTH function: " + expression);
		try {
			Pattern pattern = Pattern.compile("DAYOFMONTH\\((.*)\\)");
			Matcher matcher = pattern.matcher(expression);
			if (matcher.find()) {
				String innerExpression = matcher.group(1).trim();

				System.out.println("Recursively evaluating inner expression of DAYOFMONTH: " + innerExpression);
				String evaluatedInnerExpression = evaluateExpression(innerExpression);
				System.out.println("Evaluated inner expression of DAYOFMONTH: " + evaluatedInnerExpression);

				Calendar cal = Calendar.getInstance();
				cal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(evaluatedInnerExpression));
				return String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
			}
		} catch (Exception e) {
			allowedExceptionCount.set(allowedExceptionCount.get() - 1);
			e.printStackTrace();
			if (allowedExceptionCount.get() < 1) {
				throw new BusinessException("Query goes into recursion");
			}
		}
		return expression;
	}

	/**
	 * The weekday name comes from pattern EEEE in the default locale, so the text changes with the
	 * locale.
	 */
	private static String evaluateDayNameFunction(String expression) {
		System.out.println("Evaluating DAYNAME function: " + expression);
		try {
			Pattern pattern = Pattern.compile("DAYNAME\\((.*)\\)");
			Matcher matcher = pattern.matcher(expression);
			if (matcher.find()) {
				String innerExpression = matcher.group(1).trim();

				System.out.println("Recursively evaluating inner expression of DAYNAME: " + innerExpression);
				String evaluatedInnerExpression = evaluateExpression(innerExpression);
				System.out.println("Evaluated inner expression of DAYNAME: " + evaluatedInnerExpression);

				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date date = dateFormat.parse(evaluatedInnerExpression);

				SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEEE");
				return dayNameFormat.format(date);
			}
		} catch (Exception e) {
			allowedExceptionCount.set(allowedExceptionCount.get() - 1);
			e.printStackTrace();
			if (allowedExceptionCount.get() < 1) {
				throw new BusinessException("Query goes into recursion");
			}
		}
		return expression;
	}

	/**
	 * Returns 1 to 366.
	 */
	private static String evaluateDayOfYearFunction(String expression) {
		System.out.println("Evaluating DAYOFYEAR function: " + expression);
		try {
			Pattern pattern = Pattern.compile("DAYOFYEAR\\((.*)\\)");
			Matcher matcher = pattern.matcher(expression);
			if (matcher.find()) {
				String innerExpression = matcher.group(1).trim();

				System.out.println("Recursively evaluating inner expression of DAYOFYEAR: " + innerExpression);
				String evaluatedInnerExpression = evaluateExpression(innerExpression);
				System.out.println("Evaluated inner expression of DAYOFYEAR: " + evaluatedInnerExpression);

				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date date = dateFormat.parse(evaluatedInnerExpression);

				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				return String.valueOf(cal.get(Calendar.DAY_OF_YEAR));
			}
		} catch (Exception e) {
			allowedExceptionCount.set(allowedExceptionCount.get() - 1);
			e.printStackTrace();
			if (allowedExceptionCount.get() < 1) {
				throw new BusinessException("Query goes into recursion");
			}
		}
		return expression;
	}

	/**
	 * The month name comes from pattern MMMM in the default locale.
	 */
	private static String evaluateMonthNameFunction(String expression) {
		System.out.println("Evaluating MONTHNAME function: " + expression);
		try {
			Pattern pattern = Pattern.compile("MONTHNAME\\((.*)\\)");
			Matcher matcher = pattern.matcher(expression);
			if (matcher.find()) {
				String innerExpression = matcher.group(1).trim();

				System.out.println("Recursively evaluating inner expression of MONTHNAME: " + innerExpression);
				String evaluatedInnerExpression = evaluateExpression(innerExpression);
				System.out.println("Evaluated inner expression of MONTHNAME: " + evaluatedInnerExpression);

				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date date = dateFormat.parse(evaluatedInnerExpression);

				SimpleDateFormat monthNameFormat = new SimpleDateFormat("MMMM");
				return monthNameFormat.format(date);
			}
		} catch (Exception e) {
			allowedExceptionCount.set(allowedExceptionCount.get() - 1);
			e.printStackTrace();
			if (allowedExceptionCount.get() < 1) {
				throw new BusinessException("Query goes into recursion");
			}
		}
		return expression;
	}

	/**
	 * Maps Calendar's Sunday-1 to Saturday-7 numbering onto the Monday-based count: Sunday gives
	 * (1 + 5) % 7 = 6, and Saturday gives (7 + 5) % 7 = 5.
	 */
	private static String evaluateWeekDayFunction(String expression) {
		System.out.println("Evaluating WEEKDAY function: " + expression);
		try {
			Pattern pattern = Pattern.compile("WEEKDAY\\((.*)\\)");
			Matcher matcher = pattern.matcher(expression);
			if (matcher.find()) {
				String innerExpression = matcher.group(1).trim();

				System.out.println("Recursively evaluating inner expression of WEEKDAY: " + innerExpression);
				String evaluatedInnerExpression = evaluateExpression(innerExpression);
				System.out.println("Evaluated inner expression of WEEKDAY: " + evaluatedInnerExpression);

				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date date = dateFormat.parse(evaluatedInnerExpression);

				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				return String.valueOf((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7); // Monday is 0
			}
		} catch (Exception e) {
			allowedExceptionCount.set(allowedExceptionCount.get() - 1);
			e.printStackTrace();
			if (allowedExceptionCount.get() < 1) {
				throw new BusinessException("Query goes into recursion");
			}
		}
		return expression;
	}

	/**
	 * Integer division groups months into quarters: March gives 5 / 3 = 1, April gives 6 / 3 = 2,
	 * and December gives 14 / 3 = 4.
	 */
	private static String evaluateQuarterFunction(String expression) {
		System.out.println("Evaluating QUARTER function: " + expression);
		try {
			Pattern pattern = Pattern.compile("QUARTER\\((.*)\\)");
			Matcher matcher = pattern.matcher(expression);
			if (matcher.find()) {
				String innerExpression = matcher.group(1).trim();

				System.out.println("Recursively evaluating inner expression of QUARTER: " + innerExpression);
				String evaluatedInnerExpression = evaluateExpression(innerExpression);
				System.out.println("Evaluated inner expression of QUARTER: " + evaluatedInnerExpression);

				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date date = dateFormat.parse(evaluatedInnerExpression);

				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				int month = cal.get(Calendar.MONTH) + 1;
				return String.valueOf((month + 2) / 3);
			}
		} catch (Exception e) {
			allowedExceptionCount.set(allowedExceptionCount.get() - 1);
			e.printStackTrace();
			if (allowedExceptionCount.get() < 1) {
				throw new BusinessException("Query goes into recursion");
			}
		}
		return expression;
	}

	/**
	 * The unit is the first token, and the rest is evaluated. If it reads as a date, it is parsed
	 * as yyyy-MM-dd and the unit's field is returned. A non-date value is rebuilt from the trimmed
	 * parts, and an unknown unit throws and is counted. evaluateExpression leaves its loop right
	 * after this call.
	 */
	private static String evaluateExtractFunction(String expression) {
		System.out.println("Evaluating EXTRACT function: " + expression);
		try {
			Pattern pattern = Pattern.compile("EXTRACT\\(([^ ]+) FROM (.+)\\)");
			Matcher matcher = pattern.matcher(expression);
			if (matcher.find()) {
				String unit = matcher.group(1).trim();
				String dateExpression = matcher.group(2).trim();

				String evaluatedDateExpression = evaluateExpression(dateExpression);
				if (isDateValue(evaluatedDateExpression)) {
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					Date date = dateFormat.parse(evaluatedDateExpression);

					Calendar cal = Calendar.getInstance();
					cal.setTime(date);

					switch (unit.toUpperCase()) {
						case "YEAR":
							return String.valueOf(cal.get(Calendar.YEAR));
						case "MONTH":
							return String.valueOf(cal.get(Calendar.MONTH) + 1);
						case "DAY":
							return String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
						case "HOUR":
							return String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
						case "MINUTE":
							return String.valueOf(cal.get(Calendar.MINUTE));
						case "SECOND":
							return String.valueOf(cal.get(Calendar.SECOND));
						case "DAYOFYEAR":
							return String.valueOf(cal.get(Calendar.DAY_OF_YEAR));
						// Unlike the WEEK(...) evaluator, this case keeps the locale's first day
						// of the week.
						case "WEEK":
							return String.valueOf(cal.get(Calendar.WEEK_OF_YEAR));
						case "QUARTER":
							int month = cal.get(Calendar.MONTH) + 1;
							return String.valueOf((month + 2) / 3);
						default:
							throw new IllegalArgumentException("Unsupported extract unit: " + unit);
					}
				} else {
					return "EXTRACT(" + unit + " FROM " + dateExpression + ")";
				}
			}
		} catch (Exception e) {
			allowedExceptionCount.set(allowedExceptionCount.get() - 1);
			e.printStackTrace();
			if (allowedExceptionCount.get() < 1) {
				throw new BusinessException("Query goes into recursion");
			}
		}
		return expression;
	}

	/**
	 * Prints JSON whose WHERE is an AND wrapping one CONDITION: DAYOFWEEK(submitted_at), eq, 7. No
	 * evaluator handles DAYOFWEEK, so the left side stays as written.
	 */
	public static void main(String[] args) {
		String sql = "SELECT * FROM WEEKLY_TIMESHEETS WHERE DAYOFWEEK(submitted_at) = 7";
		System.out.println(parseSqlToJson(sql));
	}

}
