/*
 * Builds and runs JPA criteria tuple queries from string descriptions: an entity class name,
 * dotted attribute paths to select with aliases, filter objects, group-by paths, order-by paths
 * with a builder method name for direction, and an inclusive row range. Each query method resolves
 * the class with Class.forName and selects the aliased paths. It then adds the where, group-by and
 * order-by clauses in that order, pages the result and turns each tuple into an alias-to-value
 * map. Filters are matched by reflection against METHODS, the public methods of the injected
 * entity manager's CriteriaBuilder, so init must have run first. Errors are logged, and the query
 * methods answer null instead of throwing.
 */
package com.evvirio.commons.jdbc;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Tuple;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Selection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.reflections.Reflections;
import org.springframework.stereotype.Repository;

@Repository
public class CommonCriteriaUtils {

    private static final Logger logger = LogManager.getLogger(CommonCriteriaUtils.class);

    @PersistenceContext
    private EntityManager entityManager;

    public static final Map<String, String> ENTITIES = loadEntities();

    /**
     * Null until init runs after the entity manager is injected; getMethodFromOperator reads it
     * for every filter.
     */
    public Method[] METHODS;

    @PostConstruct
    public void init() {
        // getMethods on the runtime class lists public methods including inherited ones, so every
        // overload of a name such as equal appears, each a separate candidate for the operator
        // lookup.
        METHODS = entityManager.getCriteriaBuilder().getClass().getMethods();
    }


    /**
     * Uses the column paths as their own aliases, so each map key is the path as given, e.g.
     * "address.city"; applies grouping but no ordering.
     */
    public List<Map<String, Object>> getDataList(String tableName, List<String> columns, List<CriteriaFilterWrapper> filters, List<String> groupByList, Integer ulimit, Integer llimit) {
        return getDataList(tableName, columns, columns, filters, groupByList, new ArrayList<>(), null, ulimit, llimit);
    }

    /**
     * Passes the request's qualified table name, columns, aliases and inclusive range through
     * unchanged; a request whose simple table name was not in ENTITIES carries a null name, which
     * makes Class.forName throw and this call answer null.
     */
    public List<Map<String, Object>> getDataList(CriteriaRequestWrapper request) {
        return getDataList(request.getTableName(), request.getColumnList(), request.getAliasList(), request.getFilterList(), request.getGroupByList(), request.getOrderByList(), request.getOrderBy(), request.getUllimit(), request.getLlimit());
    }

    /**
     * Columns double as aliases, with no grouping and no ordering.
     */
    public List<Map<String, Object>> getDataList(String tableName, List<String> columns, List<CriteriaFilterWrapper> filters, Integer ulimit, Integer llimit) {
        return getDataList(tableName, columns, columns, filters, new ArrayList<>(), new ArrayList<>(), null, ulimit, llimit);
    }

    /**
     * Orders by the orderBy paths using the builder method named by order, such as asc or desc,
     * without grouping.
     */
    public List<Map<String, Object>> getDataList(String tableName, List<String> columns, List<CriteriaFilterWrapper> filters, List<String> orderBy, String order, Integer ulimit, Integer llimit) {
        return getDataList(tableName, columns, columns, filters, new ArrayList<>(), orderBy, order, ulimit, llimit);
    }

    /**
     * Takes the count and data flags from the request, whose defaults ask for rows only.
     */
    public Map<String, Object> getData(CriteriaRequestWrapper request) {
        return getData(request.getTableName(), request.getColumnList(), request.getAliasList(), request.getFilterList(), request.getGroupByList(), request.getOrderByList(), request.getOrderBy(), request.getUllimit(), request.getLlimit(), request.isCountRequired(), request.isDataRequired());
    }

