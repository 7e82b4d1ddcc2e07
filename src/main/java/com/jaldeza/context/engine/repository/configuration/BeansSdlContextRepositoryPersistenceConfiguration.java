/*
 * Wires the database-backed context repository: a Hibernate 4 session factory built from an
 * injected data source and Hibernate properties, the persistent repository, and one Hibernate DAO
 * per domain area. The session factory maps only the annotated classes listed in it, so each
 * entity the DAOs handle must appear there. All beans are lazy, so the session factory is built
 * only when it, or something depending on it, is first requested.
 */
package com.jaldeza.context.engine.repository.configuration;

import com.jaldeza.context.engine.GenericContextMetaData;
import com.jaldeza.context.engine.repository.PersistentContextRepository;
import com.jaldeza.context.engine.repository.dao.AspectDao;
import com.jaldeza.context.engine.repository.dao.AspectDefinitionDao;
import com.jaldeza.context.engine.repository.dao.AuditDao;
import com.jaldeza.context.engine.repository.dao.CacheEntryDao;
import com.jaldeza.context.engine.repository.dao.ContextMapDao;
import com.jaldeza.context.engine.repository.dao.ContextMapRuleBucketDao;
import com.jaldeza.context.engine.repository.dao.ContextMapRuleBucketRuleDao;
import com.jaldeza.context.engine.repository.dao.ContextMapRuleDao;
import com.jaldeza.context.engine.repository.dao.ContextMetaDataDao;
import com.jaldeza.context.engine.repository.dao.ContextPropertyDao;
import com.jaldeza.context.engine.repository.dao.ContextPropertyDefinitionDao;
import com.jaldeza.context.engine.repository.dao.CounterDao;
import com.jaldeza.context.engine.repository.dao.EvidenceFunctionDao;
import com.jaldeza.context.engine.repository.dao.EvidenceMatcherDao;
import com.jaldeza.context.engine.repository.dao.HibernateAspectDao;
import com.jaldeza.context.engine.repository.dao.HibernateAspectDefinitionDao;
import com.jaldeza.context.engine.repository.dao.HibernateAuditDao;
import com.jaldeza.context.engine.repository.dao.HibernateCacheEntryDao;
import com.jaldeza.context.engine.repository.dao.HibernateContextMapDao;
import com.jaldeza.context.engine.repository.dao.HibernateContextMapRuleBucketDao;
import com.jaldeza.context.engine.repository.dao.HibernateContextMapRuleBucketRuleDao;
import com.jaldeza.context.engine.repository.dao.HibernateContextMapRuleDao;
import com.jaldeza.context.engine.repository.dao.HibernateContextMetaDataDao;
import com.jaldeza.context.engine.repository.dao.HibernateContextPropertyDao;
import com.jaldeza.context.engine.repository.dao.HibernateContextPropertyDefinitionDao;
import com.jaldeza.context.engine.repository.dao.HibernateCounterDao;
import com.jaldeza.context.engine.repository.dao.HibernateEvidenceFunctionDao;
import com.jaldeza.context.engine.repository.dao.HibernateEvidenceMatcherDao;
import com.jaldeza.context.engine.repository.domain.Audit;
import com.jaldeza.context.engine.repository.domain.CacheEntry;
import com.jaldeza.context.engine.repository.domain.ContextMapRule;
import com.jaldeza.context.engine.repository.domain.ContextMapRuleBucket;
import com.jaldeza.context.engine.repository.domain.ContextMapRuleBucketRule;
import com.jaldeza.context.engine.repository.domain.Counter;
import com.jaldeza.context.engine.repository.domain.HierarchicalAspect;
import com.jaldeza.context.engine.repository.domain.PersistableAspectDefinition;
import com.jaldeza.context.engine.repository.domain.PersistableContextMap;
import com.jaldeza.context.engine.repository.domain.PersistableContextProperty;
import com.jaldeza.context.engine.repository.domain.functions.EvidenceFunction;
import com.jaldeza.context.engine.repository.domain.functions.EvidenceFunctionLowerCase;
import com.jaldeza.context.engine.repository.domain.functions.EvidenceFunctionRegex;
import com.jaldeza.context.engine.repository.domain.functions.EvidenceFunctionSubstring;
import com.jaldeza.context.engine.repository.domain.functions.EvidenceFunctionTrim;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcher;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcherAnd;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcherBucketDefault;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcherContains;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcherHas;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcherNear;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcherNot;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcherRequires;
import com.jaldeza.context.engine.repository.domain.matchers.EvidenceMatcherStartsWith;
import com.jaldeza.context.engine.repository.domain.matchers.TrueMatcher;
import com.jaldeza.context.engine.vocabulary.PersistableContextPropertyDefinition;

import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.orm.hibernate4.LocalSessionFactoryBean;

/**
 * Exposes each DAO under its interface type, so consumers inject the interface and an
 * implementation can be swapped here without touching them.
 */
@Configuration
@Lazy
public class BeansSdlContextRepositoryPersistenceConfiguration {

