/*
 * Holds the indexer settings as plain fields that the constructor fills in one call and getters
 * expose. Nothing here checks ranges or ties settings together: a zero cache size, a negative
 * thread count, or modules switched off while a path is set all pass through unchanged.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

/**
 * The settings the clangd indexer runs with: where modules are cached and how big the cache is,
 * what it skips, how many threads it indexes and updates with, and whether it logs debug messages.
 */
public class ClionIndexerParams {
  private String modulesPath;
  private boolean skipBodies;
  private boolean skipImplicitInstantiations;
  /**
   * An int taken as given; no lower or upper bound is applied here.
   */
  private int modulesCacheMb;
  /**
   * Also unchecked, so zero or a negative count reaches the receiver exactly as passed.
   */
  private int indexingThreadsNum;
  private boolean restrictUpdatingThreads;
  private boolean showDebugMessages;
  /**
   * Kept apart from modulesPath; a path may be present while this is false.
   */
  private boolean useModules;

  /**
   * Five booleans sit among these parameters, so a call that swaps two of them still compiles.
   * Match arguments to this order when editing a caller.
   */
  public ClionIndexerParams(String modulesPath,
                            boolean skipBodies,
                            boolean skipImplicitInstantiations,
                            int modulesCacheMb,
                            int indexingThreadsNum,
                            boolean restrictUpdatingThreads,
                            boolean showDebugMessages,
                            boolean useModules) {
    this.modulesPath = modulesPath;
    this.skipBodies = skipBodies;
    this.skipImplicitInstantiations = skipImplicitInstantiations;
    this.modulesCacheMb = modulesCacheMb;
    this.indexingThreadsNum = indexingThreadsNum;
    this.restrictUpdatingThreads = restrictUpdatingThreads;
    this.showDebugMessages = showDebugMessages;
    this.useModules = useModules;
  }

  public String getModulesPath() {
    return modulesPath;
  }

  public boolean isSkipBodies() {
    return skipBodies;
  }

  public boolean isSkipImplicitInstantiations() {
    return skipImplicitInstantiations;
  }

  public int getModulesCacheMb() {
    return modulesCacheMb;
  }

  public int getIndexingThreadsNum() {
    return indexingThreadsNum;
  }

  public boolean isRestrictUpdatingThreads() {
    return restrictUpdatingThreads;
  }

  public boolean isShowDebugMessages() {
    return showDebugMessages;
  }

  public boolean isUseModules() {
    return useModules;
  }
}
