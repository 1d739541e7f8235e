package com.ro.lib.data.dao;

import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Named-parameter template with the single-number query that the DAOs use.
 */
public class NamedTemplate extends NamedParameterJdbcTemplate {

    public NamedTemplate(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * Throws IncorrectResultSizeDataAccessException unless the query gives exactly one row.
     */
    public Long queryForLong(String sql, Map<String, ?> params) {
        // A single row with a NULL value gives null, so a caller that unboxes it to long gets a
        // NullPointerException.
        return queryForObject(sql, params, Long.class);
    }
}
