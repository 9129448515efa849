/*
 * Spring Boot integration tests of BookService over the generic DAO and of CommonCriteriaUtils and
 * SqlResult, all on lib_book. setUp signs in "alice" and loads six books; one of them has a null
 * genre, which the IS_NULL, NOT_EQUAL and grouping checks rely on. The tests cover create, find,
 * update and remove, the createdBy value, QueryObject search with paging and a total, FIQL search,
 * query by example, Envers revisions, criteria queries by entity name, and column lookup in a
 * SqlResult.
 */
package com.evvirio.core.generic;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.evvirio.commons.jdbc.CommonCriteriaUtils;
import com.evvirio.commons.jdbc.CriteriaFilterWrapper;
import com.evvirio.commons.jdbc.CriteriaFilterWrapper.Operator;
import com.evvirio.commons.jdbc.CriteriaRequestWrapper;
import com.evvirio.commons.jdbc.SqlResult;
import com.evvirio.core.generic.utils.AdvanceSearchResult;
import com.evvirio.core.generic.utils.QueryObject;
import com.evvirio.core.generic.utils.QueryObject.SearchMode;
import com.evvirio.core.generic.utils.SearchFilterWrapper;
import com.evvirio.library.model.Book;
import com.evvirio.library.service.BookService;
import com.evvirio.product.security.spring.userdetails.CustomerInfo;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class GenericDataLayerTest {

	@Autowired
	private BookService bookService;

	@Autowired
	private CommonCriteriaUtils commonCriteriaUtils;

	@Autowired
	private CustomerInfo customerInfo;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@BeforeEach
	void setUp() {
		customerInfo.setCustomerInfo(new JSONObject().put("username", "alice"));
		jdbcTemplate.update("delete from lib_book");
		bookService.create(new Book("Dune", 1965, "scifi"));
		bookService.create(new Book("Emma", 1815, "classic"));
		bookService.create(new Book("Solaris", 1961, "scifi"));
		bookService.create(new Book("Neuromancer", 1984, "scifi"));
		bookService.create(new Book("Foundation", 1951, "scifi"));
		// The null genre makes this row the only IS_NULL match and leaves it out of the NOT_EQUAL
		// "scifi" result.
		bookService.create(new Book("Untitled", 2000, null));
	}

	private List<String> titles(List<Book> books) {
		return books.stream().map(Book::getTitle).sorted().toList();
	}

	/**
	 * Runs a single filter through powerSearch and returns the sorted titles.
	 */
	private List<String> powerSearch(SearchFilterWrapper filter) {
		QueryObject queryObject = new QueryObject();
		queryObject.getFilters().add(filter);
		return titles(bookService.powerSearch(queryObject).getResults());
	}

	@Test
	void serviceCreatesFindsUpdatesAndRemoves() {
		Book book = bookService.create(new Book("Ubik", 1969, "scifi"));
		assertThat(bookService.findById(book.getId()).getTitle()).isEqualTo("Ubik");
		book.setTitle("Ubik!");
		bookService.update(book);
		assertThat(bookService.findById(book.getId()).getTitle()).isEqualTo("Ubik!");
		bookService.remove(book);
		assertThat(bookService.findById(book.getId())).isNull();
		// Emma is found by example and removed by id; Ubik was already removed, so 6 - 1 = 5 rows
		// remain.
		bookService.removeById(bookService.search(new Book("Emma", null, null)).get(0).getId());
		assertThat(bookService.findAll()).hasSize(5);
	}

	@Test
	void createdByIsTheSignedInUser() {
		// Every row was created while "alice" was signed in during setUp.
		assertThat(bookService.findAll()).allMatch(book -> "alice".equals(book.getCreatedBy()));
	}

	@Test
	void powerSearchAnswersThePageAndTheTotal() {
		// Filters in one QueryObject are combined with AND: scifi and year > 1955 keep Dune
		// (1965), Solaris (1961) and Neuromancer (1984), a total of 3.
		QueryObject queryObject = new QueryObject();
		queryObject.getFilters().add(new SearchFilterWrapper("genre", SearchMode.EQUAL, "scifi"));
		queryObject.getFilters().add(new SearchFilterWrapper("year", SearchMode.GREATER_THAN, 1955));
		// Inclusive bounds 1 to 2 return two of the three rows, and the lower bound is echoed in
		// the result.
		queryObject.setPaginationLowerLimit(1);
		queryObject.setPaginationUpperLimit(2);
		AdvanceSearchResult<Book> result = bookService.powerSearch(queryObject);
		assertThat(result.getTotalRecords()).isEqualTo(3);
		assertThat(result.getResults()).hasSize(2);
		assertThat(result.getLowerBound()).isEqualTo(1);
	}

	@Test
	void searchModes() {
		// LIKE ignores letter case and matches anywhere in the title ("OLA" finds Solaris).
		assertThat(powerSearch(new SearchFilterWrapper("title", SearchMode.LIKE, "OLA"))).containsExactly("Solaris");
		// As the results show, LIKE_END matches the start of the title ("neu" finds Neuromancer)
		// and LIKE_START matches its end ("ris" finds Solaris).
		assertThat(powerSearch(new SearchFilterWrapper("title", SearchMode.LIKE_END, "neu"))).containsExactly("Neuromancer");
		assertThat(powerSearch(new SearchFilterWrapper("title", SearchMode.LIKE_START, "ris"))).containsExactly("Solaris");
		assertThat(powerSearch(new SearchFilterWrapper("title", SearchMode.IN, List.of("Dune", "Emma"))))
				.containsExactly("Dune", "Emma");
		// BETWEEN includes both ends: 1951 and 1961 keep Foundation and Solaris.
		assertThat(powerSearch(new SearchFilterWrapper("year", SearchMode.BETWEEN, new QueryObject.MinMax(1951, 1961))))
				.containsExactly("Foundation", "Solaris");
		assertThat(powerSearch(new SearchFilterWrapper("genre", SearchMode.IS_NULL, null))).containsExactly("Untitled");
		assertThat(powerSearch(new SearchFilterWrapper("genre", SearchMode.NOT_EQUAL, "scifi"))).containsExactly("Emma");
		assertThat(powerSearch(new SearchFilterWrapper("year", SearchMode.LESS_THAN, 1951))).containsExactly("Emma");
		assertThat(powerSearch(new SearchFilterWrapper("year", SearchMode.LESS_OR_EQUAL, 1951)))
				.containsExactly("Emma", "Foundation");
		// Untitled (2000) is the other row at or above 1984.
		assertThat(powerSearch(new SearchFilterWrapper("year", SearchMode.GREATER_OR_EQUAL, 1984)))
				.containsExactly("Neuromancer", "Untitled");
		assertThat(powerSearch(new SearchFilterWrapper("title", SearchMode.NOT_IN, List.of("Dune", "Emma", "Solaris"))))
				.containsExactly("Foundation", "Neuromancer", "Untitled");
	}

	@Test
	void searchByFiql() {
		// ';' is AND: scifi books after 1960 are Dune, Solaris and Neuromancer, and descending
		// year gives Neuromancer (1984), Dune (1965), Solaris (1961). The limits 9 and 0 cover all
		// of them.
		assertThat(bookService.searchWithLimitAndOrderBy("genre==scifi;year=gt=1960", 9, 0, "year", "desc"))
				.extracting(Book::getTitle).containsExactly("Neuromancer", "Dune", "Solaris");
		// ',' is OR: year 1965 gives Dune and year in (1815, 1816) gives Emma.
		assertThat(bookService.searchWithLimit("year==1965,year=in=(1815,1816)", 9, 0)).extracting(Book::getTitle)
				.containsExactlyInAnyOrder("Dune", "Emma");
		// Scifi books by ascending year are Foundation, Solaris, Dune, Neuromancer; rows 1 to 2
		// are Solaris and Dune.
		assertThat(bookService.searchWithLimitAndOrderBy("genre==scifi", 2, 1, "year", "asc")).extracting(Book::getTitle)
				.containsExactly("Solaris", "Dune");
		assertThat(bookService.findAll("title=in=(Dune,Emma)", "title", "asc")).extracting(Book::getTitle)
				.containsExactly("Dune", "Emma");
		assertThat(bookService.searchRecordsCount("genre==scifi")).isEqualTo(4);
	}

	@Test
	void searchByExample() {
		assertThat(titles(bookService.search(new Book(null, null, "scifi")))).containsExactly("Dune", "Foundation",
				"Neuromancer", "Solaris");
	}

	@Test
	void findAuditAnswersEachRevision() {
		// One create and two updates write three revisions, read back oldest first.
		Book book = bookService.create(new Book("Ubik", 1969, "scifi"));
		book.setTitle("Ubik 2");
		book = bookService.update(book);
		book.setGenre("classic");
		bookService.update(book);
		List<JSONObject> revisions = bookService.findAudit(book.getId());
		assertThat(revisions).extracting(revision -> revision.getString("title")).containsExactly("Ubik", "Ubik 2",
				"Ubik 2");
		assertThat(revisions.get(2).getString("genre")).isEqualTo("classic");
	}

	@Test
	void criteriaQueriesByEntityName() {
		// "title:name" selects title under the key "name"; the two filters keep scifi titles
		// containing "o", which are Solaris, Neuromancer and Foundation, listed by descending
		// year.
		CriteriaRequestWrapper request = new CriteriaRequestWrapper("Book", List.of("title:name", "year"));
		request.setFilterList(List.of(new CriteriaFilterWrapper("genre", "scifi", Operator.EQUAL),
				new CriteriaFilterWrapper("title", "o", Operator.LIKE)));
		request.setOrderByList(List.of("year"));
		request.setOrderBy("desc");
		assertThat(commonCriteriaUtils.getDataList(request)).extracting(row -> row.get("name"))
				.containsExactly("Neuromancer", "Solaris", "Foundation");

		// With the count required, "size" is the total of 3 while the inclusive limits 0 to 1
		// return 2 rows.
		request.setCountRequired(true);
		request.setLlimit(0);
		request.setUllimit(1);
		Map<String, Object> data = commonCriteriaUtils.getData(request);
		assertThat(data.get("size")).isEqualTo(3L);
		assertThat((List<?>) data.get("data")).hasSize(2);

		Map<String, Object> single = commonCriteriaUtils.getSingleData(CommonCriteriaUtils.ENTITIES.get("Book"),
				List.of("title"), List.of("title"),
				List.of(new CriteriaFilterWrapper("genre", null, Operator.IS_NULL)), List.of());
		assertThat(single).containsEntry("title", "Untitled");

		// year > 1900 drops Emma (1815), so only the scifi group remains and the count is 1 group.
		CriteriaRequestWrapper grouped = new CriteriaRequestWrapper("Book", List.of("genre"));
		grouped.setGroupByList(List.of("genre"));
		grouped.setFilterList(List.of(new CriteriaFilterWrapper("year", 1900, Operator.GT),
				new CriteriaFilterWrapper("genre", List.of("scifi", "classic"), Operator.IN)));
		assertThat(commonCriteriaUtils.getDataList(grouped)).containsExactly(Map.of("genre", "scifi"));
		grouped.setCountRequired(true);
		assertThat(commonCriteriaUtils.getData(grouped)).containsEntry("size", 1L);

		// The third argument gives the output key "name" for the selected column title.
		CriteriaRequestWrapper aliased = new CriteriaRequestWrapper("Book", List.of("title"), List.of("name"));
		aliased.setFilterList(List.of(new CriteriaFilterWrapper("genre", "classic", Operator.EQUALS)));
		assertThat(commonCriteriaUtils.getDataList(aliased)).containsExactly(Map.of("name", "Emma"));
		// a filter that can't be applied answers no rows, not every row
		aliased.setFilterList(List.of(new CriteriaFilterWrapper("year", "1900", Operator.GT)));
		assertThat(commonCriteriaUtils.getDataList(aliased)).isNull();
	}

	@Test
	void sqlResultHoldsTheRowsByColumnName() {
		// two columns of one name: the name finds the first
		SqlResult sqlResult = jdbcTemplate.query("select b.TITLE, b.PUBLISHED, c.TITLE from lib_book b join lib_book c"
				+ " on c.PUBLISHED = b.PUBLISHED + 150 where b.genre = 'classic'", SqlResult::fromResultSet);
		// Only Emma (1815) is a classic, and only Dune (1965) is 150 years later, so the join
		// yields one row: Emma, 1815, Dune.
		assertThat(sqlResult.getColumnCount()).isEqualTo(3);
		// The name at index 2 is the second TITLE column, reported in lower case.
		assertThat(sqlResult.getColumnName(2)).isEqualTo("title");
		assertThat(sqlResult.getRowCount()).isEqualTo(1);
		assertThat(sqlResult.next()).isTrue();
		assertThat(sqlResult.getString("title")).isEqualTo("Emma");
		// The lookup matches the name in either letter case.
		assertThat(sqlResult.getString("PUBLISHED")).isEqualTo("1815");
		assertThat(sqlResult.next()).isFalse();
		assertThatThrownBy(() -> sqlResult.getString("")).isInstanceOf(IllegalArgumentException.class)
				.hasMessage("Column name could not be null or empty");
	}
}
