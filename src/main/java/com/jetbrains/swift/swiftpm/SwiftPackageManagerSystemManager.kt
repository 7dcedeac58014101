/*
 * Registers Swift Package Manager as an external build system, naming the settings, local
 * settings, execution settings, project resolver and task manager the platform uses for it. The
 * project chooser accepts only a single file that is itself a package manifest. For auto-import, a
 * changed path is matched against the workspace's known manifests, and every package manifest
 * counts as a watched file.
 */
package com.jetbrains.swift.swiftpm

import com.intellij.execution.configurations.SimpleJavaParameters
import com.intellij.openapi.externalSystem.ExternalSystemAutoImportAware
import com.intellij.openapi.externalSystem.ExternalSystemManager
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Function
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerExecutionSettings
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest
import com.jetbrains.swift.swiftpm.project.SwiftPackageManagerProjectResolver
import com.jetbrains.swift.swiftpm.project.SwiftPackageManagerProjectSettings
import java.io.File

class SwiftPackageManagerSystemManager
    : ExternalSystemManager<SwiftPackageManagerProjectSettings,
        SwiftPackageManagerSettingsListener, SwiftPackageManagerSettings,
        SwiftPackageManagerLocalSettings, SwiftPackageManagerExecutionSettings>,
        ExternalSystemAutoImportAware {

    override fun getSystemId() = SwiftPackageManagerConstants.SYSTEM_ID

    // Looks up the service again on each call rather than caching it per project.
    override fun getSettingsProvider() = Function { project: Project ->

        SwiftPackageManagerSettings.getInstance(project)
    }

    override fun getLocalSettingsProvider() = Function { project: Project ->

        SwiftPackageManagerLocalSettings.getInstance(project)
    }

    override fun enhanceRemoteProcessing(parameters: SimpleJavaParameters) {}

    // Returns new default execution settings for every request; the project and path in the pair
    // are ignored.
    override fun getExecutionSettingsProvider() =

            Function<Pair<Project, String>, SwiftPackageManagerExecutionSettings> {

                SwiftPackageManagerExecutionSettings()
            }

    override fun getProjectResolverClass() = SwiftPackageManagerProjectResolver::class.java

    override fun getTaskManagerClass() = SwiftPackageManagerTaskManager::class.java

    override fun getExternalProjectDescriptor(): FileChooserDescriptor {
        // The first flag permits choosing files; the rest turn off folders, jars, jar contents and
        // multiple selection.
        return object : FileChooserDescriptor(true, false, false, false, false, false) {
            /**
             * A file is selectable only when SwiftPackageManifest.find returns that same file.
             */
            override fun isFileSelectable(file: VirtualFile?): Boolean {
                return super.isFileSelectable(file)
                        && file != null
                        && SwiftPackageManifest.find(file) == file
            }
        }
    }

    // Returns null for a file that is not a valid manifest or when the workspace has no state.
    // Otherwise it looks for an equal manifest; java.io.File equality compares path text, so the
    // same file spelled differently won't match.
    override fun getAffectedExternalProjectPath(changedFileOrDirPath: String, project: Project): String? {
        val changedFile: File = File(changedFileOrDirPath)
        if (!SwiftPackageManifest.isValid(changedFile)) return null
        val workspaceState = SwiftPackageManagerWorkspace.getInstance(project).state ?: return null
        return workspaceState.manifests.values.find { changedFile == it }?.absolutePath
    }

    // Ignores projectPath and returns a new mutable copy of every manifest in the workspace.
    override fun getAffectedExternalProjectFiles(projectPath: String?, project: Project): MutableList<File> {
        return SwiftPackageManagerWorkspace.getInstance(project).packageManifests.toMutableList()
    }
}