    /**
     * Answers a map with "data", the rows as alias maps, when dataRequired, and "size", the count
     * of matching rows or of groups, when countRequired; a key is absent when its flag is false,
     * and the whole result is null on any failure.
     */
    public Map<String, Object> getData(String tableName, List<String> columns, List<String> aliases, List<CriteriaFilterWrapper> filters, List<String> groupByList, List<String> orderByList, String order, Integer ulimit, Integer llimit, boolean countRequired, boolean dataRequired) {
        logger.info("Inside getDataList tableName {}, columns : {} , filters : {} , groupByList : {} , orderByList : {} , order : {} ", tableName, columns.size(), filters, groupByList.size(), orderByList.size(), order);
        try {
            Class<?> rootclass = Class.forName(tableName);
            CriteriaBuilder builder = entityManager.getCriteriaBuilder();
            CriteriaQuery<Tuple> query = builder.createTupleQuery();
            Root<?> root = query.from(rootclass);
            // An empty or missing alias list falls back to the column paths; otherwise the alias
            // list must be at least as long as the column list.
            if(aliases==null || aliases.isEmpty())
                aliases=columns;
            query.multiselect(getSelectedColumns(root, columns,aliases));
            addWhereClause(builder, query, root, filters);
            doGroupBy(builder, query, root, groupByList);
            doOrderBy(builder, query, root, orderByList, order);
            // The range is inclusive: llimit 10 and ulimit 19 skip ten rows and fetch at most ten.
            List<Tuple> tupleList = getListFromCriteriaQuery(entityManager, query, llimit, ulimit);
            Map<String, Object> result = new HashMap<>();
            if (dataRequired) {
                result.put("data", getDataListFromTupleList(tupleList));
            }
            if (countRequired) {
                // grouped, the count query answers a row for each group: the size is the number of groups
                List<Tuple> counts = entityManager.createQuery(query.multiselect(builder.count(root))).getResultList();
                // Ungrouped, the count query returns one tuple whose first element is the COUNT
                // value, read as a Long.
                long count = groupByList.isEmpty() ? (long) counts.get(0).get(0) : counts.size();
                result.put("size", count);
            }
            return result;
        } catch (Exception e) {
            logger.error("exception in getData", e);
        }
        return null;
    }

    /**
     * Same pipeline as getData without the count step; answers the rows alone, or null when the
     * class, a selected path, a filter or the query fails.
     */
    public List<Map<String, Object>> getDataList(String tableName, List<String> columns,List<String> aliases, List<CriteriaFilterWrapper> filters, List<String> groupByList, List<String> orderByList, String order, Integer ulimit, Integer llimit) {
        logger.info("Inside getDataList tableName {}, columns : {} , filters : {} , groupByList : {} , orderByList : {} , order : {} ", tableName, columns.size(), filters, groupByList.size(), orderByList.size(), order);
        try {
            Class<?> rootclass = Class.forName(tableName);
            CriteriaBuilder builder = entityManager.getCriteriaBuilder();
            CriteriaQuery<Tuple> criteriaQuery = builder.createTupleQuery();
            Root<?> root = criteriaQuery.from(rootclass);
            if(aliases==null || aliases.isEmpty())
                aliases=columns;
            criteriaQuery.multiselect(getSelectedColumns(root, columns,aliases));
            addWhereClause(builder, criteriaQuery, root, filters);
            doGroupBy(builder, criteriaQuery, root, groupByList);
            doOrderBy(builder, criteriaQuery, root, orderByList, order);
            List<Tuple> tupleList = getListFromCriteriaQuery(entityManager, criteriaQuery, llimit, ulimit);
            return getDataListFromTupleList(tupleList);
        } catch (Exception e) {
            logger.error("exception in getDataList", e);
            return null;
        }
    }

