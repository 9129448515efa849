package com.evvirio.product.querybrowser.rest;

import java.io.IOException;

import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * <pre>
 * ClassName       : LogRest
 * Description     : This interface is for downloading and viewing the application logs.
 * </pre>
 */
@RequestMapping(path = "/log", produces = "text/html")
public interface LogRest {

	/**
	 * <p>This API reads the log.</p>
	 * @param date contains log date
	 * @return String
	 * @throws IOException
	 */
	@GetMapping(path = "read", produces = "text/html")
	public String readLog(@RequestParam("date") String date) throws IOException;

	/**
	 * <p>This API downloads the log.</p>
	 * @param date contains log date
	 * @return ResponseEntity with the log file
	 */
	@GetMapping(path = "download", produces = "text/html")
	public ResponseEntity<Resource> downloadLog(@RequestParam("date") String date);
}
