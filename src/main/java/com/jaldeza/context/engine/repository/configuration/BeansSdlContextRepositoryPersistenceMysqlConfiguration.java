package com.jaldeza.context.engine.repository.configuration;

import org.apache.commons.dbcp.BasicDataSource;
import org.hibernate.dialect.MySQL5InnoDBDialect;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.ByteArrayResource;

/**
 * The SDL Context Repository Spring configuration of a MySQL (or MariaDB) database, whose location
 * and credentials come from the settings repository.mysql.url, .username and .password.
 */
@Configuration
@Lazy
public class BeansSdlContextRepositoryPersistenceMysqlConfiguration extends BeansSdlContextRepositoryPersistenceFileConfiguration {

    @Value("${repository.mysql.url}")
    private String url;

    @Value("${repository.mysql.username}")
    private String username;

    @Value("${repository.mysql.password}")
    private String password;

    @Override
    @Bean(destroyMethod = "close")
    public BasicDataSource contextRepositoryDataSource() {
        BasicDataSource dataSource = super.contextRepositoryDataSource();
        dataSource.setDriverClassName("org.mariadb.jdbc.Driver");
        dataSource.setUrl(url);
        dataSource.setUsername(username);
        dataSource.setPassword(password);
        return dataSource;
    }

    /**
     * The file configuration's properties, with the MySQL dialect read over the hsqldb one.
     */
    @Override
    @Bean
    public PropertiesFactoryBean contextRepositoryHibernateProperties() {
        PropertiesFactoryBean propertiesFactoryBean = super.contextRepositoryHibernateProperties();
        propertiesFactoryBean.setLocation(new ByteArrayResource(("hibernate.dialect=" + MariaDbDialect.class.getName()).getBytes()));
        return propertiesFactoryBean;
    }

    /**
     * The MySQL InnoDB dialect with MariaDB's sequences (10.3 on), which the SEQUENCE ids of context maps
     * need; Hibernate 4.3 knows none.
     */
    public static class MariaDbDialect extends MySQL5InnoDBDialect {
        @Override
        public boolean supportsSequences() {
            return true;
        }

        @Override
        public String getSequenceNextValString(String sequenceName) {
            return "select nextval(" + sequenceName + ")";
        }

        @Override
        protected String getCreateSequenceString(String sequenceName) {
            return "create sequence " + sequenceName;
        }

        @Override
        protected String getDropSequenceString(String sequenceName) {
            return "drop sequence " + sequenceName;
        }

        @Override
        public String getQuerySequencesString() {
            return "select table_name from information_schema.tables where table_schema = database() and table_type = 'SEQUENCE'";
        }
    }
}
