/*
 * Holds one filter condition for CommonCriteriaUtils: a dotted attribute path, a value, and an
 * Operator naming the CriteriaBuilder method that builds the condition. That method's result is
 * cast to Predicate, so only operators whose builder method returns a Predicate work as filters.
 * TableNames maps short constants to entity class names usable as a table name.
 */
package com.evvirio.commons.jdbc;

import java.io.Serializable;

public class CriteriaFilterWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;

	private Object value;

	private Operator operator;

	/**
	 * Several constants share a method name, e.g. GTE and GE both call ge, and NE and NOTEQUAL
	 * both call notEqual, so either constant gives the same filter.
	 */
	public enum  Operator {
		EQUAL("equal"), GT("gt"), LT("lt"), GTE("ge"), LTE("le"), LIKE("like"), IN("in"),
		NE("notEqual"),IS_NULL("isNull"),UPPER("upper"),TRIM("trim"),TODOUBLE("toDouble"),ISNOTNULL("isNotNull"),
		TOLONG("toLong"),LOWER("lower"),COUNT("count"),NOTEQUAL("notEqual"),ISFALSE("isFalse"),SUM("sum"),
		SUBSTRING("substring"),LITERAL("literal"),
		TOINTEGER("toInteger"),NOT("not"),MIN("min"),AVG("avg"),NOTLIKE("notLike"),AND("and"),LESSTHAN("lessThan"),
		GE("ge"),OR("or"),NULLLITERAL("nullLiteral"),MAX("max"),LENGTH("length"),ISEMPTY("isEmpty"),TOFLOAT("toFloat"),
		SUMASLONG("sumAsLong"),SUMASDOUBLE("sumAsDouble"),TOBIGDECIMAL("toBigDecimal"),ANY("any"),ISTRUE("isTrue"),
		COUNTDISTINCT("countDistinct"),ISNULL("isNull"),EQUALS("equal"),LE("le"),EXISTS("exists");

		private String methodName;

		Operator(String methodName) {
			this.methodName = methodName;
		}

		public String getMethodName() {
			return methodName;
		}
	}

	public enum TableNames{

		USER("com.evvirio.product.um.user.model.User"),
		ADDRESS("com.evvirio.product.um.user.model.Address");

		String qualifiedPath;

		TableNames(String qualifiedPath) {
			this.qualifiedPath = qualifiedPath;
		}

		public String getQualifiedPath() {
			return qualifiedPath;
		}
	}

	public CriteriaFilterWrapper() {
		super();
	}

	public CriteriaFilterWrapper(String key, Object value, Operator operator) {
		super();
		this.key = key;
		this.operator = operator;
		this.value = value;
		// Only this constructor wraps a LIKE value for a contains match, so "ab" becomes "%ab%";
		// setValue stores a value as given. A null operator throws here.
		if (operator.equals(Operator.LIKE)) {
			this.value = "%" + value + "%";
		}
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	@Override
	public String toString() {
		return "CriteriaFilterWrapper [key=" + key + ", value=" + value + ", operator=" + operator + "]";
	}
}
