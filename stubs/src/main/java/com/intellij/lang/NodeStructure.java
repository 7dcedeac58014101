// Stand-in for the host platform's NodeStructure: offsets and element types of the nodes of a light syntax tree.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public interface NodeStructure<T> {
  int getStartOffset(@NotNull T node);

  int getEndOffset(@NotNull T node);

  @NotNull IElementType getTokenType(@NotNull T node);
}
