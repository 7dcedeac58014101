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

  /** How a string value is written as a literal. */
  public enum StringLiteralDecorator {
    PLAIN;

    /** In single quotes, a quote inside doubled. */
    public @org.jetbrains.annotations.NotNull String decorate(@org.jetbrains.annotations.NotNull String value, @org.jetbrains.annotations.NotNull com.intellij.database.Dbms dbms) {
      return "'" + value.replace("'", "''") + "'";
    }
  }
}
