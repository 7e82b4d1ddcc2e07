/*
 * Builds the beans behind a file-backed HSQLDB repository: a pooled data source and the Hibernate
 * properties that go with it. Both read placeholder values injected into the fields, so the
 * repository location, name, type, read-only flag and cache settings must resolve before either
 * bean is built. The read-only flag drives both the JDBC URL options and the pool's default
 * read-only mode, keeping the database file and its connections in agreement. The class is lazy,
 * so neither bean is built until something asks for it.
 */
package com.jaldeza.context.engine.repository.configuration;

import com.jaldeza.context.config.ContextConfiguration;

import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * The SDL Context Repository hsqldb Spring configuration.
 */
@Configuration
@Lazy
public class BeansSdlContextRepositoryPersistenceFileConfiguration {
    private static final Logger LOG = LoggerFactory.getLogger(BeansSdlContextRepositoryPersistenceFileConfiguration.class);

    /**
     * Pool starts with this many open connections; the other two constants are handed to Hibernate
     * as fetch-join depth and JDBC batch size.
     */
    private static final int DATA_SOURCE_INITIAL_SIZE_VALUE = 5;
    private static final int HIBERNATE_MAX_FETCH_DEPTH_VALUE = 8;
    private static final int HIBERNATE_JDBC_BATCH_SIZE_VALUE = 15;

    /**
     * Defaults to false, so the repository opens writable unless this property is set.
     */
    @Value("${repository.readOnly:false}")
    private boolean repositoryReadOnly;

    @Value("${repository.name}")
    private String repositoryName;

    @Value("${cache.repository.configurationResourceName}")
    private String repositoryConfigurationResourceName;

    /**
     * Becomes the HSQLDB protocol segment of the URL; with the default it reads
     * "jdbc:hsqldb:file:".
     */
    @Value("${repository.type:file}")
    private String repositoryTypeFile;

    @Value("${repository.location}")
    private String repositoryLocation;

    @Value("${cache.enabled}")
    private boolean cacheEnabled;

    @Autowired
    private ContextConfiguration contextConfiguration;

    /**
     * Spring calls close on shutdown, which releases the pooled connections.
     */
    @Bean(destroyMethod = "close")
    public BasicDataSource contextRepositoryDataSource() {
        // Example: type "file", location "/data", name "repo" and readOnly false give
        // "jdbc:hsqldb:file:/data/repo;...;hsqldb.lock_file=true;...;readonly=false;files_readonly=false;hsqldb.log_data=true;...";
        // setting readOnly true flips all four flags, dropping the lock file and the data log.
        final String dataSourceUrl = "jdbc:hsqldb:" +
                repositoryTypeFile + ":" +
                repositoryLocation + "/" +
                repositoryName + ";" +
                "hsqldb.default_table_type=cached;" +
                "hsqldb.write_delay_millis=5000;" +
                "hsqldb.lock_file=" + !repositoryReadOnly + ";" +
                "hsqldb.tx=mvcc;" +
                "readonly=" + repositoryReadOnly + ";" +
                "files_readonly=" + repositoryReadOnly + ";" +
                "hsqldb.log_data=" + !repositoryReadOnly + ";" +
                "hsqldb.cache_size=1000;" +
                "hsqldb.cache_rows=5000";
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName("org.hsqldb.jdbcDriver");
        dataSource.setUrl(dataSourceUrl);
        dataSource.setUsername("sa");
        dataSource.setPassword("");
        // Matches the URL's readonly option, so pooled connections start in the same mode as the
        // database files.
        dataSource.setDefaultReadOnly(repositoryReadOnly);
        // Auto-commit is off, so changes persist only when a transaction commits them.
        dataSource.setDefaultAutoCommit(false);
        dataSource.setInitialSize(DATA_SOURCE_INITIAL_SIZE_VALUE);
        dataSource.setPoolPreparedStatements(true);
        return dataSource;
    }

    @Bean
    public PropertiesFactoryBean contextRepositoryHibernateProperties() {
        PropertiesFactoryBean propertiesFactoryBean = new PropertiesFactoryBean();
        Properties properties = new Properties();
        // "update" lets Hibernate add missing tables and columns to the existing schema at startup
        // without dropping data.
        properties.put("hibernate.hbm2ddl.auto", "update");
        properties.put("hibernate.dialect", "org.hibernate.dialect.HSQLDialect");
        properties.put("hibernate.format_sql", true);
        properties.put("hibernate.max_fetch_depth", HIBERNATE_MAX_FETCH_DEPTH_VALUE);
        properties.put("hibernate.show_sql", false);
        properties.put("hibernate.use_sql_comments", true);
        properties.put("hibernate.jdbc.batch_size", HIBERNATE_JDBC_BATCH_SIZE_VALUE);
        properties.put("hibernate.cache.use_query_cache", cacheEnabled);
        properties.put("hibernate.cache.use_second_level_cache", cacheEnabled);
        properties.put("hibernate.generate_statistics", false);
        // The region factory and ehcache resource are set only when caching is on; otherwise both
        // cache flags above are false and no cache provider is configured.
        if (cacheEnabled) {
            properties.put("hibernate.cache.region.factory_class", "org.hibernate.cache.ehcache.SingletonEhCacheRegionFactory");
            String configurationResourceName;
            // Only a leading "classpath:/" is stripped, e.g. "classpath:/ehcache-repo.xml" becomes
            // "ehcache-repo.xml"; any other value, including "classpath:" without the slash, is
            // passed through unchanged.
            if (repositoryConfigurationResourceName.startsWith("classpath:/")) {
                configurationResourceName = StringUtils.substringAfter(repositoryConfigurationResourceName, "classpath:/");
            } else {
                configurationResourceName = repositoryConfigurationResourceName;
            }
            properties.put("net.sf.ehcache.configurationResourceName", configurationResourceName);
        }
        propertiesFactoryBean.setProperties(properties);
        return propertiesFactoryBean;
    }
}
