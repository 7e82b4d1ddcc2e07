/*
 * Reports the JDBC URL of the wrapped DataSource by opening a connection just long enough to read
 * its metadata.
 */
package com.jaldeza.context.common.jdbc;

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
			connection =  dataSource.getConnection();
			
			return connection.getMetaData().getURL();
			
		} finally {
			// Closing in finally releases the connection even when reading the metadata throws.
			if (connection != null) connection.close();
		}
	}
}
