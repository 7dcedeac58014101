// Stand-in for the host database tool's DatabaseConnection: an open connection to a data source.
package com.intellij.database.dataSource;

import org.jetbrains.annotations.NotNull;

public interface DatabaseConnection {
  @NotNull java.sql.Connection getJdbcConnection();
}
