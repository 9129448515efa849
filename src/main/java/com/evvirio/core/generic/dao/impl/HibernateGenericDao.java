package com.evvirio.core.generic.dao.impl;

import com.evvirio.core.generic.dao.IGenericDao;

public abstract class HibernateGenericDao<Pk, Entity> implements IGenericDao<Pk, Entity> {
}
