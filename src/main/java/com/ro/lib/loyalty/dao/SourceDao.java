/*
 * Looks up one long value per source id with a named-parameter query bound as "sourceId",
 * returning null when the query does not yield exactly one row or an IOException is raised.
 */
package com.ro.lib.loyalty.dao;

import com.ro.lib.data.dao.AbstractDao;
import com.ro.lib.util.MapUtils;

import java.io.IOException;
import java.util.Map;

import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.stereotype.Repository;

@Repository
public class SourceDao extends AbstractDao {
	
	public Long getSourceProgramId(long sourceId) {
		Map<String, Object> paramMap = MapUtils.asMap("sourceId", sourceId);
		try {
			return super.namedTemplate.queryForLong(getQuery(), paramMap);
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (IncorrectResultSizeDataAccessException ex) {
			// Spring throws this when the query returns zero or several rows, so "no single match"
			// becomes null.
			return null;
		}
		// Reached only after an IOException has been printed.
		return null;
	}
	
	public Long getSourceAccountId(long sourceId) {
		Map<String, Object> paramMap = MapUtils.asMap("sourceId", sourceId);
		try {
			return super.namedTemplate.queryForLong(getQuery(), paramMap);
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (IncorrectResultSizeDataAccessException ex) {
			return null;
		}
		return null;
	}

}
