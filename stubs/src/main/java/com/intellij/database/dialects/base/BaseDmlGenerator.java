// Stand-in for the host database tool's BaseDmlGenerator: writes the row-limit clauses of generated queries.
package com.intellij.database.dialects.base;

import com.intellij.database.Dbms;
import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.util.DdlBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaseDmlGenerator {
  public enum LimitPlace { BEGIN, END, BOTH }

  protected final Dbms dbms;

  public BaseDmlGenerator(@NotNull Dbms dbms) {
    this.dbms = dbms;
  }

  public @NotNull LimitPlace getPlaceForLimit(@Nullable DasDataSource system) {
    return LimitPlace.END;
  }

  /** {@code LIMIT n [OFFSET m]} after the query. */
  public @NotNull DdlBuilder appendLimit(@NotNull DdlBuilder builder, @NotNull DatabaseDialectEx dialect, @Nullable DasDataSource system,
                                         int limit, int offset, boolean atBeginning) {
    if (atBeginning) return builder;
    builder.symbol(" LIMIT ").symbol(String.valueOf(limit));
    return offset > 0 ? builder.symbol(" OFFSET ").symbol(String.valueOf(offset)) : builder;
  }

  /** {@code TOP n} / {@code FIRST n} right after SELECT. */
  protected @NotNull DdlBuilder top(@NotNull DdlBuilder builder, @NotNull String keyword, int limit) {
    return builder.symbol(keyword).symbol(" ").symbol(String.valueOf(limit)).symbol(" ");
  }

  /** The query wrapped in a ROWNUM filter: the opening before it, the condition after it. */
  protected @NotNull DdlBuilder rowNumLimit(@NotNull DdlBuilder builder, int limit, boolean atBeginning) {
    return atBeginning ? builder.symbol("SELECT * FROM (")
                       : builder.symbol(") WHERE ROWNUM <= ").symbol(String.valueOf(limit));
  }

  /** {@code FETCH FIRST n ROWS ONLY} after the query. */
  protected @NotNull DdlBuilder fetchFirst(@NotNull DdlBuilder builder, int limit) {
    return builder.symbol(" FETCH FIRST ").symbol(String.valueOf(limit)).symbol(" ROWS ONLY");
  }
}
