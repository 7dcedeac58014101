// Stand-in for the host database tool's JdbcUtil: JDBC type helpers.
package com.intellij.database.util;

import java.sql.Types;

public final class JdbcUtil {
  private JdbcUtil() {
  }

  public static boolean isNumberType(int type) {
    return switch (type) {
      case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.FLOAT, Types.REAL, Types.DOUBLE, Types.NUMERIC,
        Types.DECIMAL -> true;
      default -> false;
    };
  }
}
