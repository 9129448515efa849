/*
 * Gives product DAOs a JPA data-access base: a subclass fixes the key and entity types, and every
 * read goes through one private list method or one count method. Both build a criteria query on
 * the entity class and may narrow it with a Spring Data Specification. That Specification comes
 * from a QueryObject's filter list, from an RSQL/FIQL string parsed into a node tree, or from an
 * example entity. Writes go straight to the injected EntityManager, and findAudit reads Hibernate
 * Envers revisions. The entity class is resolved once per instance from the subclass's generic
 * arguments, so the subclass must declare concrete type arguments.
 */
package com.evvirio.core.generic.dao.impl;

import com.evvirio.core.generic.dao.IGenericDao;
import com.evvirio.core.generic.utils.QueryObject;
import com.evvirio.core.generic.utils.SearchFilterWrapper;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.ast.AndNode;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.LogicalNode;
import cz.jirutka.rsql.parser.ast.Node;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.json.JSONObject;
import org.springframework.core.GenericTypeResolver;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.jpa.convert.QueryByExamplePredicateBuilder;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;

/**
 * The JPA implementation of {@link IGenericDao}: a product DAO extends it with its
 * primary key and entity types, e.g. {@code class BookDao extends HibernateGenericDao<Integer, Book>}.
 */
public abstract class HibernateGenericDao<Pk, Entity> implements IGenericDao<Pk, Entity> {

	/** The FIQL comparison operators, as GenericSpecification's modes. */
	private static final Map<String, QueryObject.SearchMode> FIQL_MODES = Map.of("==", QueryObject.SearchMode.EQUAL,
			"!=", QueryObject.SearchMode.NOT_EQUAL, "=gt=", QueryObject.SearchMode.GREATER_THAN, "=ge=",
			QueryObject.SearchMode.GREATER_OR_EQUAL, "=lt=", QueryObject.SearchMode.LESS_THAN, "=le=",
			QueryObject.SearchMode.LESS_OR_EQUAL, "=in=", QueryObject.SearchMode.IN, "=out=",
			QueryObject.SearchMode.NOT_IN);

	/**
	 * Injected by the container as a shared, transaction-aware EntityManager; every method here
	 * uses it, so a DAO built with new has none.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * Index 1 is the second type parameter, Entity; getClass() is the runtime subclass, so for
	 * BookDao this resolves to Book.class.
	 */
	@SuppressWarnings("unchecked")
	private final Class<Entity> entityClass = (Class<Entity>) GenericTypeResolver.resolveTypeArguments(getClass(),
			HibernateGenericDao.class)[1];

	@Override
	public Entity create(Entity entity) {
		entityManager.persist(entity);
		return entity;
	}

	@Override
	public Entity update(Entity entity) {
		return entityManager.merge(entity);
	}

	@Override
	public Entity updaeMerge(Entity entity) {
		return entityManager.merge(entity);
	}

	@Override
	public void delete(Entity entity) {
		// JPA remove accepts only a managed instance, so a detached entity is merged first and the
		// managed copy that merge returns is removed.
		entityManager.remove(entityManager.contains(entity) ? entity : entityManager.merge(entity));
	}

	@Override
	public void deleteByPk(Pk pk) {
		// getReference yields a proxy without loading the row's columns; remove then deletes by
		// key.
		entityManager.remove(entityManager.getReference(entityClass, pk));
	}

	@Override
	public boolean contains(Entity entity) {
		return entityManager.contains(entity);
	}

	@Override
	public Entity findByPk(Pk pk) {
		return entityManager.find(entityClass, pk);
	}

	@Override
	public List<Entity> findAll() {
		// No specification and no bounds, so list adds no WHERE clause and no paging.
		return list(null, null, null, null, null);
	}

	@Override
	public List<Entity> find(QueryObject queryObject) {
		// Paging comes from the QueryObject's lower and upper limits, which list treats as
		// inclusive row positions.
		return list(toSpecification(queryObject), queryObject.getPaginationLowerLimit(),
				queryObject.getPaginationUpperLimit(), null, null);
	}

	@Override
	public int count(QueryObject queryObject) {
		// Uses the same filters as find but no paging, so together they give one page and the
		// total, e.g. a total of 3 with a page of 2 rows for limits 1 to 2.
		return count(toSpecification(queryObject));
	}

	@Override
	public List<Entity> findByExample(Entity entity, String[] excludeProperty) {
		// matching() requires every non-null property of the example to match; null properties are
		// ignored, so new Book(null, null, "scifi") filters on genre alone.
		ExampleMatcher matcher = ExampleMatcher.matching();
		if (excludeProperty.length > 0) {
			matcher = matcher.withIgnorePaths(excludeProperty);
		}
		Example<Entity> example = Example.of(entity, matcher);
		return list((root, query, builder) -> QueryByExamplePredicateBuilder.getPredicate(root, builder, example), null,
				null, null, null);
	}

