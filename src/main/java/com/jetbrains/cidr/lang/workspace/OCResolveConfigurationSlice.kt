package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project

/**
 * The resolve configurations a choice is made among: the given ones, or all configurations of the workspace when none
 * are given.
 */
class OCResolveConfigurationSlice private constructor(private val configurations: Collection<OCResolveConfiguration>?) {
  fun contains(configuration: OCResolveConfiguration): Boolean = configurations?.contains(configuration) ?: true

  fun resolve(project: Project): Collection<OCResolveConfiguration> = configurations ?: OCWorkspace.getInstance(project).configurations

  companion object {
    @JvmStatic
    fun of(configurations: Collection<OCResolveConfiguration>?): OCResolveConfigurationSlice = OCResolveConfigurationSlice(configurations)
  }
}
