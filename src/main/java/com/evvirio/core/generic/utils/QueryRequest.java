/*
 * Holds the JSON body of a natural-language SQL request: the question text, a primary entity name,
 * a query wrapped in the nested SqlQuery type, lists of extracted and minimum projection columns
 * as string maps, and a list of JoinDefinition entries. Jackson builds the object with the default
 * constructor and fills each part through its setter. Unknown keys are ignored at the top level
 * and inside JoinDefinition. Nothing is validated or defaulted, so a key missing from the body
 * leaves its field null, and the getters hand back exactly what was bound.
 */
package com.evvirio.core.generic.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Request payload for AI SQL query.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryRequest {

    /** User's natural language question. */
    private String question;

    /** Primary Data Point on which SQL need to be build. */
    private String primaryEntity;

    /** Sql quary of user Question. */
    private SqlQuery sqlQuery;

    /** Available user attributes. */
    private List<Map<String, String>> extractedColumns;

    /** Join definitions between tables. */
    private List<JoinDefinition> joinDefinitions;

    /** Minimum Projection Columns. */
    private List<Map<String, String>> minimumProjectionColumn;

    /**
     * Returns the question.
     *
     * @return question.
     */
    public String getQuestion() {
        return question;
    }

    /**
     * Returns the primary datapoint.
     *
     * @return primary DataPoint.
     */
    public String getPrimaryEntity() {
        return primaryEntity;
    }

    /**
     * Returns the SqlQuery.
     *
     * @return SqlQuery.
     */
    public SqlQuery getSqlQuery() {
        // Returns the wrapper, not the text; the query string comes from
        // getSqlQuery().getSqlQuery(), and that chain throws NullPointerException when the
        // sqlQuery key was absent.
        return sqlQuery;
    }

    /**
     * Returns the ExtractColumn List.
     *
     * @return ExtractColumn.
     */
    public List<Map<String, String>> getExtractedColumns() {
        // Each element is one JSON object bound as a map from string key to string value; the list
        // is returned as stored, not copied, so a caller's edits change this request.
        return extractedColumns;
    }

    /**
     * Returns the join definitions.
     *
     * @return join definitions.
     */
    public List<JoinDefinition> getJoinDefinitions() {
        // Null, not an empty list, when joinDefinitions is absent from the body, so callers must
        // check before iterating.
        return joinDefinitions;
    }

    /**
     * Returns the minimum Projection Column.
     *
     * @return Projection of Minimum Column.
     */
    public List<Map<String, String>> getMinimumProjectionColumn() {
        // Same string-map shape as the extracted columns but kept in a separate list; nothing here
        // compares or merges the two.
        return minimumProjectionColumn;
    }

    /**
     * Sets the question.
     *
     * @param question question.
     */
    public void setQuestion(final String question) {
        this.question = question;
    }

    /**
     * Sets the primary DataPoint.
     *
     * @param primaryEntity primaryEntity.
     */
    public void setPrimaryEntity(final String primaryEntity) {
        this.primaryEntity = primaryEntity;
    }

    /**
     * Sets the SqlQuery.
     *
     * @param sqlQuery sqlQuery.
     */
    public void setSqlQuery(final SqlQuery sqlQuery) {
        this.sqlQuery = sqlQuery;
    }

    /**
     * Sets the extractedColumns.
     *
     * @param extractedColumns extracted Column.
     */
    public void setExtractedColumns(final List<Map<String, String>> extractedColumns) {
        // Stores the caller's list reference without copying, so later changes to that list show
        // through the getter.
        this.extractedColumns = extractedColumns;
    }

    /**
     * Sets the joinDefinitions.
     *
     * @param joinDefinitions all joinDefinitions.
     */
    public void setJoinDefinitions(final List<JoinDefinition> joinDefinitions) {
        this.joinDefinitions = joinDefinitions;
    }

    /**
     * Sets the min projection set.
     *
     * @param minimumProjectionColumn min projection set.
     */
    public void setMinimumProjectionColumn(final List<Map<String, String>> minimumProjectionColumn) {
        this.minimumProjectionColumn = minimumProjectionColumn;
    }

    /**
     * Puts the query text in its own object, so in JSON the sqlQuery key holds an object with its
     * own sqlQuery key, e.g. {"sqlQuery":{"sqlQuery":"SELECT 1"}}. A plain string at the outer key
     * cannot bind, since this class has no string constructor. It lacks ignoreUnknown, so whether
     * extra keys inside it fail depends on the ObjectMapper's settings.
     */
    public static class SqlQuery {
        private String sqlQuery;

        public String getSqlQuery() {
            return sqlQuery;
        }

        public void setSqlQuery(final String sqlQuery) {
            this.sqlQuery = sqlQuery;
        }
    }

    /**
     * Holds one join as plain strings: the left table and column, an intermediate table with its
     * left and right column names, the right table and column, plus levelType, typeOfJoin and a
     * description. Nothing is checked or defaulted here, so any absent key, the intermediate ones
     * included, stays null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class JoinDefinition {
        /**
         * Each key is named on both the field and its setter, and the two must match. The explicit
         * names fix the JSON keys, e.g. joinID keeps its upper-case ID even if the Java name
         * changes.
         */
        @JsonProperty("joinID")
        private String joinID;
        @JsonProperty("leftTableName") 
        private String leftTableName;

        @JsonProperty("leftTableColumnName") 
        private String leftTableColumnName;

        @JsonProperty("intermediateTableName") 
        private String intermediateTableName;

        @JsonProperty("intermediateTableLeftColumnName") 
        private String intermediateTableLeftColumnName;

        @JsonProperty("intermediateTableRightColumnName") 
        private String intermediateTableRightColumnName;

        @JsonProperty("rightTableName") 
        private String rightTableName;

        @JsonProperty("rightTableColumnName") 
        private String rightTableColumnName;

        @JsonProperty("levelType") 
        private String levelType;

        @JsonProperty("typeOfJoin") 
        private String typeOfJoin;

        @JsonProperty("description") 
        private String description;

        // Getters
        public String getJoinID() {
            return joinID;
        }

        public String getLeftTableName() {
            return leftTableName;
        }

        public String getLeftTableColumnName() {
            return leftTableColumnName;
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

        public String getRightTableName() {
            return rightTableName;
        }

        public String getRightTableColumnName() {
            return rightTableColumnName;
        }

        public String getLevelType() {
            return levelType;
        }

        public String getTypeOfJoin() {
            return typeOfJoin;
        }

        public String getDescription() {
            return description;
        }

        // Setters
        @JsonProperty("joinID") 
        public void setJoinID(final String joinID) {
            this.joinID = joinID;
        }

        @JsonProperty("leftTableName") 
        public void setLeftTableName(final String leftTableName) {
            this.leftTableName = leftTableName;
        }

        @JsonProperty("leftTableColumnName") 
        public void setLeftTableColumnName(final String leftTableColumnName) {
            this.leftTableColumnName = leftTableColumnName;
        }

        @JsonProperty("intermediateTableName") 
        public void setIntermediateTableName(final String intermediateTableName) {
            this.intermediateTableName = intermediateTableName;
        }

        @JsonProperty("intermediateTableLeftColumnName") 
        public void setIntermediateTableLeftColumnName(final String intermediateTableLeftColumnName) {
            this.intermediateTableLeftColumnName = intermediateTableLeftColumnName;
        }

        @JsonProperty("intermediateTableRightColumnName") 
        public void setIntermediateTableRightColumnName(final String intermediateTableRightColumnName) {
            this.intermediateTableRightColumnName = intermediateTableRightColumnName;
        }

        @JsonProperty("rightTableName") 
        public void setRightTableName(final String rightTableName) {
            this.rightTableName = rightTableName;
        }

        @JsonProperty("rightTableColumnName") 
        public void setRightTableColumnName(final String rightTableColumnName) {
            this.rightTableColumnName = rightTableColumnName;
        }

        @JsonProperty("levelType") 
        public void setLevelType(final String levelType) {
            this.levelType = levelType;
        }

        @JsonProperty("typeOfJoin") 
        public void setTypeOfJoin(final String typeOfJoin) {
            this.typeOfJoin = typeOfJoin;
        }

        @JsonProperty("description") 
        public void setDescription(final String description) {
            this.description = description;
        }
    }
}
