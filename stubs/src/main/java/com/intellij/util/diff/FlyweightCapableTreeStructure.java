// Stand-in for the host platform's FlyweightCapableTreeStructure: parents and children of the nodes of a light syntax tree.
package com.intellij.util.diff;

import com.intellij.openapi.util.Ref;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FlyweightCapableTreeStructure<T> {
  @Nullable T getParent(@NotNull T node);

  /** Puts the node's children into the ref and returns how many there are. */
  int getChildren(@NotNull T parent, @NotNull Ref<T[]> into);
}
