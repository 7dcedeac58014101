/*
 * Keeps the last known map from each Xcode target to the Swift package products it depends on.
 * Each update call rebuilds that map from all the given projects. It publishes a workspace-changed
 * event on the message bus only when the new map differs from the stored one.
 */
package com.jetbrains.cidr.swiftpm.project

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.workspace.OCWorkspaceEventImpl
import com.jetbrains.cidr.lang.workspace.OCWorkspaceListener
import com.jetbrains.cidr.xcode.model.PBXProjectFile
import com.jetbrains.cidr.xcode.model.PBXTarget

internal class XcodeSwiftPackageTargetDependenciesTracker(project: Project) {
  private val subscriber = project.messageBus.syncPublisher(OCWorkspaceListener.TOPIC)

  /**
   * Null until the first update, so the first call always counts as a change and always publishes.
   */
  private var dependenciesState: Map<PBXTarget, Set<SwiftPackageDependency>>? = null

  fun update(projects: List<PBXProjectFile>) {
    val newDependenciesState = projects.flatMap {
      val project = it.projectObject
      project.targets.asSequence()
    }.map { target ->
      target to target.swiftPackageProductDependencies.mapNotNull {
        val name = it.productName
        val remotePackage = it.remotePackage
        name?.let { SwiftPackageDependency(name, remotePackage?.repositoryURL) }
      }.toSet()
    }.toMap()

    // Notify workspace listeners only when the package dependencies of some target changed
    if (newDependenciesState != dependenciesState) {
      dependenciesState = newDependenciesState

      // Event flags are fixed; a change in dependencies never sets the others.
      subscriber.workspaceChanged(OCWorkspaceEventImpl(true, false, false, false))
    }
  }

  /**
   * Data class equality on name and URL makes the map comparison above work.
   */
  private data class SwiftPackageDependency(val name: String, val remoteSwiftPackageUrl: String?)
}
