// Stand-in for the sourceglider data-flow engine's ManagerInstancesProvider (the engine's BDD and relation managers of one run).
package com.jetbrains.sourceglider;

import com.jetbrains.sourceglider.contextSensitive.DFATuple;

import java.util.List;
import java.util.Map;

public interface ManagerInstancesProvider {
  /** The tuples of every relation of the run, by relation name; none without the engine. */
  default Map<String, List<DFATuple>> getAllTuples() {
    return Map.of();
  }
}
