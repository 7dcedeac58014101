/*
 * Models a Swift package whose only root is the opened directory, with build output in a .build
 * folder inside it. The companion create builds it from the project's base directory and returns
 * null when there is none. Dependency resolution is handed to StandaloneSwiftPackageProjectTasks,
 * executable paths are taken from the debug folder under buildRoot, and root collection adds any
 * Xcode project or workspace bundles found directly inside the package roots to the excluded
 * folders.
 */
package com.jetbrains.swift.swiftpm.project

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer
import com.jetbrains.swift.swiftpm.actions.StandaloneSwiftPackageProjectTasks
import com.jetbrains.swift.swiftpm.actions.SwiftPackageManagerResolveListener
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest
import java.io.File

/**
 * Swift package project that is directly controlled by SPM.
 */
class StandaloneSwiftPackageProject private constructor(
    project: Project,
    projectDir: VirtualFile,
    buildDir: File
) :
    SwiftPackageProject(project, projectDir, setOf(projectDir), buildDir) {
    override fun resolveDependencies(
        swiftPackageResolveListener: SwiftPackageManagerResolveListener,
        progressIndicator: ProgressIndicator
    ) {
        StandaloneSwiftPackageProjectTasks.resolveDependencies(project, swiftPackageResolveListener, progressIndicator)
    }

    private val productExtension: String
        get() = if (SystemInfo.isWindows) ".exe" else ""

    override fun getProductPath(targetInfo: SwiftPackageManifest.Target): File {
        // For a target named App this gives buildRoot/debug/App, or buildRoot/debug/App.exe on
        // Windows.
        return File(buildRoot, "debug/${targetInfo.name}$productExtension")
    }

    override val resolvedPackageFile: File? get() {
        val file = File(VfsUtil.virtualToIoFile(projectDir), "Package.resolved")
        // Returns null when Package.resolved is missing or is a directory rather than a regular
        // file.
        return if (file.isFile) file else null
    }

    override fun collectRootsInfo(info: OCRootsSynchronizer.RootsInfo) {
        // The base class entries come first, and the Xcode bundles are then added to the same
        // excluded set.
        super.collectRootsInfo(info)
        val excludeFolders = info.explicitExcludeFolders
        // Only the direct children of each root are scanned, and a root whose children are null
        // adds nothing.
        excludeFolders.addAll(swiftPackageRoots
            .flatMap { it.children?.map { VfsUtil.virtualToIoFile(it) } ?: emptyList() }
            .filter {
                it.exists() && (FileUtil.extensionEquals(it.absolutePath, "xcodeproj") ||
                        FileUtil.extensionEquals(it.absolutePath, "xcworkspace"))
            }
        )
    }

    companion object {
        fun create(project: Project): StandaloneSwiftPackageProject? =
            project.baseDir?.let {
                val buildDir = File(VfsUtil.virtualToIoFile(it), ".build")
                StandaloneSwiftPackageProject(project, it, buildDir)
            }
    }
}
