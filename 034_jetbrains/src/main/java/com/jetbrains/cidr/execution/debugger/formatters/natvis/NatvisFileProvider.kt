package com.jetbrains.cidr.execution.debugger.formatters.natvis

import com.intellij.diagnostic.rethrowControlFlowException
import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.annotations.ApiStatus
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries

/**
 * Extension point interface for providing Natvis file paths to the debugger.
 *
 * Implementations of this interface can dynamically provide paths to Natvis files
 * based on the debugging context and session information. These files contain
 * custom visualization rules for displaying complex data structures in the debugger.
 *
 * Example implementation:
 * ```kotlin
 * class MyNatvisFileProvider : NatvisFileProvider {
 *     override fun getNatvisPaths(context: NatvisContext): List<String> {
 *         // Load files from a natvis directory for example
 *         return paths
 *     }
 * }
 * ```
 */
interface NatvisFileProvider {

    companion object {

        /**
         * Glob matched by listDirectoryEntries against entry names in the given directory only, so
         * subdirectories are never searched.
         */
        private const val NATVIS_GLOB_PATTERN = "*.natvis"

        val EP_NAME: ExtensionPointName<NatvisFileProvider> = ExtensionPointName.create("cidr.debugger.formatters.natvis.provider")

        /**
         * Scans a directory for `.natvis` files (non-recursive).
         *
         * This is a convenience helper for providers that want to include all Natvis files from a directory.
         * Returns an empty list if the directory doesn't exist, cannot be read, or contains no `.natvis` files.
         *
         * @param directory the directory to scan
         * @return list of paths to `.natvis` files found in the directory, or empty list if directory doesn't exist or is not readable
         *
         * Example:
         * ```kotlin
         * val projectNatvis = Path.of(project.basePath, "natvis")
         * return listNatvisFilesInDirectory(projectNatvis)
         *     .map { it.toString() }
         * ```
         */
        fun listNatvisFilesInDirectory(directory: Path): List<Path> {
            return try {
                // Throws for a missing path, a non-directory or an unreadable directory; each of
                // those ends in the empty list below.
                directory.listDirectoryEntries(NATVIS_GLOB_PATTERN)
            }
            catch (e: Exception) {
                // Cancellation and other control-flow exceptions must still propagate; only
                // ordinary failures become an empty result.
                rethrowControlFlowException(e)
                emptyList()
            }
        }

        /**
         * Merges the paths of every registered provider in extension order. A provider that throws
         * loses only its own paths. distinct() keeps the first occurrence of each exact string, so
         * one file written two ways stays twice.
         */
        fun getNatvisPathsFromAllExtensions(context: NatvisContext): List<String> {
            return EP_NAME.extensionList
                .flatMap {
                    try {
                        it.getNatvisPaths(context)
                    }
                    catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                        // Same rule as above: cancellation propagates, while a failing provider
                        // contributes nothing instead of aborting the others.
                        rethrowControlFlowException(e)
                        emptyList()
                    }
                }
                .distinct()
        }
    }

    /**
     * Returns the paths to Natvis files for the given debugging context.
     *
     * This method is called when the debugger needs to load formatters for a session.
     * The returned paths should point to valid .natvis files that define
     * custom visualizations for the types used in the debugged code.
     *
     * The paths should be absolute file system paths.
     *
     * @param context the debugging context containing information about the target and environment
     * @return list of absolute file system paths to Natvis files, or an empty list if no files should be loaded
     */
    @ApiStatus.OverrideOnly
    fun getNatvisPaths(context: NatvisContext): List<String> = ArrayList()

}
