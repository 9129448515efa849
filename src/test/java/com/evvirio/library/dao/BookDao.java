/*
 * Hibernate DAO for Book entities with Integer ids; its behaviour all comes from the generic base
 * class.
 */
package com.evvirio.library.dao;

import com.evvirio.core.generic.dao.impl.HibernateGenericDao;
import com.evvirio.library.model.Book;

import org.springframework.stereotype.Repository;

@Repository
public class BookDao extends HibernateGenericDao<Integer, Book> {
}
