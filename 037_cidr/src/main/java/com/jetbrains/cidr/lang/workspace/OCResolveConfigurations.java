/*
 * Picks the resolve configurations that apply to a source or header file, and the single
 * configuration preselected among several. Preselection asks the project's resolve-context
 * settings first, then the configuration chosen by a run configuration (or the closest match to
 * it), and finally takes the minimum of the candidates. For indexing, configurations tied to a
 * precompiled header or to the file's own targets win. Otherwise headers are matched to
 * configurations through a cached scan of every configuration's header search roots, which is
 * rebuilt when the workspace's configuration, source-file or compiler-settings trackers change.
 */
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.PlatformUtils;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.cidr.lang.modulemap.AllowedModules;
import com.jetbrains.cidr.lang.settings.OCResolveContextSettings;
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.MSVCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.NVCCCompilerKind;
import com.jetbrains.cidr.lang.workspace.headerRoots.AppleFramework;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRootProcessor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCResolveConfigurations {
  /**
   * The score starts at the value the settings report and is raised by one for each fallback step.
   * With a settings score of s, an exact run match gives s+1, a closest-match substitute gives
   * s+2, and no run selection gives s+1 with a null result.
   */
  public static @Nullable OCResolveConfiguration findPreselectedConfiguration(@NotNull Project project, @NotNull Collection<OCResolveConfiguration> configs, @Nullable Ref<Integer> scoreRef) {
    final OCResolveContextSettings settings = OCResolveContextSettings.getInstance(project);
    Pair<OCResolveConfiguration, Integer> fromSettings = settings.findPriorityConfiguration(configs);
    OCResolveConfiguration result = fromSettings.first;
    int score = fromSettings.second;

    if (result == null) {
      ++score;

      final OCResolveConfiguration selectedByRun = OCWorkspaceRunConfigurationListener.getSelectedResolveConfiguration(project);
      if (selectedByRun != null) {
        if (configs.contains(selectedByRun)) {
          result = selectedByRun;
        }
        else {
          ++score;
          result = OCResolveConfigurationSelector.findClosestConfiguration(selectedByRun, configs);
        }
      }
    }

    if (scoreRef != null) {
      scoreRef.set(score);
    }

    return result;
  }

  /**
   * The Boolean is true only when preselection succeeded. Otherwise it is the natural-order
   * minimum of the candidates, or null with false when the collection is empty.
   */
  public static @NotNull Pair<OCResolveConfiguration, Boolean> findPreselectedOrSuitableConfiguration(@NotNull Project project, @NotNull Collection<OCResolveConfiguration> configs) {
    final OCResolveConfiguration selectedConfiguration = findPreselectedConfiguration(project, configs, null);
    if (selectedConfiguration != null) {
      return Pair.create(selectedConfiguration, true);
    }

    return Pair.create(configs.isEmpty() ? null : Collections.min(configs), false);
  }

  public static @Nullable OCResolveConfiguration doGetPreselectedConfiguration(final @NotNull VirtualFile virtualFile,
                                                                               @NotNull Project project) {
    // Preselects among the same candidates that indexing would use for this file.
    return findPreselectedOrSuitableConfiguration(project, getAllBuildConfigurationsForIndexing(virtualFile, project)).first;
  }

  public static @NotNull Collection<OCResolveConfiguration> getAllBuildConfigurationsOfTargetsOfFile(@NotNull VirtualFile virtualFile,
                                                                                                     @NotNull Project project) {
    // Configurations found through the precompiled-header cache replace the workspace's per-file
    // lookup whenever there are any.
    final Collection<OCResolveConfiguration> configOfPch = OCPCHCache.getBuildConfigurationByPchFile(virtualFile, project);
    if (!configOfPch.isEmpty()) {
      return configOfPch;
    }

    return OCWorkspace.getInstance(project).getConfigurationsForFile(virtualFile);
  }

  /**
   * Fallback order: the file's own targets, then the configurations whose scanned header roots
   * contain it, then every workspace configuration. For example, a header found only under the
   * roots of configurations A and B yields both when the flag is on, and only the preselected one
   * of the two when it is off. Outside the first two cases at most one configuration is returned.
   */
  public static @NotNull Collection<OCResolveConfiguration> getAllBuildConfigurationsForIndexing(@NotNull VirtualFile virtualFile,
                                                                                                 @NotNull Project project) {
    Collection<OCResolveConfiguration> result = getAllBuildConfigurationsOfTargetsOfFile(virtualFile, project);
    if (!result.isEmpty()) {
      return result;
    }

    Collection<OCResolveConfiguration> configurations = getConfigurationsToIndexForHeaderFile(project, virtualFile);

    if (ourBuildHeaderSymbolsForAllConfigurations && !configurations.isEmpty()) {
      return configurations;
    }

    // When no scanned root holds the file, preselection runs over every workspace configuration
    // instead.
    if (ContainerUtil.isEmpty(configurations)) {
      configurations = OCWorkspace.getInstance(project).getConfigurations();
    }

    OCResolveConfiguration preselected = findPreselectedOrSuitableConfiguration(project, configurations).first;
    // A null preselection (no configurations at all) becomes an empty list.
    return ContainerUtil.createMaybeSingletonList(preselected);
  }

  private static @NotNull Collection<OCResolveConfiguration> getConfigurationsToIndexForHeaderFile(@NotNull Project project, @NotNull VirtualFile file) {
    return HeaderFilesToBuildSymbolsProvider.get(project).get(file);
  }

  /**
   * Overrides the system-property default for later calls. The cached header map itself does not
   * depend on this flag.
   */
  @ApiStatus.Internal
  public static void setBuildHeaderSymbolsForAllConfigurations(boolean buildHeaderSymbolsForAllConfigurations) {
    ourBuildHeaderSymbolsForAllConfigurations = buildHeaderSymbolsForAllConfigurations;
  }

  /**
   * Every supported header found while scanning the search roots, whatever configurations it maps
   * to.
   */
  public static @NotNull Collection<VirtualFile> getHeaderFilesToBuildSymbols(@NotNull Project project) {
    return HeaderFilesToBuildSymbolsProvider.get(project).keySet();
  }

  /**
   * Boolean.parseBoolean gives false when the property is absent.
   */
  private static boolean ourBuildHeaderSymbolsForAllConfigurations = Boolean.parseBoolean(System.getProperty("cidr.build.header.symbols.for.all.configurations"));

  public static final class HeaderFilesToBuildSymbolsProvider implements CachedValueProvider<MultiMap<VirtualFile, OCResolveConfiguration>> {
    private final @NotNull Project myProject;

    private HeaderFilesToBuildSymbolsProvider(@NotNull Project project) {
      myProject = project;
    }

    @Override
    public @NotNull Result<MultiMap<VirtualFile, OCResolveConfiguration>> compute() {
      // Framework search roots are scanned only when PlatformUtils.isAppCode() is true.
      boolean skipFrameworks = !PlatformUtils.isAppCode();

      // A set-backed MultiMap stores each header/configuration pair once, even when several
      // compiler settings lead to the same header.
      MultiMap<VirtualFile, OCResolveConfiguration> headerConfigs = MultiMap.createSet();

      // Headers found per root are shared across configurations, so a root used by many
      // configurations is walked only once. Later configurations are just added to the cached
      // headers.
      Map<HeadersSearchRoot, Set<VirtualFile>> scannedRootHeaders = CollectionFactory.createSmallMemoryFootprintMap();

      final AllowedModules allowedModules = AllowedModules.Companion.getAllowedModules();
      final OCModuleMapConfigurations moduleMaps = OCModuleMapConfigurations.getInstance(myProject);

      Set<HeadersSearchRoot> alreadySeenRootInConfig = new HashSet<>();

      for (OCResolveConfiguration config : OCWorkspace.getInstance(myProject).getConfigurations()) {
        ProgressManager.checkCanceled();

        // Reset for each configuration; it only removes repeats among the compiler settings of one
        // configuration.
        alreadySeenRootInConfig.clear();

        config.getAllCompilerSettings().forEach(settings -> {
          ProgressManager.checkCanceled();

          // MSVC-style compilers (and NVCC on Windows) are not scanned for headers
          if (settings.getCompilerKind() == MSVCCompilerKind.INSTANCE
              || settings.getCompilerKind() == ClangClCompilerKind.INSTANCE
              || settings.getCompilerKind() == NVCCCompilerKind.INSTANCE && SystemInfo.isWindows) return;

          List<HeadersSearchRoot> roots = settings.getHeadersSearchRoots().getAllRoots();

          for (HeadersSearchRoot eachRoot : roots) {
            ProgressManager.checkCanceled();

            if (!alreadySeenRootInConfig.add(eachRoot)) continue;

            // Reuses an earlier walk of this root, which also covers roots whose walk found no
            // headers.
            if (scannedRootHeaders.containsKey(eachRoot)) {
              for (VirtualFile f : scannedRootHeaders.get(eachRoot)) {
                ProgressManager.checkCanceled();

                headerConfigs.putValue(f, config);
              }
              continue;
            }

            // Skipped framework roots are never recorded in the cache, so this check repeats for
            // every configuration that lists them.
            if (skipFrameworks && moduleMaps.isFrameworkSearchRoot(eachRoot)) continue;

            Set<VirtualFile> headers = CollectionFactory.createSmallMemoryFootprintSet();
            // The set filters files reported twice within one root, for example a framework public
            // header that module maps also provide, before they are cached.
            processHeadersInRoot(eachRoot, moduleMaps, allowedModules, header -> {
              if (OCSupportedFileChecker.isSupported(myProject, header)) {
                if (headers.add(header)) {
                  headerConfigs.putValue(header, config);
                }
              }
            });

            scannedRootHeaders.put(eachRoot, headers);
          }
        });
      }

      OCWorkspaceModificationTrackers trackers = OCWorkspace.getInstance(myProject).getModificationTrackers();

      // An empty result is swapped for the shared empty MultiMap. The value stays valid until any
      // of the three trackers changes.
      Result<MultiMap<VirtualFile, OCResolveConfiguration>> result = Result
        .create(headerConfigs.isEmpty() ? MultiMap.empty() : headerConfigs,
                trackers.getResolveConfigurationsTracker(), trackers.getSourceFilesTracker(), trackers.getCompilerSettingsTracker());
      return result;
    }

    /**
     * A framework with public headers listed by the module maps contributes just those headers and
     * its contents are not walked. Any other framework is descended into, and every non-directory
     * file reaches the processor. After the walk, the module maps may supply further public
     * headers for the root, so the processor can see the same file more than once.
     */
    private static void processHeadersInRoot(@NotNull HeadersSearchRoot eachRoot,
                                             @NotNull OCModuleMapConfigurations moduleMaps,
                                             @NotNull AllowedModules allowedModules,
                                             @NotNull Consumer<? super VirtualFile> processor) {
      eachRoot.processChildren(new HeadersSearchRootProcessor() {
        @Override
        public @NotNull HeadersSearchRootProcessor.FrameworkResult processFramework(@NotNull AppleFramework framework) {
          ProgressManager.checkCanceled();

          List<VirtualFile> publicHeadersToInclude = moduleMaps.getPublicHeadersToInclude(framework);

          if (publicHeadersToInclude.isEmpty()) {
            return FrameworkResult.PROCESS_CHILDREN;
          }

          publicHeadersToInclude.forEach(processor);

          return FrameworkResult.SKIP_CHILDREN;
        }

        @Override
        public boolean process(@NotNull VirtualFile file) {
          ProgressManager.checkCanceled();

          if (!file.isDirectory()) {
            processor.accept(file);
          }

          // Returning true keeps the traversal going, so the whole root is visited.
          return true;
        }
      });

      moduleMaps.providePublicHeadersForRoot(eachRoot, allowedModules, processor);
    }

    /**
     * The cached value is stored on the project under this key, so a project has one map.
     */
    private static final @NotNull Key<CachedValue<MultiMap<VirtualFile, OCResolveConfiguration>>> KEY = Key.create("LIBRARY_FILES_KEY");

    static @NotNull MultiMap<VirtualFile, OCResolveConfiguration> get(@NotNull Project project) {
      final CachedValuesManager cachedValuesManager = CachedValuesManager.getManager(project);
      // The final false means the returned map itself is not tracked as a dependency. Only the
      // trackers given in compute invalidate it.
      return cachedValuesManager.getCachedValue(project, KEY, new HeaderFilesToBuildSymbolsProvider(project), false);
    }
  }
}
