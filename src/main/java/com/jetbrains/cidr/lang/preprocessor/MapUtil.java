package com.jetbrains.cidr.lang.preprocessor;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class MapUtil {
  private MapUtil() {
  }

  /**
   * Removes every entry of the map but the one under [keptKey]; with a null key the map is cleared.
   */
  static <K, V> void removeExcept(@NotNull Map<K, V> map, @Nullable K keptKey) {
    map.keySet().removeIf(key -> !key.equals(keptKey));
  }
}
