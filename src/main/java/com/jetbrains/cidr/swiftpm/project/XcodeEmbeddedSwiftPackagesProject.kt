/*
 * Builds a Swift package project model for packages embedded in an Xcode project or workspace. The
 * companion's create scans each PBX project's references and each workspace item for local package
 * directories, and collects the remote package references it finds. It returns null when it finds
 * neither. Once built, the instance resolves dependencies in two steps: it waits on the Xcode
 * build framework, then runs xcodebuild -resolvePackageDependencies, pointing derived data at the
 * parent of the workspace derived-data directory. It also reads Package.resolved from the
 * workspace's shared data.
 */
package com.jetbrains.cidr.swiftpm.project

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.externalSystem.service.ImportCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.toolchains.CidrToolsUtil
import com.jetbrains.cidr.xcode.XcodeBase
import com.jetbrains.cidr.xcode.XcodeBuildFramework
import com.jetbrains.cidr.xcode.XcodeBuildService
import com.jetbrains.cidr.xcode.model.PBXFileReference
import com.jetbrains.cidr.xcode.model.PBXProjectFile
import com.jetbrains.cidr.xcode.model.PBXReference
import com.jetbrains.cidr.xcode.model.XCRemoteSwiftPackageReference
import com.jetbrains.cidr.xcode.model.XCWorkspaceFile
import com.jetbrains.cidr.xcode.model.XCWorkspaceGroupItem
import com.jetbrains.cidr.xcode.model.XCWorkspaceItem
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import com.jetbrains.swift.swiftpm.actions.SwiftPackageManagerResolveListener
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest
import com.jetbrains.swift.swiftpm.project.SwiftPackageProject
import java.io.File
import kotlin.jvm.JvmStatic

/**
 * Package checkouts are expected under SourcePackages inside workspaceDerivedDataDir. The base
 * class receives only each descriptor's url, gathered into a set, so descriptors that share a url
 * become a single entry there.
 */
