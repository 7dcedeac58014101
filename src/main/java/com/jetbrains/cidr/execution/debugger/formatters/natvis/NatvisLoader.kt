package com.jetbrains.cidr.execution.debugger.formatters.natvis

import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver

/**
 * Extension point interface for loading Natvis formatter files.
 *
 * Implementations are responsible for feeding Natvis files to the debugger backend
 * and should report which files were successfully loaded versus which failed.
 *
 * Example implementation:
 * ```kotlin
 * class MyNatvisLoader : NatvisLoader {
 *     override fun loadNatvisFilesWithResult(driver: DebuggerDriver, natvisPaths: List<String>, progress: LoadProgressListener?): LoadResult {
 *         val successfullyLoaded = mutableListOf<String>()
 *         val failedToLoad = mutableListOf<String>()
 *
 *         natvisPaths.forEach { path ->
 *             try {
 *                 driver.loadNatvisFiles(listOf(path))
 *                 successfullyLoaded.add(path)
 *             } catch (e: Exception) {
 *                 failedToLoad.add(path)
 *             }
 *         }
 *         return LoadResult(successfullyLoaded, failedToLoad)
 *     }
 * }
 * ```
 */
interface NatvisLoader {

    /**
     * Loads the specified Natvis files and reports which files were successfully loaded and which failed.
     *
     * If the operation is canceled by the user (e.g., via a progress indicator), the method should:
     * - Return all files that remain to be loaded in [natvisPaths] as `successfullyLoaded`
     * - Return whatever has already been processed as `failedToLoad` (may be empty if canceled before processing any files)
     *
     * This ensures that the caller can properly track which files were attempted but not completed.
     *
     * @param driver The debugger driver instance to use for loading
     * @param natvisPaths List of absolute file system paths to the Natvis files to load
     * @param progress Optional progress listener. If null, no progress updates are provided.
     *                 Note: not all implementations will support it, e.g., if files are loaded in a single batch
     * @return Result containing lists of successfully loaded and failed file paths
     */
    fun loadNatvisFilesWithResult(
        driver: DebuggerDriver,
        natvisPaths: List<String>,
        progress: LoadProgressListener?,
    ): LoadResult {

        // For backward compatibility with old implementations, use the deprecated method instead
        CidrDebuggerLog.LOG.warn(
            "NatvisLoader implementation '${this.javaClass.name}' uses the default binary-compatibility fallback for 'loadNatvisFilesWithResult'. " +
            "This fallback delegates to deprecated 'loadNatvisFiles' and assumes that all Natvis files were loaded successfully. " +
            "Please override 'loadNatvisFilesWithResult' to report load failures correctly."
        )
        // This fallback has to call the deprecated method on purpose, because implementations that
        // only override loadNatvisFiles still depend on it. The warning above is logged on every
        // call, not once per implementation. The progress listener is never invoked on this path,
        // since the old method takes no listener.
        @Suppress("DEPRECATION")
        loadNatvisFiles(driver, natvisPaths)
        // Every path is reported as loaded and failedToLoad is always empty, because the old
        // method returns nothing to check. This holds even when loadNatvisFiles is the do-nothing
        // default, so callers cannot detect failures from implementations that rely on this
        // fallback. The list passed in is returned as is, so duplicates and ordering are kept
        // exactly as the caller gave them.
        return LoadResult(successfullyLoaded = natvisPaths, failedToLoad = emptyList())
    }

    /**
     * Result of a Natvis file loading operation, indicating which files were successfully loaded and which failed.
     *
     * @property successfullyLoaded List of Natvis file paths that were successfully loaded
     * @property failedToLoad List of Natvis file paths that failed to load
     */
    class LoadResult(
        val successfullyLoaded: List<String>,
        val failedToLoad: List<String>,
    )

    /**
     * Callback interface for tracking Natvis file loading progress.
     * Allows implementations to provide feedback on which files are being loaded.
     */
    fun interface LoadProgressListener {
        /**
         * Called when loading of a Natvis file starts.
         *
         * Note: if only a single Natvis file is loaded, then no progress is provided.
         *
         * @param index Zero-based index of the file being loaded
         * @param total Total number of files to load
         * @param path File system path to the Natvis file being loaded
         */
        fun fileLoadStarted(index: Int, total: Int, path: String)
    }

    /**
     * Loads the specified Natvis files into the debugger backend.
     *
     * Natvis files contain custom visualization rules that help display complex data structures
     * in a human-readable format within the debugger.
     *
     * @param driver The debugger driver instance to use for loading
     * @param natvisPaths List of absolute file system paths to the Natvis files to load
     * @deprecated Use [loadNatvisFilesWithResult] instead.
     */
    @Deprecated("Use loadNatvisFilesWithResult instead")
    fun loadNatvisFiles(driver: DebuggerDriver, natvisPaths: List<String>) {
        // Default (do-nothing) implementation for compatibility with implementations that only override this method.
    }

}
