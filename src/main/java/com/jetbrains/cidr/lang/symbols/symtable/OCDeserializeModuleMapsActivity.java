/*
 * Clears the project's module map cache, then restores module maps from serialized data for every
 * header search root and records the resulting roots on the initial building info. Collecting the
 * roots and deserializing the maps are two timed phases. Each phase reports its progress text
 * through the indicator and runs inside its own event span.
 */
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.OCBundle;
import com.jetbrains.cidr.lang.modulemap.serialization.ModuleMapSerializationService;
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapCache;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot;
import com.jetbrains.cidr.util.events.CidrEventSpan;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class OCDeserializeModuleMapsActivity {

  public static void build(@NotNull OCBuildingActivityProgressIndicator indicator,
                           @NotNull OCInitialBuildingInfo userData) {

    Project project = userData.getProject();

    ModuleMapCache cache = ModuleMapCache.getInstance(project);

    // The reset runs before the cache-build check, so the cache ends up empty even when
    // deserialization is skipped.
    cache.reset();
    // The stored set is empty when cache building is disabled, because deserializeModuleMaps
    // returns early in that case.
    Set<HeadersSearchRoot> roots = deserializeModuleMaps(project, indicator);
    userData.setDeserializedHeadersSearchRoots(roots);
  }

  @NotNull
  static Set<HeadersSearchRoot> deserializeModuleMaps(@NotNull Project project,
                                                      @NotNull OCBuildingActivityProgressIndicator indicator) {

    // No roots are collected at all in this case, so the span and timing steps below never run.
    if (!ModuleMapCache.shouldBuildCache()) return Collections.emptySet();

    Set<HeadersSearchRoot> roots;
    try (CidrEventSpan ignored = new CidrEventSpan("moduleMaps", "getAllHeaderRootsForModuleMapBuilding", null)) {
      indicator.setText(OCBundle.message("loading.headers.search.roots"));
      indicator.startTiming(OCBundle.message("loading.headers.search.roots"));
      roots = OCHeaderMapLoadingActivity.getAllHeaderRoots(project, indicator, true);
      // Clears the secondary progress text left over from loading the roots, before the next phase
      // sets its own.
      indicator.setText2(null);
      indicator.logTiming();
    }

    // The span detail records the root count, for example "3 root(s)" when three roots were
    // collected.
    try (CidrEventSpan ignored = new CidrEventSpan("moduleMaps", "deserialize", roots.size() + " root(s)")) {
      indicator.setText(OCBundle.message("loading.module.maps"));
      indicator.startTiming("Loading Module Maps");
      indicator.setInterval(0, 0.1);
      Set<HeadersSearchRoot> deserialized = ModuleMapSerializationService.getInstance(project).deserializeModuleMaps(indicator, roots);
      indicator.setText2(null);
      indicator.logTiming();
      return deserialized;
    }
  }
}
