/*
 * Maps a book to table LIB_BOOK with an identity-generated id, Envers auditing of changes, and
 * Spring Data auditing that fills createdBy on insert. Three Hibernate filters, each enabled by
 * name on a session, narrow queries to an equal genre, to a year within a supplied list, or to
 * rows where the first day of the published year, built by makedate, is later than a given date.
 * The filter conditions use the column name published, which the year field maps to.
 */
package com.evvirio.library.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import com.evvirio.core.generic.utils.PII;

import org.hibernate.annotations.Filter;
import org.hibernate.annotations.FilterDef;
import org.hibernate.annotations.ParamDef;
import org.hibernate.envers.Audited;
import org.springframework.data.annotation.CreatedBy;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

/** A caller's entity, as a product module would write it, with the AOA filters of its genre, year and publication date. */
@Entity
@Table(name = "LIB_BOOK")
@Audited
@EntityListeners(AuditingEntityListener.class)
@FilterDef(name = "bookGenreEQFilter", parameters = @ParamDef(name = "genre", type = String.class))
@Filter(name = "bookGenreEQFilter", condition = "genre = :genre")
@FilterDef(name = "bookYearINFilter", parameters = @ParamDef(name = "year", type = Integer.class))
@Filter(name = "bookYearINFilter", condition = "published in (:year)")
@FilterDef(name = "bookPublishedOnGTFilter", parameters = @ParamDef(name = "publishedOn", type = Date.class))
@Filter(name = "bookPublishedOnGTFilter", condition = "makedate(published, 1) > :publishedOn")
public class Book {

	/**
	 * Null until the database assigns it on insert; there is no setter.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	@PII
	private String title;

	/**
	 * Stored in column PUBLISHED, so filter conditions and native SQL must use that name, not
	 * year.
	 */
	@Column(name = "PUBLISHED")
	private Integer year;

	private String genre;

	/**
	 * No setter: the auditing listener sets this when the entity is first persisted.
	 */
	@CreatedBy
	private String createdBy;

	public Book() {
	}

	public Book(String title, Integer year, String genre) {
		this.title = title;
		this.year = year;
		this.genre = genre;
	}

	public Integer getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Integer getYear() {
		return year;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public String getCreatedBy() {
		return createdBy;
	}
}
