package com.ro.lib.data.dao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StreamUtils;

/**
 * Base of the JDBC DAOs. Each DAO method keeps its SQL in a resource beside the DAO class, named
 * after the class and the method: SourceDao.getSourceProgramId.sql.
 */
public abstract class AbstractDao {

    @Autowired
    protected NamedTemplate namedTemplate;

    /**
     * Reads the SQL of the method that calls it.
     */
    protected String getQuery() throws IOException {
        // Index 1 is the direct caller. A call from a helper or a lambda would load the SQL file
        // named after that method instead.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        String resource = "/" + caller.getClassName().replace('.', '/') + "." + caller.getMethodName() + ".sql";
        try (InputStream in = AbstractDao.class.getResourceAsStream(resource)) {
            // getResourceAsStream returns null for a missing file. This turns that into an
            // IOException that names the path.
            if (in == null) {
                throw new IOException("No query resource " + resource);
            }
            return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        }
    }
}
