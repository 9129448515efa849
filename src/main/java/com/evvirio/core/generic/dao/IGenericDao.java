/*
 * Declares data access for entities of type Entity keyed by Pk: create, update and delete, lookups
 * by key, by example or by QueryObject, string-query searches with paging limits and ordering,
 * record counts, and audit entries returned as JSON objects.
 */
package com.evvirio.core.generic.dao;

import com.evvirio.core.generic.utils.QueryObject;

import java.util.List;

import org.json.JSONObject;
import org.springframework.transaction.annotation.Transactional;

public interface IGenericDao<Pk, Entity> {

	@Transactional
	public Entity create(Entity entity);

	@Transactional
	public Entity update(Entity entity);

	@Transactional
	public void delete(Entity entity);

	@Transactional
	public void deleteByPk(Pk pk);

	public boolean contains(Entity entity);

	public int count(QueryObject queryObject);

	public Entity findByPk(Pk pk);

	public List<Entity> findAll();

	public List<Entity> find(QueryObject queryObject);

	public List<Entity> findByExample(Entity entity, String[] excludeProperty);

	public List<Entity> search(String query, Integer maxLimit, Integer minLimit);

	public List<Entity> search(String query, Integer maxLimit, Integer minLimit, String orderBy, String orderType);

	public List<JSONObject> findAudit(Pk pk);

	public int getSearchRecordsCount(String query);

	List<Entity> findAll(String fiqlQuery, String orderBy, String order);

	public Entity updaeMerge(Entity entity);

}
