/*
 * Prepares module maps at the start of building by emptying the project's module map cache,
 * loading every headers search root, and deserializing stored module maps for those roots. The set
 * of roots that were actually deserialized is stored on the initial building info. Both loading
 * steps are timed, traced in event spans and reported on the shared progress indicator.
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

  /**
   * Resets the module map cache and loads serialized module maps,
   * remembering the headers search roots that were deserialized. May perform I/O.
   */
  public static void build(@NotNull OCBuildingActivityProgressIndicator indicator,
                           @NotNull OCInitialBuildingInfo userData) {
    final Project project = userData.getProject();
    // The cache is reset even when caching is disabled and deserialization is skipped.
    ModuleMapCache.getInstance(project).reset();

    userData.setDeserializedHeadersSearchRoots(deserializeModuleMaps(userData, indicator));
  }

  @NotNull
  static Set<HeadersSearchRoot> deserializeModuleMaps(@NotNull OCInitialBuildingInfo info,
                                                      @NotNull OCBuildingActivityProgressIndicator indicator) {
    // With caching disabled, no roots are loaded and the empty set means that no root counts as
    // deserialized.
    if (!ModuleMapCache.shouldBuildCache()) return Collections.emptySet();

    final Project project = info.getProject();
    final Set<HeadersSearchRoot> roots;
    try (CidrEventSpan ignored = new CidrEventSpan("moduleMaps", "getAllHeaderRootsForModuleMapBuilding", null)) {
      indicator.setText(OCBundle.message("loading.headers.search.roots"));
      indicator.startTiming(OCBundle.message("loading.headers.search.roots"));
      roots = OCHeaderMapLoadingActivity.getAllHeaderRoots(project, indicator, true);
      // Clears the secondary text left behind by root loading before the timing is logged.
      indicator.setText2(null);
      indicator.logTiming();
    }

    try (CidrEventSpan ignored = new CidrEventSpan("moduleMaps", "deserialize", roots.size() + " root(s)")) {
      indicator.setText(OCBundle.message("loading.module.maps"));
      indicator.startTiming("Loading Module Maps");

      // Deserialization reports within 0 to 0.1, which is where the module map building pass
      // starts its progress.
      indicator.setInterval(0., 0.1);

      Set<HeadersSearchRoot> deserializedHeadersSearchRoots =
        ModuleMapSerializationService.getInstance(project).deserializeModuleMaps(indicator, roots);
      indicator.setText2(null);
      indicator.logTiming();
      return deserializedHeadersSearchRoots;
    }
  }
}
