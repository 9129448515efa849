/*
 * Spring Boot tests of row-level filtering by an AOA profile held in CustomerInfo, switched on by
 * the JVM-wide system property AOA_ENABLED. Each test starts with three books and the flag set.
 * signIn replaces the customer with one whose profile has a single column condition on lib_book.
 * titles runs a read through the service, the DAO or the repository with an EntityManager bound to
 * the thread. The tests check that rows are filtered, that having no profile or a false flag
 * returns every row, and that titles are masked when piiAllowed is false without the mask reaching
 * the database.
 */
package com.evvirio.core.generic;

import static org.assertj.core.api.Assertions.assertThat;

import com.evvirio.core.generic.utils.QueryObject;
import com.evvirio.library.dao.BookDao;
import com.evvirio.library.dao.BookRepository;
import com.evvirio.library.model.Book;
import com.evvirio.library.service.BookService;
import com.evvirio.product.security.spring.userdetails.CustomerInfo;

import jakarta.persistence.EntityManagerFactory;

import java.util.List;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/** AOAFilterAspect with AOA_ENABLED=true and a customer set as a sign-in would set it. */
@SpringBootTest
class AoaFilterTest {

	@Autowired
	private BookService bookService;

	@Autowired
	private BookDao bookDao;

	@Autowired
	private BookRepository bookRepository;

	@Autowired
	private CustomerInfo customerInfo;

	@Autowired
	private EntityManagerFactory entityManagerFactory;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private PlatformTransactionManager transactionManager;

	@BeforeEach
	void setUp() {
		// A customer with no aoaProfileJson, so the inserts below are not filtered.
		customerInfo.setCustomerInfo(new JSONObject().put("username", "alice"));
		jdbcTemplate.update("delete from lib_book");
		bookService.create(new Book("Dune", 1965, "scifi"));
		bookService.create(new Book("Emma", 1815, "classic"));
		bookService.create(new Book("Solaris", 1961, "scifi"));
		// Set only after the rows are inserted, so the inserts run with the flag unset.
		System.setProperty("AOA_ENABLED", "true");
	}

	@AfterEach
	void tearDown() {
		// A system property lives for the whole JVM, so it is cleared here to keep it out of other
		// test classes that share it.
		System.clearProperty("AOA_ENABLED");
	}

	/**
	 * Builds the nesting the profile is read from: application, then internalSchema, then schema,
	 * then entities, then columns. It is stored as a JSON array string under aoaProfileJson, next
	 * to businessUnitName "scifi" and the piiAllowed flag.
	 */
	private void signIn(String column, String type, String operator, String inputValue, boolean piiAllowed) {
		JSONObject filter = new JSONObject().put("columnName", column).put("sqlColumnName", column).put("type", type)
				.put("operator", operator).put("inputValue", inputValue);
		JSONObject entity = new JSONObject().put("entityName", "Book").put("sqlTableName", "lib_book")
				.put("columns", new JSONArray().put(filter));
		JSONObject schema = new JSONObject().put("schemaName", "test").put("entities", new JSONArray().put(entity));
		JSONObject application = new JSONObject().put("applicationName", "library").put("internalSchema",
				new JSONArray().put(schema));
		customerInfo.setCustomerInfo(new JSONObject().put("username", "bob").put("applicationName", "library")
				.put("businessUnitName", "scifi").put("piiAllowed", piiAllowed)
				.put("aoaProfileJson", new JSONArray().put(application).toString()));
	}

	/** Runs the call with an EntityManager bound to the thread, as a web request's open-in-view does. */
	private List<String> titles(Supplier<List<Book>> call) {
		// Bound under the factory key so the code under test finds this EntityManager as its
		// current one; titles are sorted so the assertions do not depend on row order.
		TransactionSynchronizationManager.bindResource(entityManagerFactory,
				new EntityManagerHolder(entityManagerFactory.createEntityManager()));
		try {
			return call.get().stream().map(Book::getTitle).sorted().toList();
		} finally {
			((EntityManagerHolder) TransactionSynchronizationManager.unbindResource(entityManagerFactory))
					.getEntityManager().close();
		}
	}

