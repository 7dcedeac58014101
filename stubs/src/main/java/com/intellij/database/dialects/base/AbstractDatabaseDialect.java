// Stand-in for the host database tool's AbstractDatabaseDialect: the base of a database's dialect (its types, identifier casing and the statements it writes).
package com.intellij.database.dialects.base;

import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.util.Casing;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.SearchPath;
import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;

import java.sql.SQLException;

public abstract class AbstractDatabaseDialect implements DatabaseDialectEx {
  private final TypeHelper myTypeHelper;
  private final Casing myCasing;

  protected AbstractDatabaseDialect(@NotNull TypeHelper typeHelper, @NotNull Casing casing) {
    myTypeHelper = typeHelper;
    myCasing = casing;
  }

  public @NotNull TypeHelper getTypeHelper() {
    return myTypeHelper;
  }

  public @NotNull Casing getCasing() {
    return myCasing;
  }

  public abstract @NotNull Dbms getDbms();

  public abstract @NotNull String getDisplayName();

  /** The query that reads a view's definition; none by default. */
  public Pair<String, DbImplUtil.ConcatenationProps> sqlViewDefinition(@NotNull DasObject element) {
    return null;
  }

  public Pair<String, DbImplUtil.ConcatenationProps> sqlProcedureDefinition(@NotNull DasRoutine element) {
    return null;
  }

  public boolean supportsViewDefinition() {
    return false;
  }

  public boolean supportsProcedureDefinition() {
    return false;
  }

  /** The connection's current search path; none by default. */
  public SearchPath tryToLoadSearchPath(@NotNull DasDataSource system, @NotNull DatabaseConnection connection) throws SQLException {
    return null;
  }

  /** The statement that makes the path current; none by default. */
  public String sqlSetSearchPath(@NotNull SearchPath path) {
    return null;
  }
}
