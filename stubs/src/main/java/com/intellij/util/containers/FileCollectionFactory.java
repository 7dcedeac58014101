// Stand-in for the host platform's FileCollectionFactory: collections keyed by files.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class FileCollectionFactory {
  private FileCollectionFactory() {
  }

  /** A map whose keys are compared by their canonical file (the same file reached by two paths is one key). */
  public static @NotNull <V> Map<File, V> createCanonicalFileMap() {
    return new AbstractMap<File, V>() {
      private final Map<File, V> myMap = new HashMap<>();

      private File canonical(Object key) {
        if (!(key instanceof File)) return null;
        try {
          return ((File)key).getCanonicalFile();
        }
        catch (IOException e) {
          return ((File)key).getAbsoluteFile();
        }
      }

      @Override
      public V get(Object key) {
        return myMap.get(canonical(key));
      }

      @Override
      public boolean containsKey(Object key) {
        return myMap.containsKey(canonical(key));
      }

      @Override
      public V put(File key, V value) {
        return myMap.put(canonical(key), value);
      }

      @Override
      public V remove(Object key) {
        return myMap.remove(canonical(key));
      }

      @Override
      public @NotNull Set<Entry<File, V>> entrySet() {
        return myMap.entrySet();
      }
    };
  }

  /** A set whose files are compared by their canonical file. */
  public static @NotNull Set<File> createCanonicalFileSet() {
    return java.util.Collections.newSetFromMap(createCanonicalFileMap());
  }

  /** A canonical file map holding a copy of the given entries. */
  public static @NotNull <V> Map<File, V> createCanonicalFileMap(@NotNull Map<? extends File, ? extends V> map) {
    Map<File, V> result = createCanonicalFileMap();
    result.putAll(map);
    return result;
  }
}
