// Stand-in for the host platform's external-system DataNode: a keyed piece of project data in a tree.
package com.intellij.openapi.externalSystem.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataNode<T> {
  private final Key<T> myKey;
  private final T myData;
  private DataNode<?> myParent;
  private final List<DataNode<?>> myChildren = new ArrayList<>();

  public DataNode(@NotNull Key<T> key, @NotNull T data, @Nullable DataNode<?> parent) {
    myKey = key;
    myData = data;
    myParent = parent;
  }

  public @NotNull <C> DataNode<C> createChild(@NotNull Key<C> key, @NotNull C data) {
    DataNode<C> child = new DataNode<>(key, data, this);
    myChildren.add(child);
    return child;
  }

  public @NotNull Key<T> getKey() {
    return myKey;
  }

  public @NotNull T getData() {
    return myData;
  }

  public @Nullable DataNode<?> getParent() {
    return myParent;
  }

  public @NotNull List<DataNode<?>> getChildren() {
    return Collections.unmodifiableList(myChildren);
  }

  public @NotNull DataNode<?> addChild(@NotNull DataNode<?> child) {
    child.myParent = this;
    myChildren.add(child);
    return this;
  }
}
