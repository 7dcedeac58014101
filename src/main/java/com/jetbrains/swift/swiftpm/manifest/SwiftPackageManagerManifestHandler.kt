/*
 * Copies one parsed package description into the shared workspace state. It records target and
 * product name maps, the manifest file, a build target with one build configuration per target, C
 * include directories, module maps and headers, system-target providers, and source roots. A
 * package counts as a system module when `pkgConfig` or `providers` is set; it then gets a
 * synthetic target and product, both named after the package. Source roots come from the roots
 * resolver, relative to the manifest's parent directory. Targets the resolver cannot place still
 * get build targets but no source root entry.
 */
package com.jetbrains.swift.swiftpm.manifest

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.swift.swiftpm.SwiftPackageManagerLog
import com.jetbrains.swift.swiftpm.SwiftPackageManagerTargetId
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.codeinsight.resolve.SwiftPackageManagerRootsResolver
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerBuildConfiguration
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerBuildTarget
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerBuildTarget.TargetType
import com.jetbrains.swift.swiftpm.project.SwiftPackageProject
import java.io.File

open class SwiftPackageManagerManifestHandler(
  val manifest: VirtualFile,
  val project: Project
) {
    open fun setUpTargets(state: SwiftPackageManagerWorkspace.State,
                     packageInfo: SwiftPackageManifest.Package,
                      swiftPackageProject: SwiftPackageProject) {
        // These are copies, so the synthetic target and product can be appended without changing
        // `packageInfo`.
        val ourTargets = packageInfo.targets.toMutableList()
        val ourProducts = packageInfo.products?.toMutableList() ?: mutableListOf()

        val isSystemModule = packageInfo.pkgConfig != null || packageInfo.providers != null
        if (isSystemModule) {
            val target = FakeTarget(packageInfo.name, packageInfo.providers ?: listOf())
            ourTargets += target

            val product = FakeProduct(packageInfo.name)
            ourProducts += product
        }

        // Each package name maps to the set of its target names, including the synthetic system
        // target when there is one.
        state.packageTargets += packageInfo.name to ourTargets.map(SwiftPackageManifest.Target::name).toSet()

        state.packageProducts += ourProducts.map { it.name to packageInfo.name }.toSet()
        // A synthetic product lists only the package name as its target, which is the synthetic
        // target's name.
        state.products += ourProducts.map { it.name to it.targets }.toMap()

        val rootsResolver = SwiftPackageManagerRootsResolver.getInstance(project)

        val manifestIO = VfsUtil.virtualToIoFile(manifest)
        state.manifests[packageInfo.name] = manifestIO
        state.targets += ourTargets.map { targetInfo ->
            val targetDir = rootsResolver.getSourceRoot(manifest.parent, targetInfo)
            // Lowercase `include` is checked first, then `Include`. Having either one is what
            // makes a target count as a C target.
            val includeDir = targetDir?.findChild("include") ?: targetDir?.findChild("Include")
            val isCTarget = includeDir != null

            val targetType = determineTargetType(targetInfo, targetDir, isCTarget, isSystemModule)

            val targetId = SwiftPackageManagerTargetId(packageInfo.name, targetInfo.name)
            // The system check comes first, so a system target that has an include directory gets
            // no C-target configuration.
            if (targetInfo.isSystem) {
                configureSystemTarget(state, targetId, targetInfo.providers)
            } else if (isCTarget) {
                // `includeDir` is non-null here, because `isCTarget` is true only when it was
                // found.
                configureCTarget(state, targetId, targetInfo, includeDir!!)
            }

            // The configuration list starts empty, and exactly one configuration is added below.
            val buildTarget = SwiftPackageManagerBuildTarget(targetId, project.name, targetInfo, manifestIO, mutableListOf(), targetType)
            val productPath = swiftPackageProject.getProductPath(targetInfo)
            // The build runs from the manifest's directory, with the product path and build root
            // supplied by the package project.
            val buildConfig = SwiftPackageManagerBuildConfiguration(buildTarget, manifestIO.parent, productPath, swiftPackageProject.buildRoot)
            buildTarget.buildConfigurations += buildConfig
            targetId to buildTarget
        }.toMap()

        state.sourceRoots += getTargetsSourceRoots(ourTargets, packageInfo)
    }

    private fun getTargetsSourceRoots(
      targets: List<SwiftPackageManifest.Target>,
      packageInfo: SwiftPackageManifest.Package
    ): List<Pair<File, SwiftPackageManagerTargetId>> {
        val rootsResolver = SwiftPackageManagerRootsResolver.getInstance(project)

        // Targets whose source root does not resolve are dropped, not mapped to null.
        return targets.mapNotNull { targetInfo ->
            val sourceRoot = rootsResolver.getSourceRoot(manifest.parent, targetInfo)
            if (sourceRoot != null) {
                val rootIO = VfsUtil.virtualToIoFile(sourceRoot)
                rootIO to SwiftPackageManagerTargetId(packageInfo.name, targetInfo.name)
            } else {
                null
            }
        }
    }

    /**
     * Test targets are checked first, and system targets are always libraries. Any other target is
     * an executable only if its directory holds `main.swift`, `main.cpp` or `main.c`. A null
     * directory fails all three checks and yields LIBRARY; for example, `Sources/App/main.c`
     * yields EXECUTABLE.
     */
    private fun determineTargetType(targetInfo: SwiftPackageManifest.Target,
                                    targetDir: VirtualFile?,
                                    isCTarget: Boolean,
                                    isSystemModule: Boolean): SwiftPackageManagerBuildTarget.TargetType {
        return when {
            targetInfo.isTest -> TargetType.TEST
            targetInfo.isSystem -> TargetType.LIBRARY
            else -> {
                // The missing-root log is skipped for C targets and system modules.
                if (targetDir == null && !isCTarget && !isSystemModule) {
                    SwiftPackageManagerLog.LOG.info("Source root for target '${targetInfo.name}' is null")
                }

                if (targetDir?.findChild("main.swift") == null &&
                    targetDir?.findChild("main.cpp") == null &&
                    targetDir?.findChild("main.c") == null
                ) TargetType.LIBRARY
                else TargetType.EXECUTABLE
            }
        }
    }

    private fun configureSystemTarget(state: SwiftPackageManagerWorkspace.State,
                                      targetId: SwiftPackageManagerTargetId,
                                      providers: List<SwiftPackageManifest.SystemPackageProvider>?) {
        state.systemTargetsIds.add(targetId)
        // Null providers are stored as an empty list, so every system target id has an entry.
        state.systemTargetsProviders[targetId] = providers?.toMutableList() ?: mutableListOf()
    }

    /**
     * An include directory's `module.modulemap` takes priority. Without one, a header named after
     * the module is used. Failing that, the only child is used if it is a `.h` file. For example,
     * an include directory holding just `Util.h` for module `Core` uses `Util.h`, while two
     * unmatched headers record nothing.
     */
    private fun configureCTarget(state: SwiftPackageManagerWorkspace.State,
                                 targetId: SwiftPackageManagerTargetId,
                                 targetInfo: SwiftPackageManifest.Target,
                                 includeDir: VirtualFile) {
        state.cTargetsIncludeDirs.add(VfsUtil.virtualToIoFile(includeDir))
        val moduleMap = includeDir.findChild("module.modulemap")
        if (moduleMap != null) {
            state.cTargetsModuleMaps[targetInfo.name] = VfsUtilCore.virtualToIoFile(moduleMap)
        } else {
            val header: VirtualFile? = includeDir.findChild("${targetId.moduleName}.h") ?: run {
                includeDir.children.singleOrNull()?.takeIf { it.extension == "h" }
            }
            if (header != null) {
                state.cTargetsHeaders[targetInfo.name] = VfsUtilCore.virtualToIoFile(header)
            }
        }
    }

    /**
     * A system target with no dependencies that is never a test. Its path follows the
     * `Sources/<name>` layout.
     */
    class FakeTarget(override val name: String,
                     override val providers: List<SwiftPackageManifest.SystemPackageProvider>)
        : SwiftPackageManifest.Target {
        override val isTest: Boolean = false
        override val isSystem: Boolean = true
        override val dependencies: List<SwiftPackageManifest.TargetDependency> = emptyList()
        override val path: @NlsSafe String
            get() = "Sources/${name}"
    }

    /**
     * A library-only product whose single target has its own name, which pairs it with the
     * `FakeTarget` of the same package.
     */
    class FakeProduct(override val name: String) : SwiftPackageManifest.Product {
        override val targets: List<String> = listOf(name)
        override val isLibrary: Boolean = true
        override val isExecutable: Boolean = false
    }



}
