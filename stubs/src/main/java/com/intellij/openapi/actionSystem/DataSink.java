// Stand-in for the host platform's DataSink: receives the data a component offers, key by key.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DataSink {
  <T> void set(@NotNull DataKey<T> key, @Nullable T data);
}
