/*
 * Finds the stored import file name of a context map through the repository, either in full or cut
 * down to the part after the last slash.
 */
package com.jaldeza.context.engine.report;

import com.jaldeza.context.engine.repository.ContextRepository;
import com.jaldeza.context.engine.repository.domain.PersistableContextMap;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;

import java.util.concurrent.Callable;

/**
 * Looks up the import file name of a stored context map by its id
 */
public class ContextMapFileNameHelper {
	private ContextRepository contextRepository;
	
	/**
	 * Leaves contextRepository unset; getFileName needs a repository.
	 */
	protected ContextMapFileNameHelper() {
	}

	public ContextMapFileNameHelper(ContextRepository contextRepository) {
		this.contextRepository = contextRepository;
	}
	
	/**
	 * For example "/data/in/agents.txt" becomes "agents.txt", while a name with no slash, an empty
	 * name or null is returned unchanged.
	 */
	public String getShortenedFileName(String id) {
		String fullFile = getFileName(id);
		
		if (fullFile != null && fullFile.length() > 0 && fullFile.lastIndexOf('/') > -1) {
			fullFile = fullFile.substring(fullFile.lastIndexOf('/') + 1);
		}
		
		return fullFile;
	}
	
	public String getFileName(String idAsString) {
		// A non-numeric id throws NumberFormatException here, before any repository call.
		final int id = Integer.parseInt(idAsString);
		
		try {
			// The lookup runs inside withSession and returns null when the map or its metadata is
			// missing.
			return contextRepository.withSession(new Callable<String>() {
				@Override
				public String call() {
					PersistableContextMap map = contextRepository.findContextMapById(id);
					if (map != null && map.getMetaData() != null) {
						return map.getMetaData().get("repository:importUri");
					} else {
						return null;
					}
				}
			});
		}
		catch(ContextRepositoryException e) {
			throw new HelperException(e);
		}
	}
	
	public static class HelperException extends RuntimeException {
		private static final long serialVersionUID = 4503236120141767024L;

		public HelperException(Throwable e) {
			super(e);
		}
	}
}
