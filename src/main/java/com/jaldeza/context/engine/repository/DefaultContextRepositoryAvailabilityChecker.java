package com.jaldeza.context.engine.repository;

import com.jaldeza.context.common.io.FileUtils;
import com.jaldeza.context.engine.repository.exception.ContextRepositoryException;

import java.io.File;
import java.io.FileNotFoundException;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * The default implementation of the context repository availability checker
 * bean.
 *
 */
public class DefaultContextRepositoryAvailabilityChecker implements ContextRepositoryAvailabilityChecker, ApplicationContextAware
{
	/**
	 * The log
	 */
	private static final Logger LOG = LoggerFactory.getLogger(DefaultContextRepositoryAvailabilityChecker.class);

	/**
	 * Whether the supplied repository is read only
	 */
	@Value("${repository.readOnly:false}")
	private boolean repositoryReadOnly;

	/**
	 * The repository type
	 */
	@Value("${repository.type:file}")
	private String repositoryType;
	
	/**
	 * The location of the repository
	 */
	@Value("${repository.location}")
	private String repositoryLocation;
	
	/**
	 * The name of the repository
	 */
	@Value("${repository.name}")
	private String repositoryName;

	/**
	 * The Spring application context
	 */
	private ApplicationContext applicationContext;
	
	/**
	 * Whether the repository is available
	 */
	private boolean available;

	/**
	 * Determine whether the context repository is available
	 */
	@PostConstruct
	public void init()
	{
		// For example, name "ctx" and location "data" give "ctx.data" and "data/ctx.data".
		final String localRepositoryDataFileName = repositoryName + ".data";
		final String repositoryDataFileName = repositoryLocation + "/" + localRepositoryDataFileName;
		LOG.debug("Repository data file name : {}", repositoryDataFileName);
		
		/* First, if the preferred transient context repository is set then the context repository is available */
		final String[] contextRepositoryBeanNames = applicationContext.getBeanNamesForType(ContextRepository.class);
		// Only the first ContextRepository bean returned is inspected. A transient repository
		// needs no data file, so the file checks are skipped.
		if (contextRepositoryBeanNames.length > 0 && TransientContextRepository.class.isAssignableFrom(applicationContext.getType(contextRepositoryBeanNames[0])))
		{
			available = true;
			LOG.debug("TransientContextRepository repository => repository available");
		}
		else if ("res".equals(repositoryType))
		{
			/* Second, if the repository type is a resource repository then it is available - the resource will be checked (and warnings issued for it) later */
			available = true;
			LOG.debug("Resource repository type is 'res' => repository available");
		}
		else
		{
			/* find the location of the repository data file */
			String repositoryDataFullFileName = null;
			// This flag is set on every path through the try/catch below, and the read-only and
			// writable branches depend on it.
			boolean repositoryDataFileExists;
			
			/* If we can access the repository data file then the file exists */
			try
			{
				repositoryDataFullFileName = FileUtils.findRelativeFile(repositoryDataFileName);
				repositoryDataFileExists = true;
			}
			catch (final FileNotFoundException e)
			{
				LOG.trace("Cannot find repository location at " + repositoryLocation, e);
				repositoryDataFileExists = false;
			}

			// The short-circuit matters: when the file was not found, the full name is null and
			// new File(null) would throw.
			if (repositoryDataFileExists && !new File(repositoryDataFullFileName).canRead())
			{
				available = false;
				LOG.info("Repository data file exists at {} but it cannot be read", repositoryDataFileName);
			}
			else if (repositoryReadOnly)
			{
				/* if the repository is read-only then the repository is available if it already exists and is initialized */
				available = repositoryDataFileExists && isRepositoryInitialized();
				LOG.debug("Read only repository {} : exists = {} ; initialized = {}", repositoryDataFileName, repositoryDataFileExists, available);
				if (!available)
				{
					// These branches only refine the log message; availability is already false.
					if (repositoryDataFileExists)
						LOG.info("Read only repository exists at {} but it is not initialized", repositoryDataFileName);
					else if (FileUtils.doesRelativeFileExists(repositoryLocation))
						LOG.info("Read only repository location {} exists but repository data file {} does not exist in this location", repositoryLocation, localRepositoryDataFileName);
					else
						LOG.info("Read only repository location {} does not exist", repositoryLocation); 
				}
			}
			else
			{
				/* for writable repository, all is good if the repository data file exists */
				if (repositoryDataFileExists)
				{
					available = true;
					LOG.debug("Writable repository {} is available", repositoryDataFileName);
				}
				else
				{
					/* for writable, availability is good if the location of the repository is writable or if it is readable and initialized */
					String repositoryLocationFileName = null;
					try
					{
						repositoryLocationFileName = FileUtils.findRelativeFile(repositoryLocation);
					}
					catch (final FileNotFoundException e)
					{
						// The location name stays null here, so the null branch below also runs
						// and logs a second message.
						LOG.info("Cannot find writable repository at " + repositoryLocation, e.getMessage());
						LOG.trace("Cannot find relative repository location at " + repositoryLocation, e);
						available = false;
					}

					if (repositoryLocationFileName == null)
					{
						available = false;
						LOG.info("Writable repository location {} not found", repositoryLocation);
					}
					else
					{
						final File repositoryLocationFile = new File(repositoryLocationFileName);
						final boolean isRepositoryLocationWritable = repositoryLocationFile.canWrite();
						// Initialization is queried only when the location is not writable. The
						// result is fixed at init, and later file system changes are not seen by
						// isAvailable().
						available = isRepositoryLocationWritable || isRepositoryInitialized();
						LOG.debug("Writable repository : repository available = {} ; location {} writable = {}", available, repositoryLocationFileName, isRepositoryLocationWritable);
						if (!available)
							LOG.info("Repository location {} is not writable and is not initialized", repositoryLocationFileName);
					}
				}
			}
		}
	}

	private boolean isRepositoryInitialized()
	{
		try
		{
			// Any ContextRepositoryException is treated as not initialized rather than propagated.
			return applicationContext.getBean(ContextRepository.class).isInitialized();
		}
		catch (final ContextRepositoryException e)
		{
			LOG.debug("Unable to determine if context repository is initialized", e);
			return false;
		}
	}

	/**
	 * @return _true_ if the context repository is available; _false_ otherwise
	 */
	public boolean isAvailable()
	{ return available; }

	/**
	 * set the Spring application context
	 */
	public void setApplicationContext(final ApplicationContext applicationContext)
	{ this.applicationContext = applicationContext; }
}
