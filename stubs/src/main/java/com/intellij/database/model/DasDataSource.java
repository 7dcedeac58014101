// Stand-in for the host database tool's DasDataSource: a data source, known here by its database product.
package com.intellij.database.model;

import com.intellij.database.Dbms;
import org.jetbrains.annotations.NotNull;

public interface DasDataSource {
  @NotNull Dbms getDbms();
}
