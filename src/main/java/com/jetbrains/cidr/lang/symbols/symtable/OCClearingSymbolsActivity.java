/*
 * Clears all file symbol tables and the caches that depend on symbols for a project, then records
 * the current project location hash in the building info. The clearing is handed to
 * invokeAndWaitSafely, and the indicator times it and logs the timing.
 */
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.OCBundle;
import com.jetbrains.cidr.lang.preprocessor.OCImportGraph;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;

import org.jetbrains.annotations.NotNull;

class OCClearingSymbolsActivity {
  public static void build(final @NotNull OCBuildingActivityProgressIndicator indicator,
                           final @NotNull OCInitialBuildingInfo userData) {
    indicator.checkCanceled();
    indicator.setText(OCBundle.message("symbol.table.activity.building.symbols"));
    indicator.setText2("");
    // Indeterminate because this step has no per-item progress to report.
    indicator.setIndeterminate(true);

    indicator.startTiming("Clearing symbols");

    OCSymbolTablesBuildingActivity.invokeAndWaitSafely(indicator, () -> {
      // Cancellation is checked again inside the queued action; if it was cancelled in the
      // meantime, nothing is cleared and no location hash is saved.
      if (indicator.isCanceled()) {
        return;
      }
      Project project = userData.getProject();
      FileSymbolTablesCache.getInstance(project).notifySymbolsUnloaded();
      FileSymbolTablesCache.getInstance(project).clearAllTables();
      FileSymbolTablesCache.getInstance(project).reparseCachedPsiFiles();
      clearAllSymbolDependentCaches(project);
      // save current project location hash
      userData.setLocationHash(project.getLocationHash());
    });

    indicator.logTiming();
  }

  /**
   * For every workspace configuration, resets the precompiled-context, symbol-table conformance
   * and root-header caches, then invalidates header-root and active-configuration data with null
   * passed as the excluded item.
   */
  private static void clearAllSymbolDependentCaches(final @NotNull Project project) {
    for (OCResolveConfiguration configuration : OCWorkspace.getInstance(project).getConfigurations()) {
      OCInclusionContext.onPrecompiledContextChange(configuration);
      OCInclusionContext.clearSymbolTableConformanceCache(configuration);
      OCImportGraph.invalidateRootHeadersCache(configuration);
    }
    OCInclusionContextUtil.invalidateHeaderRootAndActiveConfigurationForAllExcept(null, project);
  }
}
