// Stand-in for the host database tool's DbDataSource: a configured data source with its dialect.
package com.intellij.database.psi;

import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.model.DasDataSource;
import org.jetbrains.annotations.NotNull;

public interface DbDataSource extends DasDataSource {
  @NotNull DatabaseDialectEx getDatabaseDialect();
}