    /**
     * Fetches the first matching row with no ordering; aliases must be given, at least one per
     * column, since here they do not fall back to the columns. The range 0 to 1 asks for up to two
     * rows, and only the first is returned; when none match, get(0) throws and the method answers
     * null.
     */
    public Map<String, Object> getSingleData(String tableName, List<String> columns,List<String> aliases, List<CriteriaFilterWrapper> filters, List<String> groupByList) {
        logger.info("Inside getSingleData tableName:{}, columns:{}, filters:{}, groupByList :{}", tableName, columns.size(), filters, groupByList.size());
        try {
            Class<?> rootclass = Class.forName(tableName);
            CriteriaBuilder builder = entityManager.getCriteriaBuilder();
            CriteriaQuery<Tuple> criteriaQuery = builder.createTupleQuery();
            Root<?> root = criteriaQuery.from(rootclass);
            criteriaQuery.multiselect(getSelectedColumns(root, columns,aliases));
            addWhereClause(builder, criteriaQuery, root, filters);
            doGroupBy(builder, criteriaQuery, root, groupByList);
            List<Tuple> tupleList = getListFromCriteriaQuery(entityManager, criteriaQuery, 0, 1);
            return getDataListFromTupleList(tupleList).get(0);
        } catch (Exception e) {
            logger.error("exception in getSingleData", e);
            return null;
        }
    }

    /**
     * Pairs the column and alias at each index, so the element for "address.city" aliased "city"
     * is read back under "city".
     */
    private List<Selection<?>> getSelectedColumns(Root<?> root, List<String> columns,List<String> aliases) {
        List<Selection<?>> list = new ArrayList<>();
        logger.info("Inside getSelectedColumns : {} {} {}",columns,aliases,columns.size());
        for (int i = 0; i < columns.size(); i++ ) {
            list.add(getPathFromColumnName(root, columns.get(i)).alias(aliases.get(i)));
        }
        return list;
    }


    /**
     * Each filter becomes one predicate, and where joins them all with AND; with no filters the
     * empty array removes any restriction. A filter's value goes to the builder method as its
     * second argument, and a null value calls the one-argument form, e.g. isNull(path).
     */
    private void addWhereClause(CriteriaBuilder builder, CriteriaQuery<Tuple> criteriaQuery, Root<?> root, List<CriteriaFilterWrapper> filters) {
        logger.info("Inside addPredicates filters : {}", filters);
        List<Predicate> predicateList = new ArrayList<>();
        if (filters != null && !filters.isEmpty()) {
            for (CriteriaFilterWrapper filter : filters) {
                Method method = getMethodFromOperator(filter.getOperator(), filter.getValue());
                try {
                    if (method != null) {
                        if (filter.getValue() == null) {
                            predicateList.add((Predicate) method.invoke(builder, getPathFromColumnName(root, filter.getKey())));
                        } else {
                            predicateList.add((Predicate) method.invoke(builder, getPathFromColumnName(root, filter.getKey()), filter.getValue()));
                        }
                    } else {
                        // Reached when no builder method has the operator's name and a last
                        // parameter that accepts the value, e.g. GT with a String value, which
                        // neither gt overload takes.
                        throw new IllegalArgumentException("No criteria method for " + filter);
                    }
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    logger.error("exception in addWhereClause", e);
                    // a filter that is left out would answer rows that it excludes
                    throw new IllegalArgumentException("Filter " + filter + " could not be applied", e);
                }
            }
        }
        criteriaQuery.where(predicateList.toArray(new Predicate[0]));
    }


    /**
     * Groups by each dotted path in list order; an empty list leaves the query ungrouped.
     */
    private void doGroupBy(CriteriaBuilder builder, CriteriaQuery<Tuple> criteriaQuery, Root<?> root, List<String> groupByList) {
        logger.info("Inside doGroupBy  groupByList : {} ", groupByList);
        List<Expression<?>> list = new ArrayList<>();
        for (String groupBy : groupByList) {
            list.add(getPathFromColumnName(root, groupBy));
        }
        criteriaQuery.groupBy(list);
    }


    /**
     * order names a builder method taking one Expression, such as asc or desc, and applies to
     * every path alike; a path or method name that fails, a null order included, is logged and
     * left out while the other paths still sort.
     */
    private void doOrderBy(CriteriaBuilder builder, CriteriaQuery<Tuple> criteriaQuery, Root<?> root, List<String> orderByList, String order) {
        logger.info("Inside doOrderBy  orderByList : {} , order : {}  ", orderByList, order);
        List<Order> list = new ArrayList<>();

        for (String orderBy : orderByList) {
            try {
                Method orderMethod = builder.getClass().getMethod(order, Expression.class);
                list.add((Order) orderMethod.invoke(builder, getPathFromColumnName(root, orderBy)));
            } catch (Exception e) {
                logger.error("exception in doOrderBy", e);
            }
        }
        criteriaQuery.orderBy(list);
    }


