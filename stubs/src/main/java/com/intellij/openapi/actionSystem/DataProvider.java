// Stand-in for the host platform's DataProvider: answers data requests by id.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DataProvider {
  @Nullable Object getData(@NotNull String dataId);
}
