/*
 * Implements the service operations by delegating each call to an injected data-access object.
 * setDao must be called before use, since every method reads the dao field directly. Several
 * methods catch BusinessException and throw a new one built from its error code alone.
 */
package com.evvirio.core.generic.service.impl;

import com.evvirio.core.generic.dao.IGenericDao;
import com.evvirio.core.generic.exceptions.application.BusinessException;
import com.evvirio.core.generic.service.IBaseService;
import com.evvirio.core.generic.utils.AdvanceSearchResult;
import com.evvirio.core.generic.utils.QueryObject;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public abstract class AbstractService<Pk, Entity> implements IBaseService<Pk, Entity> {

	private IGenericDao<Pk, Entity> dao;

	public IGenericDao<Pk, Entity> getDao() {
		return dao;
	}

	public void setDao(IGenericDao<Pk, Entity> dao) {
		this.dao = dao;
	}

	/**
	 * Runs two dao queries with the same QueryObject, one for the page of results and one for the
	 * total count, and copies the paging limits from it, so the caller gets the page and the full
	 * total together.
	 */
	@Override
	public AdvanceSearchResult<Entity> powerSearch(QueryObject queryObject) {

		logger.debug("performing advance search using queryObject{}", queryObject);

		try {
			List<Entity> results = dao.find(queryObject);

			AdvanceSearchResult<Entity> asr = new AdvanceSearchResult<Entity>();
			asr.setLowerBound(queryObject.getPaginationLowerLimit());
			asr.setUpperBound(queryObject.getPaginationUpperLimit());
			asr.setResults(results);
			asr.setTotalRecords(dao.count(queryObject));

			logger.debug("filtered results {}", asr);

			return asr;
		} catch (BusinessException e) {
			throw new BusinessException(e.getErrCode());
		}

	}

	@Override
	public List<Entity> search(Entity entity) {

		// An empty array is passed rather than null, so the dao receives no excluded properties.
		String[] excludeProperty = new String[] {};

		return dao.findByExample(entity, excludeProperty);
	}

	@Override
	public Entity findById(Pk primaryKey) {
		try {
			return dao.findByPk(primaryKey);
		} catch (BusinessException e) {
			throw new BusinessException(e.getErrCode());
		}
	}

	@Override
	public List<Entity> findAll() {
		try {
			return dao.findAll();
		} catch (BusinessException e) {
			throw new BusinessException(e.getErrCode());
		}
	}

	@Override
	public Entity create(Entity anEntity) {
		try {
			return dao.create(anEntity);
		} catch (BusinessException e) {
			throw new BusinessException(e.getErrCode());
		}
	}

	@Override
	public Entity update(Entity anEntity) {
		try {
			return dao.update(anEntity);
		} catch (BusinessException e) {
			throw new BusinessException(e.getErrCode());
		}
	}

	@Override
	public void remove(Entity anEntity) {
		try {
			dao.delete(anEntity);
		} catch (BusinessException e) {
			throw new BusinessException(e.getErrCode());
		}
	}

	@Override
	public void removeById(Pk primaryKey) {
		try {
			dao.deleteByPk(primaryKey);
		} catch (BusinessException e) {
			throw new BusinessException(e.getErrCode());
		}
	}

	/**
	 * Declared per instance but named after this class, so subclasses log under AbstractService.
	 */
	private Logger logger = LogManager.getLogger(AbstractService.class);

	/**
	 * This and the remaining methods pass their arguments to the dao unchanged and return its
	 * result without catching exceptions.
	 */
	@Override
	public List<Entity> searchWithLimit(String search, Integer maxLimit, Integer minLimit) {
		return dao.search(search, maxLimit, minLimit);
	}

	@Override
	public List<Entity> searchWithLimitAndOrderBy(String search, Integer maxLimit, Integer minLimit, String orderby,
			String orderType) {
		return dao.search(search, maxLimit, minLimit, orderby, orderType);
	}

	@Override
	public List<JSONObject> findAudit(Pk pk) {
		return dao.findAudit(pk);
	}

	@Override
	public int searchRecordsCount(String search) {
		return dao.getSearchRecordsCount(search);
	}

	@Override
	public List<Entity> findAll(String fiqlQuery,String orderBy, String orderType) {
		return dao.findAll(fiqlQuery,orderBy,orderType);
	}
}