    /**
     * Splits on literal dots and walks one attribute per segment: "address.city" becomes
     * root.get("address").get("city"); an unknown segment makes get throw
     * IllegalArgumentException.
     */
    private Path<?> getPathFromColumnName(Root<?> root, String column) {
        logger.info("Inside  getPathFromColumnName : {}", column);
        String[] columns = column.split("\\.");
        Path<?> path = root.get(columns[0]);
        logger.info("Inside  getPathFromColumnName outside for : {}", columns[0]);
        for (int i = 1; i < columns.length; i++) {
            logger.info("Inside  getPathFromColumnName inside for: {}", columns[i]);
            path = path.get(columns[i]);
        }
        return path;
    }


    /**
     * Each row goes into a HashMap keyed by element alias, so the order of the selected columns is
     * not kept in the map.
     */
    private List<Map<String, Object>> getDataListFromTupleList(List<Tuple> tuples) {
        logger.info("Inside getDataListFromTupleList. tuples : {}", tuples.size());

        List<Map<String, Object>> resultList = new ArrayList<>();
        for (Tuple tuple : tuples) {
            Map<String, Object> row = new HashMap<>();

            tuple.getElements().stream().forEach(element -> row.put(element.getAlias(), tuple.get(element.getAlias())));

            resultList.add(row);
        }
        return resultList;
    }


    /**
     * Paging applies only when both bounds are given, llimit is at least zero and ulimit is not
     * below it; otherwise every matching row is returned. Both bounds are inclusive zero-based
     * indexes, so llimit 0 and ulimit 0 fetch one row.
     */
    public static List<Tuple> getListFromCriteriaQuery(EntityManager entityManager, CriteriaQuery<Tuple> criteriaQuery, Integer llimit, Integer ulimit) {
        logger.info("Inside getListFromCriteriaQuery llimit : {} , ulimit : {}", llimit, ulimit);
        TypedQuery<Tuple> query = entityManager.createQuery(criteriaQuery);
        if (llimit != null && ulimit != null && llimit >= 0 && ulimit >= llimit) {
            query.setMaxResults(ulimit - llimit + 1);
            query.setFirstResult(llimit);
        }
        return query.getResultList();
    }


    /**
     * Returns the first method in METHODS whose name matches and whose last parameter type accepts
     * the value through Class.cast. Cast accepts null for any reference type, so a null value
     * takes the first method with that name.
     */
    private Method getMethodFromOperator(CriteriaFilterWrapper.Operator operator, Object value) {
        for (int i = 0; i < METHODS.length; i++) {
            if (operator.getMethodName().equals(METHODS[i].getName()) && parameterMatched(METHODS[i].getParameterTypes()[METHODS[i].getParameterTypes().length - 1], value)) {
                return METHODS[i];
            }
        }
        return null;
    }


    /**
     * Class.cast throws ClassCastException for a value of another type, which becomes false here.
     */
    private boolean parameterMatched(Class<?> parameterType, Object value) {
        try {
            parameterType.cast(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static Map<String, String> loadEntities() {
        // Scan for entities under the package "com.evvirio"
        Reflections reflections = new Reflections("com.evvirio");
        Set<Class<?>> allClasses = reflections.getTypesAnnotatedWith(Entity.class); // Get all classes annotated with @Entity
        Map<String, String> entities = new HashMap<>();

        for (Class<?> entity : allClasses) {
            // When two entities share a simple name, the one put last overwrites the other.
            entities.put(entity.getSimpleName(), entity.getName()); // Map simple name to fully qualified name
        }

        return entities;
    }

}
