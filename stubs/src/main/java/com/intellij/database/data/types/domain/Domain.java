// Stand-in for the host database tool's Domain: a column type, by name, as the data grid edits it.
package com.intellij.database.data.types.domain;

import org.jetbrains.annotations.NotNull;

public interface Domain {
  @NotNull String getName();
}
