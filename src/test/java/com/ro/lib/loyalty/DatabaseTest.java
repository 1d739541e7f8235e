package com.ro.lib.loyalty;

import com.ro.lib.loyalty.config.LoyaltyConfig;

import java.sql.Connection;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Starts the library's configuration; the first test of a run lays the schema anew.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = LoyaltyConfig.class)
public abstract class DatabaseTest {

    private static boolean schemaLoaded;

    @Autowired
    protected DataSource dataSource;

    @Before
    public void loadSchema() throws Exception {
        if (schemaLoaded) {
            return;
        }
        try (Connection connection = dataSource.getConnection()) {
            connection.createStatement().execute("DROP DATABASE IF EXISTS commondb");
            connection.createStatement().execute("DROP DATABASE IF EXISTS loyaltydb");
            ScriptUtils.executeSqlScript(connection, new ClassPathResource("loyalty-schema.sql"));
        }
        schemaLoaded = true;
    }
}
