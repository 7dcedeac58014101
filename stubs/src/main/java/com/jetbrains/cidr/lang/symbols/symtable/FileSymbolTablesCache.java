// Stand-in for the C/C++ language engine's FileSymbolTablesCache: no symbol tables are built here; they count as loaded once the building activity finished.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class FileSymbolTablesCache {
  private final Project myProject;

  protected FileSymbolTablesCache(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull FileSymbolTablesCache getInstance(@NotNull Project project) {
    return new FileSymbolTablesCache(project);
  }

  /** Loaded once the project's symbol building finished (tests may force it). */
  public static boolean areSymbolsLoaded(@NotNull Project project) {
    OCSymbolTablesBuildingActivity building = project.getService(OCSymbolTablesBuildingActivity.class);
    return ourSymbolsLoadedInTests || building != null && building.areSymbolsLoaded();
  }

  public boolean isUpToDate() {
    return false;
  }

  public void ensurePendingFilesProcessed() {
  }

  public boolean areSymbolsLoaded() {
    return areSymbolsLoaded(myProject);
  }

  /** Writes the statistics of the loaded symbol tables; none are loaded here, so nothing is written. */
  public void dumpStats(@NotNull java.io.PrintWriter out) {
    out.flush();
  }

  /** Writes the statistics of the tables built for one file; none are built here, so nothing is written. */
  public void dumpTablePackStats(@NotNull com.intellij.openapi.vfs.VirtualFile file, @NotNull java.io.PrintWriter out) {
    out.flush();
  }

  /** The tables built for [file] in all its contexts; none are built here. */
  public @NotNull java.util.Collection<FileSymbolTable> allTablesForFile(@NotNull com.intellij.openapi.vfs.VirtualFile file) {
    return java.util.Collections.emptyList();
  }

  /** The files whose symbol tables are cached; none are, here. */
  public @NotNull java.util.Collection<com.intellij.openapi.vfs.VirtualFile> getCachedFiles() {
    return java.util.Collections.emptyList();
  }

  /** Drops the cached tables of the given include files so they are built again; none are cached here. */
  public void invalidateDirtyIncludeFiles(@NotNull java.util.Collection<? extends com.intellij.openapi.vfs.VirtualFile> files) {
  }

  /** Asks for the files' symbols to be built; without the language engine nothing is built. */
  public void addFilesToCache(@NotNull java.util.Collection<? extends com.intellij.openapi.vfs.VirtualFile> files) {
  }

  public void removeFilesFromCache(@NotNull java.util.Collection<? extends com.intellij.openapi.vfs.VirtualFile> files) {
  }

  public void removeAllChildrenFromCache(@org.jetbrains.annotations.Nullable com.intellij.openapi.vfs.VirtualFile root) {
  }

  /** Marks the include files of those paths dirty so their symbols are built again; none are built here. */
  public void invalidateDirtyIncludes(@NotNull java.util.Set<String> paths) {
  }

  /** As above; {@code rebuildNow} asks for the rebuild to start at once. */
  public void invalidateDirtyIncludes(@NotNull java.util.Set<String> paths, boolean rebuildNow) {
    invalidateDirtyIncludes(paths);
  }

  /** What symbol tables tests build. */
  public static final class SymbolsProperties {
    public enum SymbolsKind { NO_SYMBOLS, ONLY_USED, ALL_INCLUDING_UNUSED_SYSTEM_HEADERS }

    private final SymbolsKind myKind;
    private final boolean myBuildIncludedFiles;
    private final boolean myBuildSourceFiles;

    public SymbolsProperties(@NotNull SymbolsKind kind, boolean buildIncludedFiles, boolean buildSourceFiles) {
      myKind = kind;
      myBuildIncludedFiles = buildIncludedFiles;
      myBuildSourceFiles = buildSourceFiles;
    }

    public @NotNull SymbolsKind getKind() {
      return myKind;
    }

    public static final SymbolsProperties NO_SYMBOLS = new SymbolsProperties(SymbolsKind.NO_SYMBOLS, false, false);
  }

  private static SymbolsProperties ourTestProperties = new SymbolsProperties(SymbolsProperties.SymbolsKind.NO_SYMBOLS, false, false);

  /** Sets what tests build and gives back what was set before. */
  public static @org.jetbrains.annotations.Nullable SymbolsProperties setShouldBuildTablesInTests(@org.jetbrains.annotations.Nullable SymbolsProperties properties) {
    SymbolsProperties previous = ourTestProperties;
    ourTestProperties = properties;
    return previous;
  }

  private static volatile boolean ourSymbolsLoadedInTests;

  /** Makes tests see the symbols as loaded, whether or not they were built. */
  public static void forceSymbolsLoadedInTests(boolean loaded) {
    ourSymbolsLoadedInTests = loaded;
  }

  /** Symbols are not built here, so a file given to the cache has nothing to load. */
  public void addFileToCache(@NotNull com.intellij.openapi.vfs.VirtualFile file) {
  }

  private static final com.intellij.openapi.util.SimpleModificationTracker OUT_OF_BLOCK_TRACKER = new com.intellij.openapi.util.SimpleModificationTracker();

  /** Counts the changes outside function bodies, which change the tables; nothing here counts them up. */
  public @NotNull com.intellij.openapi.util.ModificationTracker getOutOfBlockModificationTracker() {
    return OUT_OF_BLOCK_TRACKER;
  }

  /** Tells the listeners the loaded symbols are gone; none are loaded here. */
  public void notifySymbolsUnloaded() {
  }

  /** Drops every cached table; none are cached here. */
  public void clearAllTables() {
  }

  /** Reparses the open files whose trees were built over the old tables; none were, here. */
  public void reparseCachedPsiFiles() {
  }

  /** The files that have tables of their own (not borrowed from an including file); none are built here. */
  public @NotNull java.util.Collection<com.intellij.openapi.vfs.VirtualFile> getFilesWithNonFallbackTables(boolean compact) {
    return java.util.Collections.emptyList();
  }

  /** How many threads build symbol tables at once: one per processor. */
  public static int getIndexingThreadCount() {
    return Runtime.getRuntime().availableProcessors();
  }
}
