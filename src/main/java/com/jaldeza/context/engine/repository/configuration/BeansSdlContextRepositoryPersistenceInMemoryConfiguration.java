package com.jaldeza.context.engine.repository.configuration;

import org.apache.commons.dbcp.BasicDataSource;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * The SDL Context Repository Spring configuration of an hsqldb database held in memory: the file
 * configuration with a memory database of the repository's name.
 */
@Configuration
@Lazy
public class BeansSdlContextRepositoryPersistenceInMemoryConfiguration extends BeansSdlContextRepositoryPersistenceFileConfiguration {

    @Value("${repository.name}")
    private String repositoryName;

    @Override
    @Bean(destroyMethod = "close")
    public BasicDataSource contextRepositoryDataSource() {
        BasicDataSource dataSource = super.contextRepositoryDataSource();
        dataSource.setUrl("jdbc:hsqldb:mem:" + repositoryName + ";hsqldb.tx=mvcc");
        return dataSource;
    }
}
