// Stand-in for the host database tool's DasType: a data type as the database spells it.
package com.intellij.database.model;

import org.jetbrains.annotations.NotNull;

public interface DasType {
  @NotNull String getSpecification();
}
