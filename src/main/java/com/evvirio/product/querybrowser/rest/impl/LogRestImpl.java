package com.evvirio.product.querybrowser.rest.impl;

import com.evvirio.commons.lang.StringUtils;
import com.evvirio.core.generic.exceptions.application.BusinessException;
import com.evvirio.product.querybrowser.rest.LogRest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.GZIPInputStream;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

/**
 * <pre>
 * ClassName       : LogRestImpl
 * Description     : This class contains methods to read and download the logs of the application.
 * </pre>
 */
@RestController
public class LogRestImpl implements LogRest {

	/**
	 * This method is to fetch the log file based on the date value.
	 * 
	 * @param date or log date
	 * @return File with specified date
	 */
	private File getFileByDate(String date) {
		// Paths are relative to the working directory. An empty date selects logs/project.log; a
		// date X selects logs/project-X.log.gz.
		String filePath = "logs/project";
		if (StringUtils.isNotEmpty(date)) {
			// the date must not lead outside the log directory
			if (date.contains("..") || date.contains("/") || date.contains("\\")) {
				throw new BusinessException("File not found " + filePath);
			}
			filePath += "-" + date;
			filePath += ".log.gz";
		} else {
			filePath += ".log";
		}
		File file = new File(filePath);
		if (file.exists()) {
			return file;
		} else {
			throw new BusinessException("File not found " + filePath);
		}
	}

	@Override
	public String readLog(String date) throws IOException {

		// A missing file, or a date holding .., / or \, throws BusinessException before any stream
		// is opened.
		File file = getFileByDate(date);
		// a dated log is rolled and compressed
		Reader fileReader = file.getName().endsWith(".gz")
				? new InputStreamReader(new GZIPInputStream(new FileInputStream(file)))
				: new FileReader(file);
		// Closing the buffered reader also closes fileReader and the gzip and file streams beneath
		// it.
		try (BufferedReader bufferedReader = new BufferedReader(fileReader)) {
			StringBuffer stringBuffer = new StringBuffer();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				stringBuffer.append(line);
				// Lines are rejoined with \n whatever line ending the file used.
				stringBuffer.append("\n");
			}
			fileReader.close();
			return stringBuffer.toString();
		}
	}

	@Override
	public ResponseEntity<Resource> downloadLog(String date) {
		File file = getFileByDate(date);
		HttpHeaders responseHeaders = new HttpHeaders();
		// a dated log is saved under its own name, which says it is compressed
		responseHeaders.set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
		return new ResponseEntity<Resource>(new FileSystemResource(file), responseHeaders, HttpStatus.OK);
	}
}