	@Override
	public List<Entity> search(String query, Integer maxLimit, Integer minLimit) {
		return search(query, maxLimit, minLimit, null, null);
	}

	@Override
	public List<Entity> search(String query, Integer maxLimit, Integer minLimit, String orderBy, String orderType) {
		// RSQL syntax: ';' is AND and ',' is OR. minLimit is passed as the lower bound and
		// maxLimit as the upper one, so (max 2, min 1) returns rows 1 and 2.
		return list(toSpecification(new RSQLParser().parse(query)), minLimit, maxLimit, orderBy, orderType);
	}

	@Override
	public int getSearchRecordsCount(String query) {
		return count(toSpecification(new RSQLParser().parse(query)));
	}

	@Override
	public List<Entity> findAll(String fiqlQuery, String orderBy, String order) {
		return search(fiqlQuery, null, null, orderBy, order);
	}

	@Override
	@Transactional(readOnly = true)
	public List<JSONObject> findAudit(Pk pk) {
		AuditReader auditReader = AuditReaderFactory.get(entityManager);
		List<JSONObject> revisions = new ArrayList<>();
		// Revision numbers arrive in ascending order, so the list runs from the entity's creation
		// to its latest change.
		for (Number revision : auditReader.getRevisions(entityClass, pk)) {
			// JSONObject built from the entity's getters at that revision; the revision number is
			// then added under "revision".
			JSONObject state = new JSONObject(auditReader.find(entityClass, pk, revision));
			state.put("revision", revision);
			revisions.add(state);
		}
		return revisions;
	}

	private Specification<Entity> toSpecification(QueryObject queryObject) {
		GenericSpecification<Entity> specification = new GenericSpecification<>();
		specification.setFilterWrapper(queryObject.getFilters());
		return specification;
	}

	/** A FIQL node: AND and OR of comparisons, each comparison through GenericSpecification. */
	private Specification<Entity> toSpecification(Node node) {
		// Recursion: each child becomes its own Specification, and the results are folded left to
		// right with AND for an AndNode and OR for any other logical node.
		if (node instanceof LogicalNode logicalNode) {
			Specification<Entity> specification = null;
			for (Node child : logicalNode.getChildren()) {
				Specification<Entity> childSpecification = toSpecification(child);
				specification = specification == null ? childSpecification
						: node instanceof AndNode ? specification.and(childSpecification)
								: specification.or(childSpecification);
			}
			return specification;
		}
		// A leaf node: its operator symbol, e.g. "=gt=", picks the search mode through FIQL_MODES.
		ComparisonNode comparison = (ComparisonNode) node;
		QueryObject.SearchMode mode = FIQL_MODES.get(comparison.getOperator().getSymbol());
		List<String> arguments = comparison.getArguments();
		GenericSpecification<Entity> specification = new GenericSpecification<>();
		// Multi-value operators (=in=, =out=) pass the whole argument list; any other operator
		// passes only its first argument, as a string.
		specification.add(new SearchFilterWrapper(comparison.getSelector(), mode,
				comparison.getOperator().isMultiValue() ? arguments : arguments.get(0)));
		return specification;
	}

	/** Rows from lower to upper (counted from 0), as CommonCriteriaUtils.getListFromCriteriaQuery pages. */
	private List<Entity> list(Specification<Entity> specification, Integer lower, Integer upper, String orderBy,
			String orderType) {
		CriteriaBuilder builder = entityManager.getCriteriaBuilder();
		CriteriaQuery<Entity> query = builder.createQuery(entityClass);
		Root<Entity> root = query.from(entityClass);
		if (specification != null) {
			query.where(specification.toPredicate(root, query, builder));
		}
		if (orderBy != null) {
			// "desc" in any letter case sorts descending; any other orderType, null included,
			// sorts ascending.
			query.orderBy("desc".equalsIgnoreCase(orderType) ? builder.desc(root.get(orderBy))
					: builder.asc(root.get(orderBy)));
		}
		TypedQuery<Entity> typedQuery = entityManager.createQuery(query);
		// Paging is applied only when both bounds are set, lower is at least 0 and upper is not
		// below lower; otherwise every matching row is returned. Bounds are inclusive: lower 1 and
		// upper 2 give setFirstResult(1) and setMaxResults(2).
		if (lower != null && upper != null && lower >= 0 && upper >= lower) {
			typedQuery.setMaxResults(upper - lower + 1);
			typedQuery.setFirstResult(lower);
		}
		return typedQuery.getResultList();
	}

	private int count(Specification<Entity> specification) {
		CriteriaBuilder builder = entityManager.getCriteriaBuilder();
		CriteriaQuery<Long> query = builder.createQuery(Long.class);
		Root<Entity> root = query.from(entityClass);
		query.select(builder.count(root)).where(specification.toPredicate(root, query, builder));
		// The database count is a Long and is narrowed with intValue.
		return entityManager.createQuery(query).getSingleResult().intValue();
	}
}
