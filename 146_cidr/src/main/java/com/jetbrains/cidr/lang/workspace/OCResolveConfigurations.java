/*
 * Chooses the resolve configuration to use for a project or a single file. Registered choosers are
 * asked first for a preselected configuration, and the shared suitable-configuration choice is the
 * fallback. Callers can tell which path answered from the boolean in the returned pair. A file's
 * candidate configurations come first from the PCH cache, then from the workspace, then from the
 * header configurations provider. If none of these has any, the candidate collection is null.
 */
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCResolveConfigurations {

  /**
   * Asks the registered {@link OCResolveConfigurationChooser}s in turn for a preselected configuration
   * and returns the first non-null answer, or null if none gives one.
   * The number of choosers asked is stored in {@code scoreRef} if it is given.
   */
  public static @Nullable OCResolveConfiguration findPreselectedConfiguration(@NotNull Project project,
                                                                              @Nullable Collection<OCResolveConfiguration> configs,
                                                                              @Nullable Ref<Integer> scoreRef) {
    int retriesCounter = 0;
    OCResolveConfiguration resolveConfig = null;
    
    // The slice is built once before the loop, and every chooser is handed that same slice.
    OCResolveConfigurationSlice slice = OCResolveConfigurationSlice.of(configs);
    List<OCResolveConfigurationChooser> selectors = OCResolveConfigurationChooser.EP_NAME.getExtensionList();

    // Choosers are asked in extension order, and the counter includes the chooser that answered.
    // For example, if the second of three choosers returns a configuration, the loop stops and the
    // count stored is 2.
    for (@SuppressWarnings("SSBasedInspection") var selector : selectors) {
      resolveConfig = selector.selectPreselectedResolveConfiguration(project, slice);

      retriesCounter++;

      if (resolveConfig != null) break;
    }

    if (scoreRef != null) scoreRef.set(retriesCounter);
    
    return resolveConfig;
  }
  
  public static @Nullable OCResolveConfiguration findPreselectedOrAnyConfiguration(@NotNull Project project) {
    // No file is known here, so null is passed as the candidate collection. The preselected flag
    // is dropped and only the configuration is returned.
    return findPreselectedOrSuitableConfiguration(project, null).first;
  }

  public static @NotNull Pair<OCResolveConfiguration, Boolean> findPreselectedOrSuitableConfiguration(@NotNull Project project,
                                                                                                      @Nullable Collection<OCResolveConfiguration> configs) {
    OCResolveConfiguration selectedConfiguration = findPreselectedConfiguration(project, configs, null);
    // A preselected answer is flagged true. Any result reached after this point comes from the
    // fallback and is flagged false.
    if (selectedConfiguration != null) return Pair.create(selectedConfiguration, true);

    // The fallback builds a fresh slice from the same candidate collection, which may be null.
    OCResolveConfigurationSlice slice = OCResolveConfigurationSlice.of(configs);
    
    return Pair.create(OCResolveConfigurationChooser.Companion
      .selectSuitableResolveConfiguration(project, slice), false);
  }

  public static @Nullable OCResolveConfiguration getPreselectedConfiguration(@NotNull VirtualFile virtualFile,
                                                                            @NotNull Project project) {
    // The candidates are null when the file has neither target configurations nor header
    // configurations.
    return findPreselectedOrSuitableConfiguration(project, getAllBuildConfigurationsForIndexingOrNull(project, virtualFile)).first;
  }

  public static @Nullable Collection<OCResolveConfiguration> getAllBuildConfigurationsForIndexingOrNull(@NotNull Project project,
                                                                                                        @NotNull VirtualFile virtualFile) {
    Collection<OCResolveConfiguration> result = getAllBuildConfigurationsOfTargetsOfFile(virtualFile, project);
    // Target configurations take precedence, so the header provider is consulted only when they
    // are empty.
    if (!result.isEmpty()) return result;

    Collection<OCResolveConfiguration> configurations = OCHeaderConfigurationsProvider.getInstance(project).getConfigurations(virtualFile);
    if (!configurations.isEmpty()) return configurations;

    // Callers get null rather than an empty collection when both sources come up empty.
    return null;
  }

  /**
   * @return possibly empty collection of build configurations for the given file
   */
  public static @NotNull Collection<OCResolveConfiguration> getAllBuildConfigurationsOfTargetsOfFile(@NotNull VirtualFile virtualFile,
                                                                                                     @NotNull Project project) {
    // Try find the proper build configuration by PCH cache if possible.

    Collection<OCResolveConfiguration> configOfPch = OCPCHCache.getBuildConfigurationByPchFile(virtualFile, project);
    // Once the PCH cache gives a non-empty result, the workspace is not consulted for this file.
    if (!configOfPch.isEmpty()) return configOfPch;

    // Otherwise fall back to the workspace configurations for the file.

    List<OCResolveConfiguration> configurations = OCWorkspace.getInstance(project).getConfigurationsForFile(virtualFile);
    return configurations;
  }
}