class XcodeEmbeddedSwiftPackagesProject private constructor(
    swiftPackageProjectDirs: Set<VirtualFile>,
    projectDir: VirtualFile,
    private val workspaceDerivedDataDir: File,
    val remoteDependencies: Set<RemoteSwiftPackageDependencyDescriptor>,
    private val xcWorkspaceFilePath: String?,
    project: Project
) : SwiftPackageProject(
    project,
    projectDir,
    swiftPackageProjectDirs,
    File(workspaceDerivedDataDir, "SourcePackages"),
    remoteDependencies.mapTo(mutableSetOf()) { it.url }
) {

    // Every product sits under buildRoot/debug, and test targets get a bundle suffix. For example,
    // a test target named Foo maps to debug/FooPackageTests.xctest, while a regular target Foo
    // maps to debug/Foo.
    override fun getProductPath(targetInfo: SwiftPackageManifest.Target): File {
        val subFolder = File(buildRoot, "debug")
        return if (targetInfo.isTest) {
            File(subFolder, "${targetInfo.name}PackageTests.xctest")
        } else {
            File(subFolder, targetInfo.name)
        }
    }

    override fun resolveDependencies(
        swiftPackageResolveListener: SwiftPackageManagerResolveListener,
        progressIndicator: ProgressIndicator
    ) {
        // The framework's pending remote-dependency work is awaited first, so xcodebuild starts
        // only after that call returns.
        XcodeBuildFramework.getInstance().waitForSwiftRemoteDependencies(project, progressIndicator)
        executeXcodebuildResolve(swiftPackageResolveListener, progressIndicator)
    }

    private fun executeXcodebuildResolve(
        swiftPackageResolveListener: SwiftPackageManagerResolveListener,
        indicator: ProgressIndicator
    ) {
        val commandLine = GeneralCommandLine().apply {
            exePath = XcodeBase.getXcodebuildPath()
            workDirectory = File(projectDir.path)

            // The derived-data location is the parent of workspaceDerivedDataDir. For example,
            // /DD/MyApp-abc gives /DD.
            addParameters(
                "-resolvePackageDependencies",
                "-IDECustomDerivedDataLocation=${workspaceDerivedDataDir.parent}"
            )

            // With a workspace path, xcodebuild is pointed at that workspace and also given -list.
            // Without one, it runs in projectDir alone.
            if (xcWorkspaceFilePath != null) {
                addParameters("-workspace", xcWorkspaceFilePath, "-list")
            }
        }

        val listener = CapturingProcessHandler(commandLine)
        // The resolve listener is attached before the process runs, so it sees the process events
        // from the start.
        listener.addProcessListener(swiftPackageResolveListener)
        val output = CidrToolsUtil.runProcess(listener, indicator, 0)

        // Only cancellation through the indicator is turned into an exception here; the process
        // exit code is not inspected.
        if (output.isCancelled) {
            throw ImportCanceledException()
        }

        // The deferred workspace update is cleared only after a run that was not cancelled.
        XcodeBuildService.clearDeferredWorkspaceUpdate(project, true)
    }

    // Looks for swiftpm/Package.resolved in the workspace's shared data directory. The result is
    // null when there is no workspace file, no shared data directory, or no regular file at that
    // path.
    override val resolvedPackageFile: File? get() {
        val xcodeMetaData = XcodeMetaData.getInstance(project)

        return xcodeMetaData
            .workspaceFile
            ?.sharedDataDir
            ?.let {
                File(it, FileUtil.join("swiftpm", "Package.resolved"))
            }
            ?.let {
                if(it.isFile)
                    it
                else
                    null
            }
    }

    // Extends base equality with the derived-data directory, the workspace path and the remote
    // dependencies. hashCode mixes in the same three fields, so equal objects hash alike.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is XcodeEmbeddedSwiftPackagesProject) return false
        if (!super.equals(other)) return false

        if (workspaceDerivedDataDir != other.workspaceDerivedDataDir) return false
        if (xcWorkspaceFilePath != other.xcWorkspaceFilePath) return false
        if (remoteDependencies != other.remoteDependencies) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + workspaceDerivedDataDir.hashCode()
        result = 31 * result + remoteDependencies.hashCode()
        result = 31 * result + (xcWorkspaceFilePath?.hashCode() ?: 0)
        return result
    }

    // xcWorkspaceFilePath is not included in this text.
    override fun toString(): String {
        return "XcodeEmbeddedSwiftPackagesProject(" +
                "projectDir=$projectDir, " +
                "swiftPackageRoots=$swiftPackageRoots, " +
                "buildRoot=$buildRoot, " +
                "workspaceDerivedDataDir=$workspaceDerivedDataDir, " +
                "remoteDependencies=$remoteDependencies" +
                ")"
    }

    companion object {

        /**
         * Package directories from the PBX projects and from the workspace go into one set, so a
         * directory found by both scans is kept once. Returns null when projectDirIO has no
         * VirtualFile, is not a directory, or when neither a remote dependency nor a package
         * directory was found.
         */
        @JvmStatic
        fun create(
            project: Project,
            projectDirIO: File,
            workspaceDerivedDataDir: File,
            workspaceFile: XCWorkspaceFile?,
            allWorkspacePbxProjects: List<PBXProjectFile>
        ): XcodeEmbeddedSwiftPackagesProject? {
            // Fails unless the caller holds write access.
            ApplicationManager.getApplication().assertWriteAccessAllowed()

            val swiftPackageProjectDirs = mutableSetOf<VirtualFile>()
            val remoteDependencies = collectProjectsNestedSwiftPackageDirsAndRemoteDependencies(
                allWorkspacePbxProjects,
                swiftPackageProjectDirs
            )

            collectWorkspaceSwiftPackages(workspaceFile, swiftPackageProjectDirs)

            val projectDir = VfsUtil.findFileByIoFile(projectDirIO, true) ?: return null

            if (!projectDir.isDirectory) {
                return null
            }

            return if (remoteDependencies.isEmpty() && swiftPackageProjectDirs.isEmpty()) {
                null
            } else {
                XcodeEmbeddedSwiftPackagesProject(
                    swiftPackageProjectDirs,
                    projectDir,
                    workspaceDerivedDataDir,
                    remoteDependencies,
                    workspaceFile?.xcWorkspaceFile?.path,
                    project
                )
            }
        }

        /**
         * Adds the directory that holds a package manifest for each non-project workspace item. To
         * qualify, the item must have a file that is a directory, must not be a virtual group, and
         * must resolve to a VirtualFile. A null workspace or a null item list adds nothing.
         */
        private fun collectWorkspaceSwiftPackages(
            workspaceFile: XCWorkspaceFile?,
            outSwiftPackageProjectDirs: MutableSet<VirtualFile>
        ) {
            if (workspaceFile == null) {
                return
            }

            workspaceFile.allItems?.forEach { it: XCWorkspaceItem ->
                val packageDir = if (it.isProject) {
                    null
                } else {
                    val workFile = it.file ?: return@forEach
                    if (!workFile.isDirectory) {
                        return@forEach
                    }
                    if ((it as? XCWorkspaceGroupItem)?.isVirtual == true) {
                        return@forEach
                    }

                    SwiftPackageManifest.find(it.findVirtualFile() ?: return@forEach)
                        ?.parent
                }

                if (packageDir != null) {
                    outSwiftPackageProjectDirs.add(packageDir)
                }
            }
        }

        /**
         * Walks the references of all given PBX projects lazily, one at a time. A file reference
         * whose refreshed file is a directory containing a manifest contributes the manifest's
         * parent directory. A remote package reference becomes a descriptor unless create returns
         * null for it.
         */
        private fun collectProjectsNestedSwiftPackageDirsAndRemoteDependencies(
            pbxProjectFiles: List<PBXProjectFile>,
            outSwiftPackageProjectDirs: MutableSet<VirtualFile>
        ): Set<RemoteSwiftPackageDependencyDescriptor> {

            val remotePackageDescriptors = mutableSetOf<RemoteSwiftPackageDependencyDescriptor>()

            pbxProjectFiles.asSequence().flatMap { it.allReferences.asSequence() }.forEach { ref: PBXReference ->
                if (ref is PBXFileReference) {
                    ref.refreshAndFindFile()
                        ?.takeIf(VirtualFile::isDirectory)
                        ?.let(SwiftPackageManifest.Companion::find)
                        ?.parent
                        ?.let(outSwiftPackageProjectDirs::add)
                }

                (ref as? XCRemoteSwiftPackageReference)
                    ?.let(RemoteSwiftPackageDependencyDescriptor.Companion::create)
                    ?.let(remotePackageDescriptors::add)
            }

            return remotePackageDescriptors
        }
    }
}
