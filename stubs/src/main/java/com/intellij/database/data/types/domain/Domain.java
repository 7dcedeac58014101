// Stand-in for the host database tool's Domain: a column type, by name, as the data grid edits it.
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.LogicalType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Domain {
  @NotNull String getName();

  /** Whether a grid filter may compare values of this domain so; nothing is allowed without the host's type knowledge. */
  default boolean supports(@NotNull DomainOperation operation) {
    return false;
  }

  default @Nullable LogicalType getLogicType() {
    return null;
  }

  default @NotNull String simpleName() {
    return getName();
  }
}
