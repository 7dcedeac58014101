// Stand-in for the host database tool's DbImplUtil: page-size helpers.
package com.intellij.database.util;

public final class DbImplUtil {
  private DbImplUtil() {
  }

  /** A page size of zero or less means "fetch every row". */
  public static boolean isPageSizeUnlimited(int pageSize) {
    return pageSize <= 0;
  }

  public static @org.jetbrains.annotations.NotNull com.intellij.database.dialects.DatabaseDialectEx getDatabaseDialect(@org.jetbrains.annotations.NotNull com.intellij.database.psi.DbDataSource dataSource) {
    return dataSource.getDatabaseDialect();
  }

  /** The path of the namespace that holds the object, where names in it are looked up; none for no object or a root one. */
  public static @org.jetbrains.annotations.Nullable ObjectPath getSearchPathObject(@org.jetbrains.annotations.NotNull com.intellij.database.dialects.DatabaseDialectEx dialect,
                                                                                    @org.jetbrains.annotations.Nullable com.intellij.database.model.DasObject object) {
    com.intellij.database.model.DasObject parent = object == null ? null : object.getDasParent();
    return parent == null ? null : ObjectPath.of(parent);
  }

  /** How the text of a definition query's result rows is joined. */
  public enum ConcatenationProps {
    NO_CONCAT
  }

  /** The first result row of the query, by column label; empty when there is no row. */
  public static @org.jetbrains.annotations.NotNull java.util.Map<String, Object> resultRowAsMap(
    @org.jetbrains.annotations.NotNull com.intellij.database.dataSource.DatabaseConnection connection,
    @org.jetbrains.annotations.NotNull String query) throws java.sql.SQLException {
    java.util.Map<String, Object> row = new java.util.LinkedHashMap<>();
    try (java.sql.Statement statement = connection.getJdbcConnection().createStatement();
         java.sql.ResultSet result = statement.executeQuery(query)) {
      if (result.next()) {
        java.sql.ResultSetMetaData meta = result.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) row.put(meta.getColumnLabel(i), result.getObject(i));
      }
    }
    return row;
  }

  /** How a string value is written as a literal. */
  public enum StringLiteralDecorator {
    PLAIN;

    /** In single quotes, a quote inside doubled. */
    public @org.jetbrains.annotations.NotNull String decorate(@org.jetbrains.annotations.NotNull String value, @org.jetbrains.annotations.NotNull com.intellij.database.Dbms dbms) {
      return "'" + value.replace("'", "''") + "'";
    }
  }
}
