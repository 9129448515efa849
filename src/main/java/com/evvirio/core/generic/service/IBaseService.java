/*
 * Declares the service operations on entities of type Entity keyed by Pk: lookups by key or
 * example, create, update and removal, limited and ordered string searches, paged searches that
 * return results with a total, record counts and audit history as JSON objects.
 */
package com.evvirio.core.generic.service;

import com.evvirio.core.generic.utils.AdvanceSearchResult;
import com.evvirio.core.generic.utils.Monitorable;
import com.evvirio.core.generic.utils.QueryObject;

import java.util.List;

import org.json.JSONObject;

public interface IBaseService<Pk, Entity> extends Monitorable {

    AdvanceSearchResult<Entity> powerSearch(QueryObject queryObject);

    List<Entity> search(Entity entity);

    Entity findById(Pk primaryKey);

    List<Entity> findAll();

    Entity create(Entity anEntity);

    Entity update(Entity anEntity);

    void remove(Entity anEntity);

    void removeById(Pk primaryKey);

    List<Entity> searchWithLimit(String queryObject, Integer maxLimit, Integer minLimit);

    List<Entity> searchWithLimitAndOrderBy(String queryObject, Integer maxLimit, Integer minLimit, String orderBy,
            String orderType);

    public List<JSONObject> findAudit(Pk pk);

    public int searchRecordsCount(String searchQuery);
    
    List<Entity> findAll(String fiqlQuery,String orderBy, String order);

}
