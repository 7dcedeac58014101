/*
 * Maintains a two-level cache: a read-only prebuilt tree inside a zip archive, and a writable
 * directory under the system path. The archive is looked for under the IDE's Resources folder or a
 * versioned DownloadedCaches folder and opened through the jar file system. Lookups try the zip
 * tree first and then the writable directory, while subclasses map keys to relative paths, read
 * directories into values and write values out. New values are queued in a concurrent map and
 * written later inside write actions: one by one on the UI thread for small queues, by a single
 * background task for larger ones, or synchronously through waitForCacheToBeWritten. A marker file
 * left in the writable root by invalidate makes the next root registration delete everything under
 * it, and outside unit-test mode the constructor must run on the dispatch thread because that
 * registration asserts it.
 */
package com.jetbrains.cidr

import com.intellij.openapi.application.AppUIExecutor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.application.impl.coroutineDispatchingContext
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.ui.UIUtil

import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.JvmField

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.jetbrains.annotations.Contract
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.TestOnly

/**
 * Key selects a relative path, Value is what reads return, and CachingValue is what callers queue
 * for writing, so the three types may differ.
 */
abstract class CidrZipBackedCache<Key, Value, CachingValue>(
    relativeCachePath: String,
    val zipFileName: String?,
    val version: Int
) : CoroutineScope {
    /**
     * A supervisor job, so one failed write coroutine does not cancel the scope or the other
     * launched writes.
     */
    override val coroutineContext: Job = SupervisorJob()
    /**
     * Starts true. While true, a marker found at registration clears the root and a non-immediate
     * invalidate may write a marker; both set it false, and only invalidate(true) sets it true
     * again. It is declared before myCacheRoot because registering the root already synchronizes
     * on it.
     */
    private val invalidationLock = Ref.create(true)
    /**
     * Resolved once during construction with the version suffix applied, e.g. relative path "x"
     * with version 2 becomes <system>/x/2.
     */
    private val myCacheRoot = registerRootOnEDT(relativeCachePath.withVersion)
    private var myCacheRootInTests = myCacheRoot

    /**
     * Written on the dispatch thread through invokeAndWait and read from any thread; null when zip
     * use is off, no archive name is set or no archive is found.
     */
    @Volatile
    private var myZipCacheRoot: VirtualFile? = null
    private var myZipCacheRootInTests: VirtualFile? = null

    companion object {
        /**
         * While true, cacheValue only queues values, and nothing is written until a later drain
         * such as waitForCacheToBeWritten.
         */
        @JvmField
        @Volatile
        var buildingCache = false

        /**
         * Checked each time the zip root is resolved; when false the root is null and lookups use
         * only the writable directory. A change takes effect at the next initializeInstalledCache.
         */
        @JvmField
        @Volatile
        var usingZip = true

        protected val LOG = Logger.getInstance(CidrZipBackedCache::class.java)
        private const val BROKEN_CACHE_MARKER_FILENAME = "broken.marker"

        /**
         * Joins name and variant with a dollar sign, e.g. ("abc", "x") gives "abc$x"; a null
         * variant leaves the name unchanged.
         */
        fun buildSdkDirName(sdkName: String, sdkVariant: String?): String {
            return if (sdkVariant != null) "$sdkName$$sdkVariant" else sdkName
        }

        /**
         * Splits on every dollar sign and keeps the first two pieces: "abc$x" gives ("abc", "x"),
         * and "abc" gives ("abc", null).
         */
        fun parseSdkNameAndVariant(sdkDirName: String): Pair<String, String?> {
            val split = sdkDirName.split('$')
            return split[0] to split.getOrNull(1)
        }
    }

    /**
     * In unit-test mode both roots come from the test overrides, which start out equal to the
     * production roots.
     */
    val cacheRoot: VirtualFile?
        get() = if (ApplicationManager.getApplication().isUnitTestMode) myCacheRootInTests else myCacheRoot

    val zipCacheRoot: VirtualFile?
        get() = if (ApplicationManager.getApplication().isUnitTestMode) myZipCacheRootInTests else myZipCacheRoot

    val cacheRootPath: String?
        get() = cacheRoot?.path

    /**
     * A null path restores the production root; any other path is registered like the real root,
     * including the broken-marker check, on the dispatch thread that registration requires.
     */
    @TestOnly
    fun setCacheRootInTests(path: String?) {
        ApplicationManager.getApplication().invokeAndWait {
            myCacheRootInTests = if (path == null) myCacheRoot else registerRootOnEDT(path)
        }
    }

    /**
     * A null path restores the production zip root; otherwise only the given folder is searched
     * for the archive.
     */
    @TestOnly
    fun setZipCacheRootInTests(path: String?) {
        ApplicationManager.getApplication().invokeAndWait {
            myZipCacheRootInTests = if (path == null) myZipCacheRoot else getInstalledCacheRoot(path)
        }
    }

    /**
     * Returns the jar root of the first archive named zipFileName, or null if zip use is off, no
     * name is set or no folder holds the file; failures to map the file into the VFS are logged as
     * errors.
     */
    @Contract("null->null")
    private fun getInstalledCacheRoot(installedCacheParentFolderOverride: String? = null): VirtualFile? {
        if (!usingZip) return null
        if (zipFileName == null) return null
        if (!ApplicationManager.getApplication().isUnitTestMode) ApplicationManager.getApplication().assertIsDispatchThread()

        // Search order is the override alone, or else the resource folders followed by the
        // downloaded folder, so an archive in Resources wins over a downloaded one.
        val folders = installedCacheParentFolderOverride?.let { listOf(it) } ?: (resourceFolders + downloadedFolder)
        val cacheFile = folders
            .asSequence()
            .map { java.io.File(it, zipFileName) }
            .firstOrNull { it.exists() } ?: return null

        return ReadAction.compute<VirtualFile, Throwable> {
            val zipVF = VfsUtil.findFileByIoFile(cacheFile, true)
                ?: run {
                    LOG.error("Failed to get virtual file of $zipFileName")
                    return@compute null
                }
            val zipRootVF = JarFileSystem.getInstance().getJarRootForLocalFile(zipVF)
                ?: run {
                    LOG.error("Failed to get jar root for $zipFileName")
                    return@compute null
                }
            zipRootVF
        }
    }

    /**
     * In unit-test mode the system path is searched before <home>/Resources.
     */
    @get:NonNls
    private val resourceFolders: List<String>
        get() = FileUtil.join(PathManager.getHomePath(), "Resources").let { resourcesFolder ->
            if (ApplicationManager.getApplication().isUnitTestMode) {
                listOf(PathManager.getSystemPath(), resourcesFolder)
            } else {
                listOf(resourcesFolder)
            }
        }

    @get:TestOnly
    open val shouldBeTested: Boolean
        get() = true

    /**
     * Versioned like the cache root, e.g. <system>/DownloadedCaches/3 for version 3.
     */
    @get:NonNls
    val downloadedFolder: String
        get() = FileUtil.join(PathManager.getSystemPath(), "DownloadedCaches").withVersion

    /**
     * Re-resolves only the production zip root, on the dispatch thread. An archive placed later is
     * not seen until this is called again, and test overrides are left alone.
     */
    fun initializeInstalledCache() {
        ApplicationManager.getApplication().invokeAndWait {
            myZipCacheRoot = getInstalledCacheRoot()
        }
    }

    /**
     * Runs after the property initializers above, so myCacheRoot is already registered; the test
     * zip root starts as the resolved production one.
     */
    init {
        initializeInstalledCache()
        myZipCacheRootInTests = myZipCacheRoot
    }

    protected abstract fun getRelativePath(key: Key): String?

    fun getValue(key: Key): Value? {
        // A prebuilt value takes precedence. On a miss the writable directory is only looked up
        // and never created.
        getPrebuiltValue(key)?.let { return it }

        val cacheDir = getCacheDir(key, false)
        return if (cacheDir != null) readValue(cacheDir, key) else null
    }

    /**
     * Null if no archive is loaded, the subclass gives no path for the key, or the archive lacks
     * that directory.
     */
    fun getPrebuiltValue(key: Key): Value? {
        val vf = zipCacheRoot ?: return null
        val relativePath = getRelativePath(key) ?: return null
        val dir = vf.findFileByRelativePath(relativePath) ?: return null
        return readValue(dir, key)
    }

    protected abstract fun readValue(dir: VirtualFile, key: Key): Value?

    private val pendingWrites: MutableMap<Key, CachingValue> = ConcurrentHashMap()

    /**
     * Values queued while a task is waiting need no task of their own, because the task drains the
     * whole map when it starts.
     */
    @Volatile
    private var bulkWriteTaskScheduled = false

    /**
     * The newest value for a key replaces any value still pending for it. While ten or fewer
     * entries are pending after the put, each call launches its own coroutine; an eleventh pending
     * entry switches to the bulk path.
     */
    fun cacheValue(project: Project, key: Key, value: CachingValue) {
        pendingWrites[key] = value

        if (buildingCache) return

        // a few pending values are written one by one in smart mode, larger batches in a background task
        if (pendingWrites.size <= 10) {
            val uiExecutor = AppUIExecutor.onUiThread().inSmartMode(project)
            launch(uiExecutor.coroutineDispatchingContext()) {
                // remove returns null if a drain already took the key, so the value is not written
                // twice; a disposed project leaves the entry queued.
                val pending = if (project.isDisposed) null else pendingWrites.remove(key)
                if (pending != null) {
                    WriteAction.run<Throwable> { writeValue(project, key, pending) }
                }
            }
        } else if (!bulkWriteTaskScheduled) {
            // Reset when the task starts, so at most one bulk task is queued at a time.
            bulkWriteTaskScheduled = true
            DumbService.getInstance(project).runWhenSmart {
                ProgressManager.getInstance().run(
                    object : Task.Backgroundable(project, getSavingProgressTitle()) {
                        override fun run(indicator: ProgressIndicator) {
                            bulkWriteTaskScheduled = false
                            val toWrite = getPendingWrites()
                            val totalSize = toWrite.size
                            var processed = 0
                            for ((key, value) in toWrite) {
                                indicator.isIndeterminate = false
                                // Progress is processed divided by total, e.g. 5 of 20 written
                                // gives 0.25. Each value gets its own write action, so the write
                                // lock is released between entries.
                                indicator.fraction = processed.toDouble() / totalSize
                                indicator.checkCanceled()
                                WriteAction.runAndWait<Throwable> { writeValue(project, key, value) }
                                processed++
                            }
                        }
                    }
                )
            }
        }
    }

    @Nls
    protected abstract fun getSavingProgressTitle(): String

    /**
     * This method could be called on EDT, but if writeValue is blocked, the EDT will be freezed.
     * For async saving use cacheValue() instead.
     */
    fun waitForCacheToBeWritten(project: Project) {
        val toWrite = getPendingWrites()
        WriteAction.runAndWait<Throwable> {
            for ((key, value) in toWrite) {
                writeValue(project, key, value)
            }
        }
        // Lets queued dispatch-thread work, such as already launched write coroutines, run before
        // returning.
        UIUtil.dispatchAllInvocationEvents()
    }

    private fun getPendingWrites(): HashMap<Key, CachingValue> {
        // Copy and removal run under one lock so two drains cannot both take the same entries;
        // cacheValue writes to the map without this lock, relying on ConcurrentHashMap.
        synchronized(pendingWrites) {
            val copy = HashMap(pendingWrites)
            // remove(k, v) drops only an entry still mapped to the copied value, so a value
            // replaced after the copy stays queued for the next drain.
            for ((k, v) in copy) pendingWrites.remove(k, v)
            return copy
        }
    }

    /**
     * A non-immediate call writes the marker only while the flag is true and then clears it, so
     * repeated calls do nothing. An immediate call always writes it and sets the flag again. The
     * marker only takes effect the next time a root is registered.
     */
    open fun invalidate(immediate: Boolean) {
        synchronized(invalidationLock) {
            if (immediate || (invalidationLock.get() as Boolean)) {
                LOG.debug("invalidated cache at $myCacheRoot")
                createBrokenCacheMarker()
                invalidationLock.set(immediate)
            }
        }
    }

    /**
     * Nothing is written when there is no root, the subclass gives no path for the key, or the
     * directory cannot be created.
     */
    private fun writeValue(project: Project, key: Key, value: CachingValue) {
        getCacheDir(key, true)?.let { cacheDir -> writeValue(cacheDir, project, key, value) }
    }

    protected abstract fun writeValue(dir: VirtualFile, project: Project, key: Key, value: CachingValue)

    /**
     * Null if the file is missing or its name differs in letter case; read failures are logged.
     */
    protected fun readFile(cacheDir: VirtualFile, name: String): String? {
        val cached = findFile(cacheDir, name) ?: return null
        return try {
            VfsUtilCore.loadText(cached)
        } catch (e: IOException) {
            LOG.error(e)
            null
        }
    }

    protected fun findFile(cacheDir: VirtualFile, name: String): VirtualFile? {
        val cached = cacheDir.findChild(name)
        return if (cached != null && checkFileNameHasProperRegister(cached, name)) {
            cached
        } else {
            null
        }
    }

    /**
     * Must run inside a write action. Creates or overwrites the file, then commits any open
     * document for it so PSI matches the new text; returns null after logging an I/O failure.
     */
    protected fun writeToFile(
        dir: VirtualFile,
        fileName: String,
        content: CharSequence,
        project: Project
    ): VirtualFile? {
        ApplicationManager.getApplication().assertWriteAccessAllowed()
        try {
            val file = dir.findOrCreateChildData(this, fileName)
            if (LOG.isDebugEnabled) {
                LOG.debug("save to file $file")
            }
            VfsUtil.saveText(file, content.toString())
            if (!project.isDisposed) {
                // it updates document if it's still opened, otherwise does nothing
                FileDocumentManager.getInstance().getDocument(file)?.let {
                    PsiDocumentManager.getInstance(project).commitDocument(it)
                }
            }
            return file
        } catch (e: IOException) {
            LOG.error(e)
            return null
        }
    }

    /**
     * Exact, case-sensitive comparison, so a child that a case-insensitive file system returns
     * under different letter case is rejected.
     */
    private fun checkFileNameHasProperRegister(file: VirtualFile, expectedName: String) = expectedName == file.name

    /**
     * An absolute path is used as given and a relative one is placed under the system path. The
     * directory is created on disk first so that the refreshing lookup can find it; the result is
     * null if the lookup fails.
     */
    private fun registerRootOnEDT(relativeOrAbsoluteCachePath: String): VirtualFile? {
        if (!ApplicationManager.getApplication().isUnitTestMode) ApplicationManager.getApplication().assertIsDispatchThread()
        val path = relativeOrAbsoluteCachePath.takeIf { FileUtil.isAbsolute(it) }
            ?: FileUtil.join(PathManager.getSystemPath(), relativeOrAbsoluteCachePath)
        java.io.File(path).mkdirs()

        return WriteAction.computeAndWait<VirtualFile, Throwable> {
            try {
                val root = LocalFileSystem.getInstance().refreshAndFindFileByPath(path)
                if (root != null) {
                    // Any clearing happens here, inside the write action, before the root is
                    // handed out.
                    checkForCachesInvalidation(root)
                    return@computeAndWait root
                }
            } catch (error: IOException) {
                LOG.error(error)
            }
            null
        }
    }

    /**
     * The flag is tested and cleared under the lock, but the deletion runs outside it. Deleting
     * every child also removes the marker itself, and later registrations skip clearing until
     * invalidate(true) sets the flag again.
     */
    private fun checkForCachesInvalidation(root: VirtualFile) {
        var doClearCache = false
        synchronized(invalidationLock) {
            if (invalidationLock.get() as Boolean && isCacheBroken(root)) {
                doClearCache = true
                invalidationLock.set(false)
            }
        }
        if (doClearCache) {
            try {
                for (file in root.children) {
                    file.delete(this)
                }
            } catch (e: IOException) {
                LOG.error(e)
            }
        }
    }

    private fun isCacheBroken(root: VirtualFile): Boolean = root.findChild(BROKEN_CACHE_MARKER_FILENAME) != null

    /**
     * Uses java.io directly, so no write action is needed. Nothing happens if the root directory
     * no longer exists, and an existing marker is kept.
     */
    private fun createBrokenCacheMarker() {
        val path = cacheRootPath ?: return
        val root = java.io.File(path)
        if (root.exists()) {
            val file = java.io.File(root, BROKEN_CACHE_MARKER_FILENAME)
            try {
                file.createNewFile()
            } catch (e: IOException) {
                LOG.error(e)
            }
        }
    }

    /**
     * The read path looks the directory up without refreshing the VFS and never creates it; the
     * write path creates any missing directories.
     */
    private fun getCacheDir(key: Key, createIfDoesntExist: Boolean): VirtualFile? {
        val pathForCaching = getPathForCaching(key) ?: return null
        return if (createIfDoesntExist) {
            getOrCreateDir(pathForCaching)
        } else {
            VfsUtil.findFileByIoFile(java.io.File(pathForCaching), false)
        }
    }

    private fun getOrCreateDir(path: String): VirtualFile? {
        return try {
            VfsUtil.createDirectoryIfMissing(path) ?: run {
                LOG.error("failed to create caching directory: $path")
                null
            }
        } catch (e: IOException) {
            LOG.error(e)
            null
        }
    }

    /**
     * Uses the current root, test override included; null if no writable root is registered or the
     * subclass gives no path.
     */
    private fun getPathForCaching(key: Key): String? {
        val root = cacheRoot ?: return null
        val relativePath = getRelativePath(key) ?: return null
        return FileUtil.join(root.path, relativePath)
    }

    /**
     * Version 1 leaves the path unchanged, and any other version is appended as a subdirectory,
     * e.g. "a" with version 2 becomes "a/2".
     */
    private val String.withVersion: String
        get() = if (version == 1) this else FileUtil.join(this, version.toString())
}
