// Stand-in for the host platform's SoftWrapModel: the soft wraps of an editor; none unless a model says otherwise.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public interface SoftWrapModel {
  default boolean isInsideOrBeforeSoftWrap(@NotNull VisualPosition position) {
    return false;
  }
}
