/*
 * Picks the resolve configuration to use for a project or file by asking
 * OCResolveConfigurationChooser extensions. Candidates for a file come from the PCH cache, else
 * from the workspace, else from OCHeaderConfigurationsProvider. They are wrapped in a slice and
 * offered first to each extension's preselected choice and, failing that, to the extensions'
 * suitable choice. findPreselectedOrAnyConfiguration falls back further to the smallest workspace
 * configuration.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.VirtualFile
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

object OCResolveConfigurations {
  @JvmStatic
  fun findPreselectedConfiguration(
    project: Project,
    configs: Collection<OCResolveConfiguration>?,
    scoreRef: Ref<Int>?
  ): OCResolveConfiguration? =
    findPreselectedConfiguration(project, OCResolveConfigurationSlice.of(configs), file = null, scoreRef = scoreRef)

  private fun findPreselectedConfiguration(
    project: Project,
    slice: OCResolveConfigurationSlice,
    file: VirtualFile?,
    scoreRef: Ref<Int>?
  ): OCResolveConfiguration? {
    // The score counts the extensions asked, including the one that answered: with three
    // extensions where the second answers, score is 2; if none answers, score is 3.
    var score = 0
    var result: OCResolveConfiguration? = null
    for (selector in OCResolveConfigurationChooser.EP_NAME.extensionList) {
      result = selector.selectPreselectedResolveConfiguration(project, slice, file)
      score++
      if (result != null) {
        break
      }
    }

    // The count is only reported when the caller passes a Ref.
    scoreRef?.set(score)
    return result
  }

  /** The preselected or suitable configuration; with none of those, any of the workspace's configurations (the least). */
  @JvmStatic
  fun findPreselectedOrAnyConfiguration(project: Project): OCResolveConfiguration? =
    findPreselectedOrSuitableConfiguration(project, configs = null).first ?: OCWorkspace.getInstance(project).configurations.minOrNull()

  @JvmStatic
  @JvmOverloads
  fun findPreselectedOrSuitableConfiguration(
    project: Project,
    configs: Collection<OCResolveConfiguration>?,
    file: VirtualFile? = null
  ): Pair<OCResolveConfiguration?, Boolean> {
    val slice = OCResolveConfigurationSlice.of(configs)
    val selectedConfiguration = findPreselectedConfiguration(project, slice, file, scoreRef = null)
    // The Boolean tells callers whether the result was preselected (true) or only suitable
    // (false); a false pair may still hold null.
    if (selectedConfiguration != null) return Pair.create(selectedConfiguration, true)
    return Pair.create(OCResolveConfigurationChooser.selectSuitableResolveConfiguration(project, slice), false)
  }

  @JvmStatic
  fun getPreselectedConfiguration(virtualFile: VirtualFile, project: Project): OCResolveConfiguration? {
    // Null when neither the file's targets nor the header provider give configurations.
    val configs = getAllBuildConfigurationsForIndexingOrNull(project, virtualFile)
    return findPreselectedOrSuitableConfiguration(project, configs, virtualFile).first
  }

  /**
   * Returns the configurations of the targets of [virtualFile], or else those given by [OCHeaderConfigurationsProvider];
   * `null` if both are empty.
   */
  @JvmStatic
  fun getAllBuildConfigurationsForIndexingOrNull(project: Project, virtualFile: VirtualFile): Collection<OCResolveConfiguration>? {
    val result = getAllBuildConfigurationsOfTargetsOfFile(virtualFile, project)

    if (!result.isEmpty()) return result

    val configurations = OCHeaderConfigurationsProvider.getInstance(project).getConfigurations(virtualFile)

    if (!configurations.isEmpty()) return configurations

    return null
  }

  @JvmStatic
  fun getAllBuildConfigurationsOfTargetsOfFile(virtualFile: VirtualFile, project: Project): Collection<OCResolveConfiguration> {
    // Configurations the PCH cache associates with this file take priority over the workspace's
    // per-file lookup.
    val configOfPch = OCPCHCache.getBuildConfigurationByPchFile(virtualFile, project)

    if (!configOfPch.isEmpty()) {
      return configOfPch
    }

    return OCWorkspace.getInstance(project).getConfigurationsForFile(virtualFile)
  }
}
