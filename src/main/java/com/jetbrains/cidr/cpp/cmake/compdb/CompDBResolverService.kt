/*
 * Finds compile_commands.json files under the build directories reported by the CMake project
 * flavor and, if enabled, under the project root, then passes them with their C++ environments to
 * CompDBAdditionalContextProvider. When scanning is disabled or the CMake workspace is not linked,
 * the provider's contexts are cleaned instead. Scans and cleans are launched in a
 * PreemptiveCoroutineScope. Finished work is signalled through scanFinishedFlow and initialScan,
 * which awaitScan and awaitInitialScan suspend on.
 */
package com.jetbrains.cidr.cpp.cmake.compdb

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.addIfNotNull
import com.jetbrains.cidr.coroutines.PreemptiveCoroutineScope
import com.jetbrains.cidr.cpp.cmake.flavor.CMakeProjectFlavorService
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import java.nio.file.FileVisitResult
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile
import kotlin.io.path.visitFileTree
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

@Service(Service.Level.PROJECT)
class CompDBResolverService(val project: Project, serviceScope: CoroutineScope) : Disposable.Default {
    private val scope: PreemptiveCoroutineScope = PreemptiveCoroutineScope("CompDB Resolver Scan", serviceScope)
    /**
     * Has no replay, so a collector only sees emissions made after it starts collecting, and a
     * scan that finished earlier is not seen.
     */
    internal val scanFinishedFlow: MutableSharedFlow<Unit> = MutableSharedFlow()
    /**
     * Is a child of the service scope's job, so cancelling that scope also cancels it and makes
     * awaitInitialScan throw instead of waiting forever.
     */
    internal val initialScan: CompletableDeferred<Unit> = CompletableDeferred(serviceScope.coroutineContext.job)

    /**
     * Either replaces the provider's contexts with freshly found databases or, when scanning must
     * not happen, only cleans them.
     */
    internal suspend fun scanAndAddResolvesAsync() {
        if (!shouldScan()) {
            val provider = CompDBAdditionalContextProvider.getInstanceAsync(project)
            provider.cleanContexts()
            return
        }
        val databaseFiles = findDatabaseFiles()
        val provider = CompDBAdditionalContextProvider.getInstanceAsync(project)
        provider.addContextFromDatabases(databaseFiles)
    }

    private suspend fun shouldScan(): Boolean {
        if (!CompDBResolverConfiguration.isEnabled) return false
        return CMakeWorkspace.getInstanceAsync(project).isLinked
    }

    /**
     * Returns one entry per build directory, plus at most one entry for the project root; the
     * logged count is the total number of files across all entries.
     */
    private suspend fun findDatabaseFiles(): List<Pair<List<VirtualFile>, CPPEnvironment>> {
        val buildDirectoriesAndEnvs = getBuildDirectories()
        val buildDatabases = findBuildDatabaseFiles(buildDirectoriesAndEnvs)
        val projectDatabases = findProjectDatabaseFiles(buildDirectoriesAndEnvs)
        // listOfNotNull drops the project-root entry when findProjectDatabaseFiles returned null.
        val databases = buildDatabases + listOfNotNull(projectDatabases)
        val size = databases.flatMap { it.first }.size
        CompDBCollector.logFoundCompileCommands(size)
        return databases
    }

    private suspend fun findBuildDatabaseFiles(
        buildDirectoriesAndEnvs: Collection<Pair<Path, CPPEnvironment>>
    ): List<Pair<List<VirtualFile>, CPPEnvironment>> {
        return buildList {
            for ((buildDirectory, cppEnvironment) in buildDirectoriesAndEnvs) {
                val databaseFiles = scanForCompileCommands(buildDirectory)
                LOG.trace("Found comp db files: $databaseFiles in $buildDirectory")
                add(databaseFiles to cppEnvironment)
            }
        }
    }

    private suspend fun findProjectDatabaseFiles(
        buildDirectoriesAndEnvs: Collection<Pair<Path, CPPEnvironment>>
    ):  Pair<List<VirtualFile>, CPPEnvironment>? {
        // Returns null when root scanning is off, the workspace has no CPPEnvironment, or the
        // project directory cannot be guessed.
        if (!CompDBResolverConfiguration.scanInProjectRoot) return null
        val currentCPPEnvironment = getFirstCPPEnvironment() ?: return null
        val projectRoot = ProjectUtil.guessProjectDir(project)?.toNioPath() ?: return null
        // build directories are scanned separately, so skip them here
        val buildDirectories = buildDirectoriesAndEnvs.map { it.first }.toSet()
        // Exclusion compares Path values exactly, so a build directory such as /p/build is skipped
        // only if the walk reaches it under that same path form.
        val databaseFiles = scanForCompileCommands(projectRoot, buildDirectories)
        LOG.trace("Found project comp db files: $databaseFiles in $projectRoot")
        return databaseFiles to currentCPPEnvironment
    }

