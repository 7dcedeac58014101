// Stand-in for the host platform's external-system data Key: a data type and its processing weight.
package com.intellij.openapi.externalSystem.model;

import org.jetbrains.annotations.NotNull;

public class Key<T> implements Comparable<Key<?>> {
  private final String dataType;
  private final int processingWeight;

  public Key(@NotNull String dataType, int processingWeight) {
    this.dataType = dataType;
    this.processingWeight = processingWeight;
  }

  public static @NotNull <T> Key<T> create(@NotNull Class<T> dataClass, int processingWeight) {
    return new Key<>(dataClass.getName(), processingWeight);
  }

  public @NotNull String getDataType() {
    return dataType;
  }

  public int getProcessingWeight() {
    return processingWeight;
  }

  @Override
  public int compareTo(@NotNull Key<?> o) {
    return Integer.compare(processingWeight, o.processingWeight);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Key<?> other && other.dataType.equals(dataType);
  }

  @Override
  public int hashCode() {
    return dataType.hashCode();
  }

  @Override
  public String toString() {
    return dataType;
  }
}
