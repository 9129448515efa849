package com.evvirio.core.generic.dao;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * NoRepositoryBean stops Spring Data from instantiating this shared base interface directly.
 */
@NoRepositoryBean
public interface GenericRepository<T> extends JpaRepository<T, Integer> {
	// Inherits saveAll, findAll, and other methods automatically
}
