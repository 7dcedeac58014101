/*
 * Turns the package's main manifest into package info through the execution helper, then records
 * its targets, products and source roots in the workspace state through the shared handler logic.
 * Before that shared logic runs, each declared target that has no source root gets a default one.
 * The package info is added to the state's main manifests only after target setup returns. The
 * constructor needs `SwiftPackageManifest.find` to return a manifest for the given directory, or
 * `!!` throws.
 */
package com.jetbrains.swift.swiftpm.manifest

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.codeinsight.resolve.SwiftPackageManagerRootsResolver
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerExecutionHelper
import com.jetbrains.swift.swiftpm.project.SwiftPackageProject

class SwiftPackageManagerMainManifestHandler(projectOrManifestDir: VirtualFile,
                                             project: Project) : SwiftPackageManagerManifestHandler(SwiftPackageManifest.find(projectOrManifestDir)!!, project) {
    fun adoptManifest(state: SwiftPackageManagerWorkspace.State,
                      progressIndicator: ProgressIndicator,
                      swiftPackageProject: SwiftPackageProject) {
        val execHelper = SwiftPackageManagerExecutionHelper.getInstance()
        val packageInfo = execHelper.resolveProjectInfo(project, manifest, progressIndicator)

        setUpTargets(state, packageInfo, swiftPackageProject)
        // This runs after `setUpTargets`, so if setup throws, the package is never listed as a
        // main manifest.
        state.packageMainManifests += packageInfo
    }

    override fun setUpTargets(
      state: SwiftPackageManagerWorkspace.State,
      packageInfo: SwiftPackageManifest.Package,
      swiftPackageProject: SwiftPackageProject
    ) {
        // Roots are created before the superclass call because `super.setUpTargets` looks up each
        // target's source root. A target still without a root would get a null directory, be typed
        // as a library and be left out of `sourceRoots`.
        packageInfo.targets.forEach(::createTargetSourceRootIfNeeded)
        super.setUpTargets(state, packageInfo, swiftPackageProject)
    }

    private fun createTargetSourceRootIfNeeded(targetInfo: SwiftPackageManifest.Target) {
        val rootsResolver = SwiftPackageManagerRootsResolver.getInstance(project)
        if (rootsResolver.getSourceRoot(manifest.parent, targetInfo) == null) {
            // This blocks the calling thread until creation finishes on the application's dispatch
            // thread, so the new root exists before the lookups that follow.
            ApplicationManager.getApplication().invokeAndWait {
                rootsResolver.createDefaultSourceRoot(manifest.parent, targetInfo)
            }
        }
    }

}
