/*
 * Spring Data JPA repository for Book entities keyed by Integer id.
 */
package com.evvirio.library.dao;

import com.evvirio.library.model.Book;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BookRepository extends JpaRepository<Book, Integer> {
}
