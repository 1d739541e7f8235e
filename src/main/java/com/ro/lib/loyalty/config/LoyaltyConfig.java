/*
 * Wires the library's Spring context. It scans com.ro.lib for components, repositories and
 * entities, and builds a driver-manager data source from the properties. That data source feeds
 * the Hibernate entity manager factory, the JPA transaction manager and the NamedTemplate used by
 * the JDBC DAOs.
 */
package com.ro.lib.loyalty.config;

import com.ro.lib.data.dao.NamedTemplate;

import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Sets the library going: its beans, repositories, entity manager and transactions. The
 * connection comes from loyalty.properties; a system property of the same name overrides each.
 */
@Configuration
@ComponentScan("com.ro.lib")
@EnableJpaRepositories("com.ro.lib")
@EnableTransactionManagement
@PropertySource("classpath:loyalty.properties")
public class LoyaltyConfig {

    @Bean
    public DataSource dataSource(Environment env) {
        // DriverManagerDataSource opens a new JDBC connection on each request and keeps no pool.
        DriverManagerDataSource dataSource = new DriverManagerDataSource(env.getProperty("loyalty.jdbc.url"),
                env.getProperty("loyalty.jdbc.username"), env.getProperty("loyalty.jdbc.password"));
        // Spring rejects an empty driver name here, so a missing loyalty.jdbc.driver stops the
        // context from starting.
        dataSource.setDriverClassName(env.getProperty("loyalty.jdbc.driver"));
        return dataSource;
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource, Environment env) {
        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setDataSource(dataSource);
        // Finds the @Entity classes of the common, loyalty and marketing packages without a
        // persistence.xml.
        factory.setPackagesToScan("com.ro.lib");
        factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        Properties properties = new Properties();
        // Properties refuses null values, so a missing loyalty.hibernate.dialect fails here with a
        // NullPointerException.
        properties.setProperty("hibernate.dialect", env.getProperty("loyalty.hibernate.dialect"));
        // Quotes identifiers that are SQL keywords, such as the action table and the timestamp,
        // value and type columns.
        properties.setProperty("hibernate.auto_quote_keyword", "true");
        // Lets Jadira register its user types, so Joda LocalDateTime fields like BaseEntity's
        // timestamps map to columns.
        properties.setProperty("jadira.usertype.autoRegisterUserTypes", "true");
        factory.setJpaProperties(properties);
        return factory;
    }

    @Bean
    public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        // @EnableTransactionManagement and the caller's TransactionTemplate both run their
        // transactions through this manager.
        return new JpaTransactionManager(entityManagerFactory);
    }

    @Bean
    public NamedTemplate namedTemplate(DataSource dataSource) {
        // Built on the same data source as JPA, and injected into AbstractDao's namedTemplate
        // field.
        return new NamedTemplate(dataSource);
    }
}
