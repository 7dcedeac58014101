/*
 * Identifies a location simulation scenario either by a predefined identifier or by a GPX file
 * path stored relative to the Xcode workspace file. The companion builds the fixed references
 * (none, custom and the sorted defaults). It also restores a reference from an identifier plus a
 * type string and collects GPX references from a run configuration's target. Instances compare by
 * type and identifier, so checks against the predefined set work by value. File references are
 * resolved back against the workspace path for validity checks and file access, and display text
 * is chosen per type.
 */
package com.jetbrains.cidr.execution.simulator.location

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.util.ThrowableRunnable
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.execution.AppCodeRunConfiguration
import com.jetbrains.cidr.lang.OCLog
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import java.io.File
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls

class LocationScenarioReference private constructor(val identifier: String, val referenceType: ReferenceType) {

    companion object {

        @NonNls private const val NONE_LOCATION_SCENARIO_IDENTIFIER: String = "com.apple.dt.IDEFoundation.CurrentLocationScenarioIdentifier"
        @NonNls private const val GPX_FILE_EXTENSION: String = "gpx"

        @JvmField
        val NONE_LOCATION_REFERENCE = createWithLocationId(NONE_LOCATION_SCENARIO_IDENTIFIER)

        val CUSTOM_LOCATION_REFERENCE = createWithLocationId("Custom Location")

        // Predefined scenarios, ordered by name
        @JvmField
        val DEFAULT_REFERENCES: Set<LocationScenarioReference> = LinkedHashSet<LocationScenarioReference>().apply {
            // Keys are sorted before insertion and the LinkedHashSet keeps insertion order, so
            // iteration yields the defaults alphabetically.
            addAll(LocationScenarioUtil.DEFAULT_SCENARIOS.keys.sorted().map(::createWithLocationId))
        }

        @JvmStatic
        fun create(identifier: String?, referenceTypeString: String?): LocationScenarioReference? {
            // The type string must be "0" or "1"; a null identifier or an unknown or null type
            // string yields null instead of a reference.
            val referenceType = ReferenceType.fromString(referenceTypeString)
            if (identifier != null && referenceType != null) {
                return create(identifier, referenceType)
            }
            return null
        }

        @JvmStatic
        fun getGpxLocationScenarioReferences(runConfiguration: AppCodeRunConfiguration): List<LocationScenarioReference> {
            val result: MutableList<LocationScenarioReference> = ArrayList<LocationScenarioReference>()
            // The target and its file references are read inside a read action; files that cannot
            // be turned into a workspace-relative reference are skipped.
            ReadAction.run<java.lang.Exception?>(ThrowableRunnable {
                val target = runConfiguration.target
                val file = if (target != null) target.file else null
                val fileReferences = if (file != null) file.fileReferences else null
                if (fileReferences != null) {
                    for (fileReference in fileReferences) {
                        val file = fileReference.findFile()
                        // Only existing files whose extension equals "gpx" exactly are kept; the
                        // comparison is case-sensitive.
                        val reference = if (file != null && GPX_FILE_EXTENSION == file.extension && file.exists()) create(
                            file.getPath(), runConfiguration.getProject()
                        ) else null
                        if (reference != null) {
                            result.add(reference)
                        }
                    }
                }
            })
            return result
        }

        private fun create(filePath: String, project: Project): LocationScenarioReference? {
            val instance = XcodeMetaData.getInstance(project)
            val workspaceFile = instance.workspaceFile
            // The base is the workspace file's own path; null when there is no workspace metadata,
            // which makes the method return null.
            val baseDir = if (workspaceFile != null) workspaceFile.getXCWorkspaceFile()?.getPath() else null
            if (baseDir != null) {
                // The stored identifier is the path relative to that base; if no relative path can
                // be computed, no reference is created.
                val normalizedFilePath = FileUtilRt.getRelativePath(baseDir, filePath, File.separatorChar)
                if (normalizedFilePath != null) {
                    return create(normalizedFilePath, ReferenceType.FILE)
                }
            }
            return null
        }

        fun createWithLocationId(identifier: String): LocationScenarioReference {
            return create(identifier, ReferenceType.PREDEFINED_IDENTIFIER)
        }

        fun create(identifier: String, referenceType: ReferenceType): LocationScenarioReference {
            return LocationScenarioReference(identifier, referenceType)
        }
    }

    enum class ReferenceType(val value: String) {
        FILE("0"),
        PREDEFINED_IDENTIFIER("1");
        companion object {
            fun fromString(referenceType: String?): ReferenceType? {
                for (type in values()) {
                    if (type.value == referenceType) {
                        return type
                    }
                }
                return null
            }
        }
    }

    enum class PresentationType {
        RUN_CONFIGURATION_EDITOR,
        DEBUGGER_ACTION
    }

    fun getGpxFile(project: Project): File {
        OCLog.LOG.assertTrue(referenceType === ReferenceType.FILE)
        val workspaceBaseDir = ApplicationManager.getApplication().runReadAction<String?>(Computable {
            var workspaceBaseDir: String? = null
            // Workspace metadata is read only while the project is open and not disposed;
            // otherwise the base stays null.
            if (project.isOpen() && !project.isDisposed()) {
                val instance = XcodeMetaData.getInstance(project)
                val workspaceFile = instance.workspaceFile
                workspaceBaseDir = if (workspaceFile != null) workspaceFile.getXCWorkspaceFile()?.getPath() else null
            }
            workspaceBaseDir
        }
        )
        // With a null base, java.io.File uses the identifier alone as the path.
        return File(workspaceBaseDir, identifier)
    }

    fun isValid(project: Project): Boolean {
        return when (referenceType) {
            // A predefined identifier is valid only if it is the none reference, the custom
            // reference or one of the defaults; a file reference is valid only if the resolved
            // path is an existing regular file.
            ReferenceType.PREDEFINED_IDENTIFIER ->
                this == NONE_LOCATION_REFERENCE ||
                this == CUSTOM_LOCATION_REFERENCE ||
                DEFAULT_REFERENCES.contains(this)

            ReferenceType.FILE ->
                getGpxFile(project).isFile
        }
    }

    /**
     * Equality needs both the same type and the same identifier, so one string used as a file path
     * and as a predefined id gives two different references; hashCode combines the same two
     * fields.
     */
    override fun equals(other: Any?): Boolean {
        return other is LocationScenarioReference
            && other.referenceType === referenceType
            && other.identifier == identifier
    }

    override fun hashCode(): Int {
        var result = identifier.hashCode()
        result = 31 * result + referenceType.hashCode()
        return result
    }

    fun getPresentableText(presentationType: PresentationType): @Nls String {
        return when (referenceType) {
            ReferenceType.PREDEFINED_IDENTIFIER ->
                if (this == NONE_LOCATION_REFERENCE)
                    // The none reference gets a label that depends on where it is shown; other
                    // predefined references show their raw identifier.
                    if (presentationType == PresentationType.RUN_CONFIGURATION_EDITOR)
                        AppCodeBundle.message("run.locationSimulation.none")
                    else
                        AppCodeBundle.message("run.locationSimulation.dontSimulateLocation")
                else
                    identifier

            // File references show only the file name without directory or extension, e.g.
            // "routes/city.gpx" becomes "city".
            ReferenceType.FILE ->
                File(this@LocationScenarioReference.identifier).nameWithoutExtension
        }
    }
}
