// Stand-in for the host platform's NotNullComputable: a Computable that never gives null.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface NotNullComputable<T> extends Computable<T> {
  @Override
  @NotNull T compute();
}