	@Test
	void readsReturnOnlyTheRowsTheProfileLetsThrough() {
		signIn("genre", "String", "EQ", "$user.businessUnit", true);
		// "$user.businessUnit" is replaced by the customer's businessUnitName, "scifi", so only
		// the two scifi books remain.
		assertThat(titles(bookService::findAll)).containsExactly("Dune", "Solaris");
		assertThat(titles(bookDao::findAll)).containsExactly("Dune", "Solaris");
		assertThat(titles(bookRepository::findAll)).containsExactly("Dune", "Solaris");

		// IN takes a comma-separated list: 1815 and 1965 keep Emma and Dune and drop Solaris
		// (1961).
		signIn("year", "Integer", "IN", "1815,1965", true);
		assertThat(titles(bookService::findAll)).containsExactly("Dune", "Emma");
		assertThat(titles(bookRepository::findAll)).containsExactly("Dune", "Emma");

		signIn("publishedOn", "Date", "GT", "1962-06-30", true);
		assertThat(titles(bookService::findAll)).containsExactly("Dune");
	}

	@Test
	void aCustomerWithoutAProfileReadsEveryRow() {
		assertThat(titles(bookDao::findAll)).containsExactly("Dune", "Emma", "Solaris");
		assertThat(titles(bookRepository::findAll)).containsExactly("Dune", "Emma", "Solaris");
		customerInfo.setCustomerInfo(new JSONObject().put("username", "bob").put("applicationName", "library"));
		assertThat(titles(bookDao::findAll)).containsExactly("Dune", "Emma", "Solaris");
		assertThat(titles(bookRepository::findAll)).containsExactly("Dune", "Emma", "Solaris");
	}

	@Test
	void withAoaDisabledEveryRowIsRead() {
		signIn("genre", "String", "EQ", "$user.businessUnit", false);
		// The flag is turned off after a restrictive profile is set, and that profile also
		// disallows PII, so the unmasked titles show that the flag overrides both.
		System.setProperty("AOA_ENABLED", "false");
		assertThat(titles(bookService::findAll)).containsExactly("Dune", "Emma", "Solaris");
		assertThat(titles(bookRepository::findAll)).containsExactly("Dune", "Emma", "Solaris");
	}

	@Test
	void piiFieldsAreMaskedWhenNotAllowed() {
		signIn("genre", "String", "EQ", "scifi", true);
		assertThat(titles(bookService::findAll)).containsExactly("Dune", "Solaris");
		signIn("genre", "String", "EQ", "scifi", false);
		// With piiAllowed false the two scifi rows still pass the filter, but each title is
		// replaced by the mask.
		assertThat(titles(bookService::findAll)).containsExactly("M****D", "M****D");
		assertThat(titles(() -> bookService.powerSearch(new QueryObject()).getResults())).containsExactly("M****D", "M****D");
		// inside a transaction the commit writes the change still pending, not the masked title
		Integer duneId = jdbcTemplate.queryForObject("select id from lib_book where title = 'Dune'", Integer.class);
		String readInTransaction = new TransactionTemplate(transactionManager).execute(status -> {
			// The entity is loaded and changed inside the transaction, so the change is still
			// pending when the service reads the same row.
			bookRepository.findById(duneId).get().setGenre("novel");
			return bookService.findById(duneId).getTitle();
		});
		assertThat(readInTransaction).isEqualTo("M****D");
		// Ordered by the stored title, the rows show "Dune" unmasked with the committed genre
		// "novel", while Emma and Solaris are unchanged.
		assertThat(jdbcTemplate.queryForList("select concat(title, ' ', genre) from lib_book order by title",
				String.class)).containsExactly("Dune novel", "Emma classic", "Solaris scifi");
	}
}
