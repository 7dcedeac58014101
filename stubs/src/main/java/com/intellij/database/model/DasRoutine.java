// Stand-in for the host database tool's DasRoutine: a function or procedure of a database model.
package com.intellij.database.model;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface DasRoutine extends DasObject {
  @NotNull List<? extends DasArgument> getArguments();
}