    private suspend fun scanForCompileCommands(directory: Path, excluded: Set<Path> = emptySet()): List<VirtualFile> {
        return withContext(Dispatchers.IO) {
            buildList {
                // Symbolic links are not followed, and the walk stops at the configured depth, so
                // databases nested deeper are not found.
                directory.visitFileTree(maxDepth = CompDBResolverConfiguration.scanDepth, followLinks = false) {
                    onPreVisitDirectory { dir, _ ->
                        ensureActive()

                        // Skipping the subtree also skips the compile_commands.json check for the
                        // excluded directory itself.
                        if (dir in excluded) return@onPreVisitDirectory FileVisitResult.SKIP_SUBTREE

                        val compDBFile = dir.resolve("compile_commands.json")


                        if (compDBFile.exists() && compDBFile.isRegularFile()) {
                            // Refreshes the VFS to find a file that may be new on disk; a null
                            // result is dropped by addIfNotNull.
                            val virtualFile = VfsUtil.findFile(compDBFile, true)

                            addIfNotNull(virtualFile)
                        }
                        FileVisitResult.CONTINUE
                    }
                    // Logging and returning instead of throwing lets one unreadable entry leave
                    // the rest of the walk running.
                    onVisitFileFailed { file, exception ->
                        LOG.warnWithDebug("Failed to access file $file: ${exception.message}", exception)
                        FileVisitResult.SKIP_SUBTREE
                    }
                    // A directory that failed while its entries were being iterated is logged, and
                    // the walk goes on.
                    onPostVisitDirectory { dir, exception ->
                        if (exception != null) {
                            LOG.warnWithDebug("Failed to process directory $dir: ${exception.message}", exception)
                            FileVisitResult.SKIP_SUBTREE
                        } else {
                            FileVisitResult.CONTINUE
                        }
                    }
                }
            }
        }
    }

    private suspend fun getBuildDirectories(): Collection<Pair<Path, CPPEnvironment>> {
        val flavor = CMakeProjectFlavorService.getInstanceAsync(project).flavor
        return flavor.getBuildDirectories(project)
    }

    private suspend fun getFirstCPPEnvironment(): CPPEnvironment? {
        // Only the first CPPEnvironment is used, and it is paired with the project-root databases.
        return CMakeWorkspace.getInstanceAsync(project).environment.filterIsInstance<CPPEnvironment>().firstOrNull()
    }

    suspend fun awaitScan() {
        scanFinishedFlow.first()
    }

    suspend fun awaitInitialScan() {
        initialScan.await()
    }

    internal fun scanAndAddResolves(source: CompDBScanSource): Job {
        val job = scope.launchCancelling(source) {
            LOG.trace("Adding resolves from $source")
            scanAndAddResolvesAsync()

            // Both signals fire only when the scan returns normally, so a failed or cancelled scan
            // leaves waiters suspended. complete has no effect after the first successful scan.
            initialScan.complete(Unit)
            scanFinishedFlow.emit(Unit)
        }
        // Runs on success, failure or cancellation, with the cause logged as null on success.
        job.invokeOnCompletion {
            LOG.trace("Adding resolves from $source finished. Cause: $it")
        }
        return job
    }

    fun scanAndAddResolves(): Job {
        return scanAndAddResolves(CompDBScanSource.UNKNOWN)
    }

    /**
     * Emits scanFinishedFlow but leaves initialScan untouched, so awaitInitialScan still waits for
     * a real scan.
     */
    fun cleanResolves() {
        val job = scope.launchCancelling {
            LOG.trace("Cleaning resolves")
            val provider = CompDBAdditionalContextProvider.getInstanceAsync(project)
            provider.cleanContexts()

            scanFinishedFlow.emit(Unit)
        }
        job.invokeOnCompletion {
            LOG.trace("Cleaning resolves finished. Cause: $it")
        }
    }

    companion object {
        private val LOG = Logger.getInstance(CompDBResolverService::class.java)

        fun getInstance(project: Project): CompDBResolverService {
            return project.service<CompDBResolverService>()
        }

        suspend fun getInstanceAsync(project: Project): CompDBResolverService {
            return project.serviceAsync<CompDBResolverService>()
        }
    }
}
