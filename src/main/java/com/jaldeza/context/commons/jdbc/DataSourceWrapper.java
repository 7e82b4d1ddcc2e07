/*
 * Reports the JDBC URL of a wrapped DataSource by reading it from a connection's metadata.
 */
package com.jaldeza.context.commons.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class DataSourceWrapper {
    private DataSource dataSource;

    public DataSourceWrapper(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public String getDatabaseUrl() throws SQLException {
        Connection connection = null;
        try {
            // Each call borrows a new connection, and the finally block closes it even when
            // reading the metadata throws.
            connection = dataSource.getConnection();
            return connection.getMetaData().getURL();
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }
}
