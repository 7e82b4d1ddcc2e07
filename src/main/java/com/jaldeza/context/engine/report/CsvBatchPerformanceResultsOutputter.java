/*
 * Writes CSV rows for performance results: an optional header row, resolution rows and free-form
 * rows. withOutputFileName must come before any output, and withPropertyNames before
 * outputResolutionHeaders so the header columns match the rows. A resolution row holds the custom
 * values, then one value per stored property name, then the evidence's user agent.
 */
package com.jaldeza.context.engine.report;

import com.jaldeza.context.api.Aspect;
import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.GenericContextPropertyName;
import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.common.csv.CsvOutputSource;
import com.jaldeza.context.common.csv.FileCsvOutputSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Outputs to a CSV file the input evidence and an (optional) set of other comparison properties
 */
public class CsvBatchPerformanceResultsOutputter {
	private static final Logger LOG = LoggerFactory.getLogger(CsvBatchPerformanceResultsOutputter.class);

	private CsvOutputSource csvOutputSource;
	
	// we use a linked hash set so that the order the properties are set is the same order they are written out (should be kept in with headers)
	// also acts as a set to ensure no duplicates being added
	private Set<String> propertyNames = new LinkedHashSet<String>();
	
	private static final String USER_AGENT = "user-agent";
	private static final String NO_FILENAME_ERROR = "Please call withOutputFileName before processing";
	
	/**
	 * Writes the custom values alone, with no property or user-agent columns.
	 */
	public void outputRow(String... customValues) throws ResolverException {
		if (csvOutputSource == null) {
			throw new OutputterException(NO_FILENAME_ERROR);
		}

		List<Object> items = new ArrayList<Object>();
				

		for (String customHeader : customValues) {
			items.add(customHeader);
		}

		try {
			csvOutputSource.addRow(items);
		} catch (IOException e) {
			throw new ResolverException("Cannot write CSV line", e);
		}
	}
	
	/**
	 * The column order is custom headers, property names, then user-agent; for example, two custom
	 * headers and three property names give six columns.
	 */
	public void outputResolutionHeaders(String... customHeaders) throws ResolverException {
		if (csvOutputSource == null) {
			throw new OutputterException(NO_FILENAME_ERROR);
		}

		List<Object> items = new ArrayList<Object>();
				

		for (String customHeader : customHeaders) {
			items.add(customHeader);
		}

		for (String propertyName : propertyNames) {
			items.add(propertyName);
		}
		items.add(USER_AGENT);

		try {
			csvOutputSource.addRow(items);
		} catch (IOException e) {
			throw new ResolverException("Cannot write CSV header", e);
		}
	}
	
	/**
	 * Pass as many custom values as the headers had custom names so the columns line up; the
	 * custom values are not checked against the headers.
	 */
	public void outputResolution(Resolution resolution, String... customValues) throws ResolverException {
		LOG.debug("Handling resolution of {}", resolution);
		
		List<Object> items = new ArrayList<Object>();
		
		for (String customHeader : customValues) {
			items.add(customHeader);
		}
		
		// Output each of the additional properties we have stored
		for (String propertyName : propertyNames) {
			// Each stored name is parsed into aspect and local names; a missing aspect leaves an
			// empty (null) cell rather than failing the row.
			ContextPropertyName name = GenericContextPropertyName.fromAspectQualifiedName(propertyName);
			Object value = null;
			
			Aspect aspect = resolution.getContextMap().get(name.getAspectName());
			if (aspect != null) {
				value = aspect.get(name.getLocalPropertyName());
			}

			items.add(value);
		}
		items.add(resolution.getEvidence().get(USER_AGENT).getValue());

		try {
			csvOutputSource.addRow(items);
		} catch (IOException e) {
			throw new ResolverException("Cannot write CSV row", e);
		}
	}
	
	public CsvBatchPerformanceResultsOutputter withOutputFileName(String outputFileName) throws IOException {
		this.csvOutputSource = new FileCsvOutputSource(new File(outputFileName));

		return this;
	}
	
	/**
	 * Names added after the header row has been written would shift later rows relative to the
	 * header.
	 */
	public CsvBatchPerformanceResultsOutputter withPropertyNames(Collection<String> propertyNamesToAdd) {
		propertyNames.addAll(propertyNamesToAdd);
		return this;
	}
	
	public CsvBatchPerformanceResultsOutputter withPropertyNames(String... propertyNamesToAdd) {
		return withPropertyNames(Arrays.asList(propertyNamesToAdd));
	}


	
	/**
	 * Requires withOutputFileName to have been called.
	 */
	public void close() throws IOException {
		csvOutputSource.close();
	}
	
	/**
	 * Unchecked error raised when output is requested before an output file is set.
	 */
	public static class OutputterException extends RuntimeException {
		private static final long serialVersionUID = -6341213326549677700L;
		
		public OutputterException(String message) {
			super(message);
		}
	}
}
