// Stand-in for the host platform's UsageDescriptor: one named usage counter of a usages collector.
package com.intellij.internal.statistic.beans;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

public final class UsageDescriptor {
  private final String myKey;
  private final int myValue;

  public UsageDescriptor(@NotNull String key) {
    this(key, 1);
  }

  public UsageDescriptor(@NotNull String key, int value) {
    myKey = key;
    myValue = value;
  }

  public @NotNull String getKey() {
    return myKey;
  }

  public int getValue() {
    return myValue;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof UsageDescriptor && myKey.equals(((UsageDescriptor)o).myKey) && myValue == ((UsageDescriptor)o).myValue;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myKey, myValue);
  }
}
