/*
 * Spring service for Book entities; the constructor hands the injected BookDao to the base class,
 * which supplies the operations.
 */
package com.evvirio.library.service;

import com.evvirio.core.generic.service.impl.AbstractService;
import com.evvirio.library.dao.BookDao;
import com.evvirio.library.model.Book;

import org.springframework.stereotype.Service;

@Service
public class BookService extends AbstractService<Integer, Book> {

	public BookService(BookDao bookDao) {
		setDao(bookDao);
	}
}