    /**
     * Resolved by type from elsewhere in the context; if several DataSource beans exist, the field
     * name selects the bean with that name. If there is none, this class cannot be created.
     */
    @Autowired
    private DataSource contextRepositoryDataSource;

    /**
     * A java.util.Properties bean resolved the same way, holding the Hibernate settings passed on
     * to the session factory.
     */
    @Autowired
    private Properties contextRepositoryHibernateProperties;

    /**
     * Created with the no-argument constructor and no setters called here; the bean name
     * contextRepository comes from the method name.
     */
    @Bean
    public PersistentContextRepository contextRepository() {
        return new PersistentContextRepository();
    }

    /**
     * LocalSessionFactoryBean is a Spring FactoryBean, so beans asking for a SessionFactory
     * receive the factory it builds rather than this object.
     */
    @Bean
    public LocalSessionFactoryBean contextRepositorySessionFactory() {
        LocalSessionFactoryBean localSessionFactoryBean = new LocalSessionFactoryBean();
        // Field injection finishes when the configuration instance is created, before any of its
        // bean methods run, so both injected values are set by this point.
        localSessionFactoryBean.setDataSource(contextRepositoryDataSource);
        localSessionFactoryBean.setHibernateProperties(contextRepositoryHibernateProperties);
        // Only the classes in this array are mapped; an entity left out cannot be loaded or
        // queried through this session factory, so a new persistent class must also be added here.
        localSessionFactoryBean.setAnnotatedClasses(
                new Class[]{
                        // domain functions
                        EvidenceFunction.class,
                        EvidenceFunctionLowerCase.class,
                        EvidenceFunctionRegex.class,
                        EvidenceFunctionSubstring.class,
                        EvidenceFunctionTrim.class,
                        // domain matchers
                        EvidenceMatcher.class,
                        EvidenceMatcherAnd.class,
                        EvidenceMatcherContains.class,
                        EvidenceMatcherHas.class,
                        EvidenceMatcherNot.class,
                        TrueMatcher.class,
                        EvidenceMatcherNear.class,
                        EvidenceMatcherRequires.class,
                        EvidenceMatcherStartsWith.class,
                        EvidenceMatcherBucketDefault.class,
                        // domain
                        Audit.class,
                        CacheEntry.class,
                        ContextMapRule.class,
                        ContextMapRuleBucket.class,
                        ContextMapRuleBucketRule.class,
                        Counter.class,
                        HierarchicalAspect.class,
                        PersistableAspectDefinition.class,
                        PersistableContextMap.class,
                        GenericContextMetaData.class,
                        PersistableContextProperty.class,
                        PersistableContextPropertyDefinition.class
                }
        );
        // Returned unbuilt; Spring then runs its initialization callback, which builds the
        // SessionFactory from the data source, properties and classes set above.
        return localSessionFactoryBean;
    }

    // dao section
    @Bean
    public AuditDao auditDao() {
        // Each DAO method from here on returns a new Hibernate implementation under its interface
        // type, built with its no-argument constructor, and sets no dependency on it in this
        // class.
        return new HibernateAuditDao();
    }

    /**
     * A singleton, so every bean that injects AspectDao shares this one instance and any state it
     * keeps.
     */
    @Bean
    public AspectDao aspectDao() {
        return new HibernateAspectDao();
    }

    @Bean
    public AspectDefinitionDao aspectDefinitionDao() {
        return new HibernateAspectDefinitionDao();
    }

    @Bean
    public CacheEntryDao cacheEntryDao() {
        return new HibernateCacheEntryDao();
    }

    /**
     * Changing the returned class is enough to switch the ContextMapDao implementation for all
     * consumers, since they depend only on the interface.
     */
    @Bean
    public ContextMapDao contextMapDao() {
        return new HibernateContextMapDao();
    }

    @Bean
    public ContextMapRuleDao contextMapRuleDao() {
        return new HibernateContextMapRuleDao();
    }

    @Bean
    public ContextMapRuleBucketDao contextMapRuleBucketDao() {
        return new HibernateContextMapRuleBucketDao();
    }

    @Bean
    public ContextMapRuleBucketRuleDao contextMapRuleBucketRuleDao() {
        return new HibernateContextMapRuleBucketRuleDao();
    }

    @Bean
    public ContextMetaDataDao contextMetaDataDao() {
        return new HibernateContextMetaDataDao();
    }

    /**
     * The bean name contextPropertyDao comes from the method name; renaming the method changes the
     * name that lookups by name must use.
     */
    @Bean
    public ContextPropertyDao contextPropertyDao() {
        return new HibernateContextPropertyDao();
    }

    @Bean
    public ContextPropertyDefinitionDao contextPropertyDefinitionDao() {
        return new HibernateContextPropertyDefinitionDao();
    }

    @Bean
    public CounterDao counterDao() {
        return new HibernateCounterDao();
    }

    @Bean
    public EvidenceFunctionDao evidenceFunctionDao() {
        return new HibernateEvidenceFunctionDao();
    }

    @Bean
    public EvidenceMatcherDao evidenceMatcherDao() {
        return new HibernateEvidenceMatcherDao();
    }
}
