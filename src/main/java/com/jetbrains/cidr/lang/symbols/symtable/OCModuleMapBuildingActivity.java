/*
 * Builds module maps for header search roots restored from deserialized state, during the initial
 * building run. build hands the project and roots to buildRemainingModuleMaps, which does nothing
 * unless the module map cache should be built, and otherwise runs ModuleMapBuildingActivity inside
 * a timed event span.
 */
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapCache;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot;
import com.jetbrains.cidr.util.events.CidrEventSpan;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class OCModuleMapBuildingActivity {
  public static void build(@NotNull OCBuildingActivityProgressIndicator indicator, @NotNull OCInitialBuildingInfo userData) {
    // Throws NullPointerException if the building info holds no deserialized roots, so they must
    // be set before this runs.
    buildRemainingModuleMaps(userData.getProject(), indicator, Objects.requireNonNull(userData.getDeserializedHeadersSearchRoots()));
  }

  static void buildRemainingModuleMaps(@NotNull Project project,
                                       @NotNull OCBuildingActivityProgressIndicator indicator,
                                       @NotNull Set<HeadersSearchRoot> deserializedRoots) {
    if (!ModuleMapCache.shouldBuildCache()) {
      return;
    }
    try (CidrEventSpan ignored = new CidrEventSpan("moduleMaps", "buildRemaining", null)) {
      new ModuleMapBuildingActivity(project, indicator).buildModuleMaps(deserializedRoots);
    }
  }
}
