// Stand-in for the host database tool's DialectUtils: statements many dialects write alike.
package com.intellij.database.dialects;

import com.intellij.database.model.DasObject;
import com.intellij.database.util.DdlBuilder;
import org.jetbrains.annotations.NotNull;

public final class DialectUtils {
  private DialectUtils() {
  }

  /** drop sequence [if exists] name */
  public static @NotNull DdlBuilder getDropSequenceSQL(@NotNull DdlBuilder builder, @NotNull DasObject sequence, boolean ifExists) {
    builder.keywords("drop", "sequence").space();
    if (ifExists) builder.keywords("if", "exists").space();
    return builder.qualifiedRef(sequence);
  }
}
