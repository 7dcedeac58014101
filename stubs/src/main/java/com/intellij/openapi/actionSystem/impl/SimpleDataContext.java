// Stand-in for the host platform's SimpleDataContext: a data context over a map, falling back to a parent.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.DataContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

public final class SimpleDataContext implements DataContext {
  private final Map<String, ?> dataId2data;
  private final DataContext parent;

  private SimpleDataContext(@NotNull Map<String, ?> dataId2data, @Nullable DataContext parent) {
    this.dataId2data = dataId2data;
    this.parent = parent;
  }

  public static @NotNull DataContext getSimpleContext(@NotNull Map<String, ?> dataId2data, @Nullable DataContext parent) {
    return new SimpleDataContext(new HashMap<>(dataId2data), parent);
  }

  @Override
  public @Nullable Object getData(@NotNull String dataId) {
    if (dataId2data.containsKey(dataId)) return dataId2data.get(dataId);
    return parent == null ? null : parent.getData(dataId);
  }

  public static @NotNull Builder builder() {
    return new Builder();
  }

  /** Collects the values of data keys; a null value is left out. */
  public static final class Builder {
    private final Map<String, Object> myMap = new HashMap<>();
    private DataContext myParent;

    public @NotNull <T> Builder add(@NotNull com.intellij.openapi.actionSystem.DataKey<? super T> key, @Nullable T value) {
      if (value != null) myMap.put(key.getName(), value);
      return this;
    }

    public @NotNull Builder setParent(@Nullable DataContext parent) {
      myParent = parent;
      return this;
    }

    public @NotNull DataContext build() {
      return new SimpleDataContext(myMap, myParent);
    }
  }

  /** A context that holds the project alone. */
  public static @NotNull DataContext getProjectContext(@NotNull com.intellij.openapi.project.Project project) {
    return builder().add(com.intellij.openapi.actionSystem.CommonDataKeys.PROJECT, project).build();
  }
}
