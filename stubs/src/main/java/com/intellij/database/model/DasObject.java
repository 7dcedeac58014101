// Stand-in for the host database tool's DasObject: an object of a database model, with its name and parent.
package com.intellij.database.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DasObject {
  @NotNull String getName();

  @Nullable DasObject getDasParent();

  /** The kind of object; none where the model does not say. */
  default @Nullable ObjectKind getKind() {
    return null;
  }
}
