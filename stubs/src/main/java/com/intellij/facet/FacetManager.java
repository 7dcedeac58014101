// Stand-in for the host platform's FacetManager: the facets of a module (the stand-in module has none).
package com.intellij.facet;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;

public class FacetManager {
  private final Module module;

  private FacetManager(@NotNull Module module) {
    this.module = module;
  }

  public static @NotNull FacetManager getInstance(@NotNull Module module) {
    return new FacetManager(module);
  }

  public @NotNull Facet<?> @NotNull [] getAllFacets() {
    return new Facet<?>[0];
  }

  /** Facets added, removed or changed in a project's modules. */
  public static final com.intellij.util.messages.Topic<FacetManagerListener> FACETS_TOPIC =
    new com.intellij.util.messages.Topic<>(FacetManagerListener.class, com.intellij.util.messages.Topic.BroadcastDirection.TO_CHILDREN);
}
