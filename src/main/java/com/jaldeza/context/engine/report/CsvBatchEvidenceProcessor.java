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
public class CsvBatchEvidenceProcessor extends AbstractBatchEvidenceProcessor<CsvBatchEvidenceProcessor> {
	private static final Logger LOG = LoggerFactory.getLogger(CsvBatchEvidenceProcessor.class);
	public final static String META_CSV_RESOLUTION_MESSAGE = "report:csv-message";

	private CsvOutputSource csvOutputSource;
	
	// we use a linked hash set so that the order the properties are set is the same order they are written out (should be kept in with headers)
	// also acts as a set to ensure no duplicates being added
	private Set<String> propertyNames = new LinkedHashSet<String>();
	
	
	@Override
	public void beforeAnyResolution() throws ResolverException {
		// The output file is checked here so a missing one fails before any evidence is resolved.
		if (csvOutputSource == null) {
			throw new IllegalStateException("Please call withOutputFileName before processing");
		}

		// The header is message, then each property name in insertion order, then user-agent.
		// handleResolution writes its cells in the same order, so both loops must stay aligned.
		List<Object> items = new ArrayList<Object>();
		
		items.add("message");
		for (String propertyName : propertyNames) {
			items.add(propertyName);
		}
		items.add("user-agent");
		
		try {
			csvOutputSource.addRow(items);
		} catch (IOException e) {
			throw new ResolverException("Cannot write CSV header", e);
		}
	}
	
	@Override
	protected CsvBatchEvidenceProcessor getThis() {
		return this;
	}

	
	@Override
	public boolean handleResolution(Resolution resolution) throws ResolverException {
		LOG.debug("Handling resolution of {}", resolution);
		
		List<Object> items = new ArrayList<Object>();
		
		// This is whatever message earlier processing stored under META_CSV_RESOLUTION_MESSAGE, or
		// null if none was stored.
		items.add(resolution.getMutableMetaData().get(META_CSV_RESOLUTION_MESSAGE));

		// Output each of the additional properties we have stored
		for (String propertyName : propertyNames) {
			ContextPropertyName name = GenericContextPropertyName.fromAspectQualifiedName(propertyName);
			Object value = null;
			
			Aspect aspect = resolution.getContextMap().get(name.getAspectName());
			// A missing aspect gives a null cell, so every row keeps the header's column count.
			if (aspect != null) {
				value = aspect.get(name.getLocalPropertyName());
			}

			items.add(value);
		}
		items.add(resolution.getEvidence().get("user-agent").getValue());

		try {
			csvOutputSource.addRow(items);
		} catch (IOException e) {
			throw new ResolverException("Cannot write CSV row", e);
		}

		// This always returns true, so every row is passed on to a post processor.
		return true;
	}
	
	public CsvBatchEvidenceProcessor withOutputFileName(String outputFileName) throws IOException {
		this.csvOutputSource = new FileCsvOutputSource(new File(outputFileName));

		return this;
	}
	
	/**
	 * Property names added after beforeAnyResolution has written the header would make rows longer
	 * than the header. Duplicates are dropped by the set.
	 */
	public CsvBatchEvidenceProcessor withPropertyNames(Collection<String> propertyNamesToAdd) {
		propertyNames.addAll(propertyNamesToAdd);
		return this;
	}
	
	public CsvBatchEvidenceProcessor withPropertyNames(String... propertyNamesToAdd) {
		return withPropertyNames(Arrays.asList(propertyNamesToAdd));
	}

	
	@Override
	public void close() throws IOException {
		if (csvOutputSource != null) {
			csvOutputSource.close();
		}
	}


}
