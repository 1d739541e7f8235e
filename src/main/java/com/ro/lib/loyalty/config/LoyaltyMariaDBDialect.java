package com.ro.lib.loyalty.config;

import org.hibernate.dialect.MariaDB53Dialect;
import org.hibernate.engine.jdbc.env.spi.NameQualifierSupport;

/**
 * MariaDB dialect that keeps the schema of a mapping, so that @Table(schema = "loyaltydb") names
 * the loyaltydb database as catalog = "commondb" names commondb.
 */
public class LoyaltyMariaDBDialect extends MariaDB53Dialect {

    @Override
    public NameQualifierSupport getNameQualifierSupport() {
        // BOTH makes Hibernate keep both the schema and the catalog when it qualifies table names.
        return NameQualifierSupport.BOTH;
    }
}
