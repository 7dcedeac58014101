// Stand-in for the host platform's FacetManagerListener: told when a module's facets change.
package com.intellij.facet;

import org.jetbrains.annotations.NotNull;

public interface FacetManagerListener {
  default void facetConfigurationChanged(@NotNull Facet<?> facet) {
  }
}
