/*
 * Builds a JPA Criteria predicate from a list of search filters, each naming an entity attribute,
 * a QueryObject.SearchMode and a value. Callers fill the list through add or setFilterWrapper,
 * then Spring Data calls toPredicate, which maps each filter to one restriction and joins them all
 * with AND.
 */
package com.evvirio.core.generic.dao.impl;

import com.evvirio.core.generic.utils.QueryObject;
import com.evvirio.core.generic.utils.SearchFilterWrapper;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.jpa.domain.Specification;

public class GenericSpecification<Entity> implements Specification<Entity> {

	private static final Logger logger = LogManager.getLogger(GenericSpecification.class);
	/**
	 * Specification extends Serializable, so this fixes the version of the serialized form.
	 */
	private static final long serialVersionUID = 1858060153251474994L;
	private List<SearchFilterWrapper> filterWrapper;


	public GenericSpecification() {
		filterWrapper = new ArrayList<SearchFilterWrapper>();
	}

	public void add(SearchFilterWrapper searchFilterWrapper) {
		filterWrapper.add(searchFilterWrapper);
	}

	public List<SearchFilterWrapper> getFilterWrapper() {
		return filterWrapper;
	}

	/**
	 * Stores the given list itself rather than a copy, so later changes the caller makes to it
	 * show up in the next toPredicate call.
	 */
	public void setFilterWrapper(List<SearchFilterWrapper> filterWrapper) {
		this.filterWrapper = filterWrapper;
	}

	@Override
	public Predicate toPredicate(Root<Entity> root, CriteriaQuery<?> query, CriteriaBuilder builder) {

		logger.info("Applying filters using toPredicate,filterWrapper size:{}, data:{}",filterWrapper.size(),filterWrapper);

		// create a new predicate list
		List<Predicate> predicates = new ArrayList<Predicate>();
		// add criteria to predicates
		for (SearchFilterWrapper criteria : filterWrapper) {

			String fieldKey = criteria.getFieldName();
			QueryObject.SearchMode mode = criteria.getMode();
			Object value = criteria.getValue();
			switch (mode) {
				case EQUAL:
					predicates.add(builder.equal(root.get(fieldKey), value));
					break;
				case NOT_EQUAL:
					predicates.add(builder.notEqual(root.get(fieldKey), value));
					break;
				// Both the column and the value are lower-cased before matching, so for value "Ab"
				// the pattern becomes "%ab%" and matches the text in any case.
				case LIKE:
					predicates.add(builder.like(builder.lower(root.get(fieldKey)),
							"%" + value.toString().toLowerCase() + "%"));
					break;
				case IS_NULL:
					predicates.add(builder.isNull(root.get(fieldKey)));
					break;
				case IN:
					predicates.add(builder.in(root.get(fieldKey)).value(value));
					break;
				case NOT_IN:
					predicates.add(builder.not(builder.in(root.get(fieldKey)).value(value)));
					break;
				// The value must be a QueryObject.MinMax; both bounds go through Long.valueOf, so
				// the attribute is compared as a number, inclusive at both ends.
				case BETWEEN:
					predicates.add(builder.between(root.get(fieldKey),
							Long.valueOf(((QueryObject.MinMax) value).getMin()),
							Long.valueOf(((QueryObject.MinMax) value).getMax())));
					break;
				// The four ordering modes compare the attribute against the value's string form,
				// not the value object itself.
				case GREATER_THAN:
					predicates.add(builder.greaterThan(root.get(fieldKey), value.toString()));
					break;
				case LESS_THAN:
					predicates.add(builder.lessThan(root.get(fieldKey), value.toString()));
					break;
				case GREATER_OR_EQUAL:
					predicates.add(builder.greaterThanOrEqualTo(root.get(fieldKey), value.toString()));
					break;
				case LESS_OR_EQUAL:
					predicates.add(builder.lessThanOrEqualTo(root.get(fieldKey), value.toString()));
					break;
				case LIKE_END:
					// Case-insensitive match with the wildcard at the end
					predicates.add(builder.like(builder.lower(root.get(fieldKey)),
							value.toString().toLowerCase() + "%"));
					break;
				case LIKE_START:
					// Case-insensitive match with the wildcard at the start
					predicates.add(builder.like(builder.lower(root.get(fieldKey)),
							"%" + value.toString().toLowerCase()));
					break;
				// Modes without a case add no predicate, so that filter is skipped; if no filter
				// adds one, and() over an empty array yields a conjunction that matches every row.
				default:
					logger.warn("Unable to restriction in filter for mode[{}], since this is not a supported.", mode);
					break;
			}
		}
		// return end result of ALL list of predicates
		return builder.and(predicates.toArray(new Predicate[0]));
	}
}
