// Stand-in for the host database tool's DasArgument: an argument of a routine.
package com.intellij.database.model;

import org.jetbrains.annotations.NotNull;

public interface DasArgument extends DasObject {
  @NotNull DasType getDataType();
}
