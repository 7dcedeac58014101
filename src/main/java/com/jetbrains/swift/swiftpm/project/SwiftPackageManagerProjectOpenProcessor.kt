/*
 * Opens a Swift package as an IDE project from its manifest, or from any file or directory for
 * which SwiftPackageManifest.find returns one. doOpenProject first finds the manifest and then
 * asks whether the untrusted project may be imported. If import is chosen, it opens through the
 * shared helper and marks the project trusted. If open without importing is chosen, it opens the
 * manifest's folder as a plain platform project marked untrusted. If the user cancels, it opens
 * nothing. The helper stores the manifest under KEY, and getProjectFileIfOpened reads that value
 * back and clears it.
 */
package com.jetbrains.swift.swiftpm.project

import com.intellij.ide.impl.OpenUntrustedProjectChoice
import com.intellij.ide.impl.setTrusted
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.PlatformProjectOpenProcessor
import com.jetbrains.cidr.CidrProjectOpenProcessor
import com.jetbrains.cidr.ProjectOpenHelper
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle
import com.jetbrains.swift.swiftpm.SwiftPackageManagerConstants
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest

class SwiftPackageManagerProjectOpenProcessor : CidrProjectOpenProcessor(HELPER) {
    override fun canOpenProject(file: VirtualFile): Boolean {
        return canOpenProjectFile(file)
    }

    override fun getName(): String {
        return SwiftPackageManagerBundle.message("swift.package")
    }

    override fun doOpenProject(
        file: VirtualFile,
        projectToClose: Project?,
        forceOpenInNewFrame: Boolean
    ): Project? {
        val manifest = findProjectFile(file) ?: return null
        when (ExternalSystemUtil.confirmOpeningUntrustedProject(file, arrayOf(SwiftPackageManagerConstants.SYSTEM_ID))) {
            OpenUntrustedProjectChoice.IMPORT -> {
                // The manifest is passed both as the file to open and as the data stored under
                // KEY. The callback marks the new project trusted and returns true.
                return HELPER.openProject(
                    manifest,
                    projectToClose,
                    forceOpenInNewFrame,
                    manifest
                ) {
                    it.setTrusted(true)
                    true
                }
            }

            OpenUntrustedProjectChoice.OPEN_WITHOUT_IMPORTING -> {
                // Opens the manifest's parent directory, not the manifest itself.
                val platformProject = PlatformProjectOpenProcessor.getInstance()
                    .doOpenProject(manifest.parent, projectToClose, forceOpenInNewFrame)
                // A null result from the platform processor is returned unchanged, with no trust
                // flag set.
                if (platformProject != null) {
                    platformProject.setTrusted(false)
                }
                return platformProject
            }

            OpenUntrustedProjectChoice.CANCEL -> return null
        }
    }

    companion object {
        private val KEY: Key<VirtualFile> = Key.create("SPM.FILE_TO_OPEN_KEY")
        private val HELPER: ProjectOpenHelper<VirtualFile> = ProjectOpenHelper(KEY, object : ProjectOpenHelper.SupportedFileChecker {
            override fun isSupportedFile(file: VirtualFile): Boolean {
                // Delegates to the name check, so both overloads accept the same files.
                return isSupportedFile(file.getName())
            }

            override fun isSupportedFile(fileName: String): Boolean {
                return SwiftPackageManifest.isValid(fileName)
            }
        })

        fun getProjectFileIfOpened(project: Project): VirtualFile? {
            return HELPER.getAndClearFileToOpenData<VirtualFile?>(project)
        }

        @JvmStatic
        fun canOpenProjectFile(file: VirtualFile): Boolean {
            // A file can be opened whenever find returns a manifest for it.
            return findProjectFile(file) != null
        }

        fun findProjectFile(file: VirtualFile): VirtualFile? {
            return SwiftPackageManifest.find(file)
        }
    }
}
