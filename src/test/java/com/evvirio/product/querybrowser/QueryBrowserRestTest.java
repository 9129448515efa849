package com.evvirio.product.querybrowser;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@SpringBootTest
class QueryBrowserRestTest {

	@Autowired
	private WebApplicationContext context;

	private MockMvc mvc;

	@BeforeEach
	void setUp() throws Exception {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		// Dropping and recreating the table gives every test the same two rows. Titles sit between
		// $ signs so the JSON needs no quote escaping.
		execute("drop table if exists QB_BOOK");
		execute("create table QB_BOOK (ID int primary key, TITLE varchar(40))");
		execute("insert into QB_BOOK values (1, $Dune$), (2, $Emma$);");
	}

	private ResultActions execute(String query) throws Exception {
		return mvc.perform(post("/execute").contentType(MediaType.APPLICATION_JSON)
				.content(new JSONObject().put("query", query).toString()));
	}

	@Test
	void executeAnswersRowsAndCounts() throws Exception {
		// The output is flattened row by row. With 2 columns and 2 rows, index 3 is row 2's TITLE.
		execute("select ID, TITLE from QB_BOOK order by ID").andExpect(jsonPath("$.noofrow").value(2))
				.andExpect(jsonPath("$.columnname[1]").value("TITLE"))
				.andExpect(jsonPath("$.queryoutput[3]").value("Emma"));
		// This must run before the encrypted select, which expects the new title for ID 2.
		execute("update QB_BOOK set TITLE = $Ulysses$ where ID = 2").andExpect(jsonPath("$.result").value("1 rows modified"));

		// The endpoint also accepts a Base64 AES/ECB ciphertext of the query. The key is 16 bytes,
		// which is AES-128.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("EvvirioAesKey128".getBytes(StandardCharsets.UTF_8), "AES"));
		String encrypted = java.util.Base64.getEncoder()
				.encodeToString(cipher.doFinal("select TITLE from QB_BOOK where ID = 2".getBytes(StandardCharsets.UTF_8)));
		execute(encrypted).andExpect(jsonPath("$.queryoutput[0]").value("Ulysses"));
	}

	@Test
	void executeRefusesOtherStatements() {
		// Refusals and SQL errors come out of perform as exceptions, not as response statuses.
		assertThatThrownBy(() -> execute("show tables"))
				.hasMessageContaining("Please Enter Select/Update/Insert/Delete/Create/Alter/Drop Query only");
		assertThatThrownBy(() -> execute("")).hasMessageContaining("Please Provide Query");
		assertThatThrownBy(() -> execute("select * from QB_MISSING")).hasMessageContaining("QB_MISSING");
	}

	@Test
	void createCsvStreamsTheRows() throws Exception {
		// The CSV is produced asynchronously. Only asyncDispatch yields the headers and body.
		MvcResult started = mvc.perform(post("/createCsv").contentType(MediaType.APPLICATION_JSON)
				.content("{\"query\":\"select ID, TITLE from QB_BOOK where TITLE <> $Ulysses$ order by ID;\"}")).andReturn();
		// Header row first, then tab-separated values, each one quoted and ended by a newline.
		mvc.perform(asyncDispatch(started))
				.andExpect(header().string("Content-Disposition", "attachment; filename=\"Result.csv\""))
				.andExpect(content().string("\"ID\"\t\"TITLE\"\n\"1\"\t\"Dune\"\n\"2\"\t\"Emma\"\n"));

		assertThatThrownBy(() -> mvc.perform(post("/createCsv").contentType(MediaType.APPLICATION_JSON)
				.content("{\"query\":\"delete from QB_BOOK\"}"))).hasMessageContaining("Please provide select query.");
	}

	@Test
	void logIsReadAndDownloaded() throws Exception {
		// An empty date means the current log file.
		String today = mvc.perform(get("/log/read").param("date", "")).andReturn().getResponse().getContentAsString();
		assertThat(today).contains("Started QueryBrowserRestTest");
		mvc.perform(get("/log/download").param("date", ""))
				.andExpect(header().string("Content-Disposition", "attachment; filename=\"project.log\""))
				.andExpect(content().string(org.hamcrest.Matchers.containsString("Started QueryBrowserRestTest")));

		// Rolled logs are read from logs/project-<date>.log.gz and unzipped on read.
		File rolled = new File("logs/project-2026-12-09.log.gz");
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(rolled))) {
			out.write("a line of the rolled log\n".getBytes(StandardCharsets.UTF_8));
		}
		try {
			mvc.perform(get("/log/read").param("date", "2026-12-09"))
					.andExpect(content().string("a line of the rolled log\n"));
		} finally {
			// Deleting the file lets later runs take the missing-file path.
			rolled.delete();
		}
		assertThatThrownBy(() -> mvc.perform(get("/log/read").param("date", "2026-12-08")))
				.hasMessageContaining("File not found logs/project-2026-12-08.log.gz");
	}
}
