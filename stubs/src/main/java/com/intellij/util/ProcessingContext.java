// Stand-in for the host platform's ProcessingContext: a map of values shared while one pattern is matched.
package com.intellij.util;

import java.util.HashMap;
import java.util.Map;

public class ProcessingContext {
  private final Map<Object, Object> myMap = new HashMap<>();

  public Object get(Object key) {
    return myMap.get(key);
  }

  public void put(Object key, Object value) {
    myMap.put(key, value);
  }

  @SuppressWarnings("unchecked")
  public <T> T get(@org.jetbrains.annotations.NotNull com.intellij.openapi.util.Key<T> key) {
    return (T)myMap.get(key);
  }

  public <T> void put(@org.jetbrains.annotations.NotNull com.intellij.openapi.util.Key<T> key, T value) {
    myMap.put(key, value);
  }
}
