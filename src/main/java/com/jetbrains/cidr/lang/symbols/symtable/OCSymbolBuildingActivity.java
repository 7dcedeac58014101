/*
 * Builds symbol tables in two passes during the initial building run, then reports that symbols
 * are loaded. The first pass indexes source files; outside COMPACT mode it skips files that
 * already have non-fallback tables. The second pass covers every file in the full set still
 * lacking such a table. Both passes share one progress indicator, whose range from the loaded
 * fraction to the saving fraction is split between them by weighted file counts.
 */
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.OCBundle;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.util.events.CidrEventSpan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class OCSymbolBuildingActivity {
  public static void build(@NotNull OCBuildingActivityProgressIndicator indicator,
                           @NotNull OCInitialBuildingInfo userData) {
    Project project = userData.getProject();
    FileSymbolTablesCache cache = FileSymbolTablesCache.getInstance(project);
    OCSymbolTablesBuildingActivity.Mode mode = userData.getMode();

    // Copied snapshot of the cached files; it only decides whether the progress text says building
    // or updating.
    Collection<VirtualFile> loadedFiles = new ArrayList<>(cache.getCachedFiles());

    indicator.checkCanceled();
    indicator.setText(loadedFiles.isEmpty() ? OCBundle.message("symbol.table.activity.building.symbols")
                                            : OCBundle.message("symbol.table.activity.updating.symbols"));
    indicator.startTiming("Building symbols");

    List<VirtualFile> sourceFiles = Objects.requireNonNull(userData.getSourceFiles());
    Collection<VirtualFile> allFiles = Objects.requireNonNull(userData.getAllFiles());

    final double savingFraction = Objects.requireNonNull(userData.getSavingFraction());
    List<VirtualFile> sourceFilesToIndex;
    if (mode == OCSymbolTablesBuildingActivity.Mode.COMPACT) {
      sourceFilesToIndex = sourceFiles;
    } else {
      Set<VirtualFile> filesWithOwnTables =
        new HashSet<>(cache.getFilesWithNonFallbackTables(false));
      sourceFilesToIndex = ContainerUtil.findAll(sourceFiles, file -> !filesWithOwnTables.contains(file));
    }

    @NonNls final String buildFilesDescription = sourceFilesToIndex.size() + " source files";
    OCLog.LOG.info("Building symbols for " + buildFilesDescription);

    try (CidrEventSpan ignored = new CidrEventSpan("symbols", "processBuildFiles", buildFilesDescription)) {
      // headers are weighted lower than source files when splitting the progress range
      double sourcePart = sourceFilesToIndex.size();
      // Each file beyond the source list weighs a fifth of a source file, so 80 sources to index
      // and 100 other files give weights of 80 and 20.
      double headerWithoutTablesCount = allFiles.size() - sourceFiles.size();
      double headersPart = headerWithoutTablesCount * 0.2;

      double loadedFraction = Objects.requireNonNull(userData.getLoadedFraction());
      // With loaded 0.1 and saving 0.9, the source pass ends at 0.1 + 0.8 * 80/100 = 0.74.
      // Math.max keeps the divisor at least 1, so when both weights are zero the pass ends at
      // loadedFraction.
      double sourceFraction =
        loadedFraction + (savingFraction - loadedFraction) * (sourcePart / Math.max(sourcePart + headersPart, 1));

      OCSymbolTableBuilder builder = new OCSymbolTableBuilder(project, indicator, sourceFilesToIndex, false);
      builder.processBuildFiles(loadedFraction, sourceFraction);
    }
    indicator.checkCanceled();

    // build tables for the remaining files that have no own tables yet
    Collection<VirtualFile> headersWithoutTables = new HashSet<>(allFiles);
    // Queried after the first pass, so files that pass just gave tables drop out here. The flag
    // passed depends on COMPACT mode.
    headersWithoutTables.removeAll(cache.getFilesWithNonFallbackTables(
      mode == OCSymbolTablesBuildingActivity.Mode.COMPACT));

    @NonNls final String headerFilesDescription = headersWithoutTables.size() + " unused headers";
    OCLog.LOG.info("Building symbols for " + headerFilesDescription);

    try (CidrEventSpan ignored = new CidrEventSpan("symbols", "processBuildFiles", headerFilesDescription)) {
      OCSymbolTableBuilder builder = new OCSymbolTableBuilder(project, indicator, headersWithoutTables, true);
      // Starts from wherever the first pass left the indicator, so progress runs on without a gap
      // up to savingFraction.
      builder.processBuildFiles(indicator.getFraction(), savingFraction);
      indicator.logTiming();
    }

    // Called only after both passes have finished.
    OCSymbolTablesBuildingActivity.getInstance(project).notifySymbolsAreLoadedAndReparseCachedFiles(indicator);
  }
}
