/*
 * Drives one vcpkg checkout on disk. It runs git, bootstrap and vcpkg command lines through a
 * runner supplied by the caller, then turns their output into package data that other components
 * read from observable properties. Every command goes through runCommandLineProcess, which numbers
 * the call, adds the optional vcpkg root flags, runs one process at a time under a lock and wraps
 * the exit status or launch failure in a CallEngineStatus; callers chain these statuses with plus
 * and the withTransform methods. The lifecycle moves through VcpkgPackageManagerState by
 * compare-and-set, so only the first start or safeStartWithInstall call made from NOT_INITIALIZED
 * does any work, and each transition is announced on the application message bus. Commands that
 * change installed packages run installedList again afterwards, so installedPackages and
 * installedPackagesList are rebuilt after each successful change.
 */
package com.jetbrains.cidr.packagemanager.vcpkg

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.execution.ExecutionException
import com.intellij.execution.process.ProcessNotCreatedException
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.util.io.copyRecursively
import com.intellij.util.io.delete
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallEngineStatus
import com.jetbrains.cidr.packagemanager.calling.CallerEngineBackgroundTask
import com.jetbrains.cidr.packagemanager.calling.VcpkgExecutionFail
import com.jetbrains.cidr.packagemanager.commandline.CommandLineProcessListener
import com.jetbrains.cidr.packagemanager.commandline.GitProgressParser
import com.jetbrains.cidr.packagemanager.commandline.NumericalRatioProgressParser
import com.jetbrains.cidr.packagemanager.commandline.PackageProvidesTargetsStateMachine
import com.jetbrains.cidr.packagemanager.fus.PackageManagerCollector
import com.jetbrains.cidr.packagemanager.utils.JsonUtils.Companion.getNlsSafeTextNodeNullable
import com.jetbrains.cidr.packagemanager.vcpkg.execution.ProcessCommandLineBuilder
import com.jetbrains.cidr.packagemanager.vcpkg.execution.ProcessCommandLineType
import com.jetbrains.cidr.packagemanager.vcpkg.parser.VcpkgOutputParser
import com.jetbrains.cidr.packagemanager.vcpkg.problemfinder.PackageProblemFinder
import com.jetbrains.cidr.packagemanager.vcpkg.service.BundledPackageCacheHolder
import com.jetbrains.cidr.packagemanager.vcpkg.service.TestPropertiesService
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgExecutorService
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgProjectSettings
import kotlin.concurrent.withLock
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import org.jetbrains.annotations.TestOnly
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock

/**
 * Identity is the checkout folder: equals and hashCode use only path, so two instances that point
 * at the same folder compare equal even with different names. Here name is used only in log and
 * progress text, baseUrl is the clone source used by gitCloneRepository, and
 * isForcedBundledNinjaCMake is read on every VCPKG-type command.
 */
class VCPKGPackageManager(
    var name: String,
    val path: Path,
    val baseUrl: String = "https://github.com/microsoft/vcpkg",
    var isForcedBundledNinjaCMake: AtomicProperty<Boolean> = AtomicProperty(false),
) : Disposable.Default {

    companion object {
        /**
         * Matches one line of depend-info --show-depth output and captures the text between the
         * parenthesised depth and the first colon. For example "(1)zlib:x64-windows" yields
         * "zlib", while a line without a parenthesised number yields nothing.
         */
        val DEPENDENCY_LINE_PATTERN = Regex("\\(\\d+\\)([^:]+):.*")
    }

    /**
     * Lifecycle state, changed only through compareAndSetState, so two concurrent start calls
     * cannot both pass the NOT_INITIALIZED check.
     */
    val state = AtomicReference(VcpkgPackageManagerState.NOT_INITIALIZED)

    // additional properties for vcpkg initialization
    @TestOnly
    val downloadsRoot = AtomicProperty<String?>(null)

    /**
     * Like downloadsRoot, each of these roots is left out of the command line while null; once
     * set, addAdditionalVcpkgParameters turns it into the matching vcpkg flag on every VCPKG-type
     * command.
     */
    @TestOnly
    var buildtreesRoot = AtomicProperty<String?>(null)

    @TestOnly
    var installRoot = AtomicProperty<String?>(null)

    @TestOnly
    var packagesRoot = AtomicProperty<String?>(null)

    @TestOnly
    var binarySource = AtomicProperty<String?>(null)

    /**
     * Filled by installedList. Each package name maps to a pair: a map from triplet to installed
     * package, and the description of the first listed entry for that name. Stays null until the
     * first successful list.
     */
    var installedPackages = AtomicProperty<Map<String, Pair<Map<String, VCPKGTripletPackage>, String>>?>(null)
    /**
     * The ungrouped parse result of the same list call, in output order, kept next to the grouped
     * map.
     */
    val installedPackagesList = AtomicProperty<List<VCPKGTripletDescriptionPackage>?>(null)

    /**
     * Filled by updateManager: package name to triplet to the pair of versions parsed from the
     * update output. Null until the first successful update.
     */
    val upgradable =
        AtomicProperty<Map<String, Map<String, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>?>(null)
    /**
     * Filled by allPackages with the full search result. getPackagesByNames reads it as a cache
     * and runs one search per name while it is null.
     */
    val packages = AtomicProperty<List<VCPKGDescriptionPackage>?>(null)

    /**
     * Triplet names read from vcpkg help triplet, set by getTriplets during startup.
     */
    var triplets = AtomicProperty<List<String>?>(null)
    /**
     * Replaced by reloadProblemFinder after each successful start, built from the cache file in
     * the checkout or from the bundled cache.
     */
    val problemFinder = AtomicProperty<PackageProblemFinder?>(null)

    /**
     * Atomically moves state from previous to next. On success it logs and publishes the change
     * through syncPublisher, so listeners run on the calling thread before this returns. When the
     * state was not previous, nothing is published and false is returned; isThrowOnFalse only adds
     * an error log entry and does not throw.
     */
    private fun compareAndSetState(
        previous: VcpkgPackageManagerState,
        next: VcpkgPackageManagerState,
        isThrowOnFalse: Boolean = false,
    ): Boolean {
        if (state.compareAndSet(previous, next)) {
            logger.info("Change state of package manager $name: $previous -> $next")
            ApplicationManager.getApplication()
                .messageBus
                .syncPublisher(PackageManagerEventListener.TOPIC)
                .onPackageManagerChangeState(this)
            return true
        }
        if (isThrowOnFalse) {
            logger.error(
                "Can't change package manager state. Expected atomic operation: " +
                        "$previous -> $next. Found state: ${state.get()}",
            )
        }
        return false
    }

    /**
     * Appends one vcpkg flag for each non-null root property, and calls withForcedCMakeNinja(true)
     * when isForcedBundledNinjaCMake is set; with every property unset the builder comes back
     * unchanged. The result is reassigned after each step because the with methods return the
     * builder to use next.
     */
    private fun addAdditionalVcpkgParameters(builder: ProcessCommandLineBuilder): ProcessCommandLineBuilder {
        var result = builder
        if (downloadsRoot.get() != null) {
            result = result.withAdditionalParameters(arrayOf("--downloads-root=${downloadsRoot.get()}"))
        }
        if (buildtreesRoot.get() != null) {
            result = result.withAdditionalParameters(arrayOf("--x-buildtrees-root=${buildtreesRoot.get()}"))
        }
        if (installRoot.get() != null) {
            result = result.withAdditionalParameters(arrayOf("--x-install-root=${installRoot.get()}"))
        }
        if (packagesRoot.get() != null) {
            result = result.withAdditionalParameters(arrayOf("--x-packages-root=${packagesRoot.get()}"))
        }
        if (binarySource.get() != null) {
            result = result.withAdditionalParameters(arrayOf("--binarysource=${binarySource.get()}"))
        }
        if (isForcedBundledNinjaCMake.get()) {
            result = result.withForcedCMakeNinja(true)
        }
        return result
    }

    /**
     * Held for the whole run of each command, so at most one git, bootstrap or vcpkg process
     * started through this manager runs at a time.
     */
    private val processLock = ReentrantLock()

    /**
     * Counter for command runs; each runCommandLineProcess call takes the next value, the first
     * being 1.
     */
    private val executionId = AtomicProperty(0L)

    /**
     * Central runner for every command. It numbers the call, adds the optional flags to VCPKG-type
     * command lines only, runs under processLock and reports a CallEngineStatus carrying that
     * execution id. A process that could not be created, or any other ExecutionException, becomes
     * a problem naming path with no output. A non-zero exit code becomes a problem carrying
     * stdout, and only exit code 0 yields the ProcessOutput as result.
     */
    private fun runCommandLineProcess(
        processCommandLineBuilder: ProcessCommandLineBuilder,
        runner: (ProcessCommandLineBuilder) -> ProcessOutput
    ): CallEngineStatus<ProcessOutput> {
        // The id is taken before waiting on the lock, so ids follow call order rather than the
        // order in which processes actually run.
        val localExecutionId = executionId.updateAndGet { it + 1L }
        val builder =
            if (processCommandLineBuilder.commandLineType == ProcessCommandLineType.VCPKG) {
                addAdditionalVcpkgParameters(processCommandLineBuilder)
            } else {
                processCommandLineBuilder
            }
        val runnedBuilder =
            builder.withExecutionId(localExecutionId)
        // The returns inside the catch blocks leave runCommandLineProcess directly; withLock still
        // releases the lock because it unlocks in a finally block.
        val output: ProcessOutput = processLock.withLock {
            try {
                runner(runnedBuilder)
            } catch (e: ProcessNotCreatedException) {
                return CallEngineStatus(
                    problem = VcpkgExecutionFail(
                        PackageManagerBundle.message(
                            "vcpkg.return.status.process.failed",
                            path.toString(),
                        ),
                        null,
                    ),
                    executionId = localExecutionId
                )
            } catch (e: ExecutionException) {
                return CallEngineStatus(
                    problem = VcpkgExecutionFail(
                        PackageManagerBundle.message(
                            "vcpkg.return.status.failed.on.execution",
                            path.toString(),
                        ),
                        null,
                    ),
                    executionId = localExecutionId
                )
            }
        }
        // Stderr is not attached to the problem, only stdout, so anything vcpkg prints on stderr
        // alone is not shown with the failure.
        return if (output.exitCode != 0) {
            CallEngineStatus(
                problem = VcpkgExecutionFail(
                    PackageManagerBundle.message("vcpkg.return.status.exit.code.is", output.exitCode),
                    output.stdout
                ),
                executionId = localExecutionId
            )
        } else {
            CallEngineStatus(result = output, executionId = localExecutionId)
        }
    }

    /**
     * Rebuilds problemFinder from parsePackagesCache; both start paths call it only after the
     * triplet listing succeeds.
     */
    fun reloadProblemFinder() {
        problemFinder.set(PackageProblemFinder(parsePackagesCache()))
    }

    /**
     * Prefers .clion/cache.json inside the checkout when it is readable. If reading it throws an
     * IOException, the error is logged and the bundled cache is used, just as when the file is
     * absent or unreadable.
     */
    private fun parsePackagesCache(): List<PackageProblemFinder.PackageManagerTriggerHint> {
        val cacheFile = path.resolve(".clion").resolve("cache.json")
        if (Files.isReadable(cacheFile)) {
            try {
                return Files.newInputStream(cacheFile).use { sourceStream ->
                    PackageProblemFinder.createTriggerHintList(sourceStream)
                }
            } catch (e: IOException) {
                logger.warn("Mock cache was found for vcpkg, but failed when reading it", e)
            }
        }
        return BundledPackageCacheHolder.getInstance().packagesCache
    }

    /**
     * Runs vcpkg help triplet and stores in triplets every output line that begins with a space,
     * trimmed. For example "  x64-linux" becomes "x64-linux", while heading lines that start at
     * column zero are dropped. The Unit result only signals success; the data goes to the
     * property.
     */
    private fun getTriplets(
        runner: (ProcessCommandLineBuilder) -> ProcessOutput,
    ): CallEngineStatus<Unit> {
        return runCommandLineProcess(
            ProcessCommandLineBuilder(ProcessCommandLineType.VCPKG, path.toFile(), listOf("help", "triplet")), runner,
        ).withTransformResult {
            val stdout = it.stdout
            val lines = stdout.split("\n")
                .filter { line -> line.startsWith(" ") }
            triplets.set(
                lines.map { line -> line.trim() }
            )
        }
    }

    /**
     * Blocking call. Checks that the repository folder exists and vcpkg can list its triplets.
     */
    fun start(
        project: Project,
        runner: (ProcessCommandLineBuilder) -> ProcessOutput,
    ): CallEngineStatus<Unit> {
        // Only a caller that finds NOT_INITIALIZED goes on. Any other state, including
        // INITIALIZED, BROKEN or a start already running, returns an empty success without running
        // anything.
        if (!compareAndSetState(VcpkgPackageManagerState.NOT_INITIALIZED, VcpkgPackageManagerState.START_INITIALIZE)) {
            return CallEngineStatus(Unit)
        }
        // A missing path, or a path that is a regular file, marks the manager BROKEN. This method
        // never creates or clones the folder; safeStartWithInstall adds that.
        if (!Files.exists(path) || !Files.isDirectory(path)) {
            compareAndSetState(VcpkgPackageManagerState.START_INITIALIZE, VcpkgPackageManagerState.BROKEN, true)
            return CallEngineStatus(
                problem = VcpkgExecutionFail(
                    PackageManagerBundle.message(
                        "vcpkg.toolwindow.task.start.check.folder.is.not.exist.or.not.folder",
                        path.toString(),
                    ),
                    null,
                )
            )
        } else {
            // The true value exists only when the triplet listing produced a result, and the
            // problem finder is rebuilt only in that case.
            val isRunSuccess = getTriplets(runner).withTransformResult {
                reloadProblemFinder()
                true
            }
            // Any failure of the triplet listing is reported with the same folder message whatever
            // its cause, and the process output is not attached.
            if (isRunSuccess.result != true) {
                compareAndSetState(VcpkgPackageManagerState.START_INITIALIZE, VcpkgPackageManagerState.BROKEN, true)
                return CallEngineStatus(
                    problem = VcpkgExecutionFail(
                        PackageManagerBundle.message(
                            "vcpkg.toolwindow.task.start.check.folder.is.not.empty",
                            path.toString(),
                        ),
                        null,
                    )
                )
            } else {
                // INITIALIZED is published before the optional background update is scheduled.
                compareAndSetState(VcpkgPackageManagerState.START_INITIALIZE, VcpkgPackageManagerState.INITIALIZED, true)

                // The update task is created and launched later through invokeLater, so start
                // returns without waiting for git or the vcpkg update.
                if (VcpkgProjectSettings.getInstance(project).isAutomaticCheckingOnLaunch) {
                    invokeLater {
                        CallerEngineBackgroundTask.launchBackgroundEngineTask(
                            VcpkgExecutorService.getInstance(project).getExecutor(this).gitAndVcpkgUpdate(),
                        )
                    }
                }
                return CallEngineStatus(Unit)
            }
        }
    }

    /**
     * Starts the package manager. When the folder is missing or empty, the repository is cloned
     * and bootstrapped first.
     */
    fun safeStartWithInstall(
        project: Project,
        runner: (ProcessCommandLineBuilder) -> ProcessOutput,
        progressIndicator: ProgressIndicator
    ): CallEngineStatus<Unit> {
        // Same single-entry guard as start: a second call while starting or after a start returns
        // an empty success.
        if (!compareAndSetState(VcpkgPackageManagerState.NOT_INITIALIZED, VcpkgPackageManagerState.START_INITIALIZE)) {
            return CallEngineStatus(Unit)
        }
        progressIndicator.text = PackageManagerBundle.message("progress.title.checking.for.install")
        // An existing non-empty folder is treated as a ready checkout and handed to start. A
        // missing or empty folder falls through to clone, bootstrap and triplet listing.
        if (Files.exists(path)) {
            if (!Files.isDirectory(path)) {
                compareAndSetState(VcpkgPackageManagerState.START_INITIALIZE, VcpkgPackageManagerState.BROKEN, true)
                return CallEngineStatus(
                    problem = VcpkgExecutionFail(
                        PackageManagerBundle.message(
                            "vcpkg.toolwindow.task.start.check.folder.is.not.folder",
                            path.toString(),
                        ),
                        null,
                    )
                )
            }
            // The state is set back to NOT_INITIALIZED first because start runs its own
            // NOT_INITIALIZED to START_INITIALIZE check and would otherwise return at once without
            // doing anything.
            if (path.toFile().list()!!.isNotEmpty()) {
                compareAndSetState(
                    VcpkgPackageManagerState.START_INITIALIZE,
                    VcpkgPackageManagerState.NOT_INITIALIZED,
                    true,
                )
                return start(project, runner)
            }
        }
        // Clone, bootstrap and triplet listing are chained with plus in that order. Clone and
        // bootstrap problems are rewrapped with a message for that step that embeds the short
        // error and keeps the full output.
        return gitCloneRepository(progressIndicator, runner).withTransformProblem {
            VcpkgExecutionFail(
                PackageManagerBundle.message("vcpkg.toolwindow.task.git.clone.failed", it.shortError),
                it.fullOutput,
            )
        }.plus {
            bootstrapManager(progressIndicator, runner).withTransformProblem {
                VcpkgExecutionFail(
                    PackageManagerBundle.message("vcpkg.toolwindow.task.bootstrap.failed", it.shortError),
                    it.fullOutput,
                )
            }
        }.plus {
            getTriplets(runner)
        }.withTransformResult {
            // Reached when the chained status carries a result: the problem finder is reloaded,
            // and only then does the state become INITIALIZED.
            reloadProblemFinder()
            compareAndSetState(VcpkgPackageManagerState.START_INITIALIZE, VcpkgPackageManagerState.INITIALIZED, true)
            Unit
        }.withTransformProblem {
            // When the chain ends in a problem, the manager is marked BROKEN and the problem is
            // returned as it is.
            compareAndSetState(
                VcpkgPackageManagerState.START_INITIALIZE,
                VcpkgPackageManagerState.BROKEN,
                true,
            )
            it
        }
    }

    /**
     * Parse packages json string to a list of packages
     * @param s - JSON list of packages string
     * @param convertFromNodeNameAndVersion - builds a package from (JsonNode, package name, VCPKG version with port)
     * @return Parsed packages
     */
    private fun <T> parsePackagesJson(
        s: String,
        convertFromNodeNameAndVersion: (JsonNode, String, VCPKGVersionWithPort?) -> T,
    ): List<T> {
        // A fresh ObjectMapper is used per call. readTree throws on malformed JSON, and
        // allPackages catches that to fall back to plain text parsing.
        val objectMapper = ObjectMapper()
        val parsed: JsonNode = objectMapper.readTree(s)!!
        return parsed.map { node ->
            val packageName = node["package_name"]?.getNlsSafeTextNodeNullable() ?: ""
            val version = node["version"]?.asText() ?: ""
            val portVersion = node["port_version"]?.asText() ?: ""
            // A port_version of "0" adds nothing; any other value is appended after "#". So
            // version "1.3" with port_version "2" becomes "1.3#2" before parseVersionWithPort,
            // whose result may be null and is passed to the converter as it is.
            val version2 = version + if (portVersion == "0") {
                ""
            } else {
                "#$portVersion"
            }
            val parsedVersion = VcpkgOutputParser.parseVersionWithPort(version2)
            convertFromNodeNameAndVersion(node!!, packageName, parsedVersion)
        }
    }

    /**
     * Parse packages json string to the list of VCPKGTripletDescriptionPackage
     * @param s - JSON output of packages
     * @return Parsed packages
     */
    private fun parseInstalledPackagesJson(s: String): List<VCPKGTripletDescriptionPackage> =
        parsePackagesJson(s, { node, packageName, version ->
            val triplet = node["triplet"]?.getNlsSafeTextNodeNullable() ?: ""
            // desc is read as a JSON array of lines joined with newlines. A missing desc gives an
            // empty description, and an element for which getNlsSafeTextNodeNullable returns null
            // contributes an empty string.
            val desc = node["desc"]?.joinToString(separator = "\n") { it.getNlsSafeTextNodeNullable() ?: "" } ?: ""
            VCPKGTripletDescriptionPackage(
                name = packageName,
                version = version,
                triplet = triplet,
                description = desc
            )
        })

    /**
     * Parse packages json string to the list of VCPKGDescriptionPackage
     * @param s - JSON output of packages
     * @return Parsed packages
     */
    private fun parseFullPackages(s: String): List<VCPKGDescriptionPackage> =
        parsePackagesJson(s, { node, packageName, version ->
            val desc = node["description"]?.joinToString(separator = "\n") { it.getNlsSafeTextNodeNullable() ?: "" } ?: ""
            // Same shape as the installed entries but without a triplet; the description comes
            // from the description field, joined line by line with newlines.
            VCPKGDescriptionPackage(
                name = packageName,
                version = version,
                description = desc
            )
        })

    /**
     * Parses the plain text search output. A line starting with a space continues the previous
     * row; each row is then split on whitespace into name, optional version and description. Rows
     * whose first word begins with "<" are discarded, a single word gives a package with no
     * version and an empty description, and the result is sorted by name.
     */
    private fun parsePackages(rows: List<String>): List<VCPKGDescriptionPackage> {
        val realRows = arrayListOf<String>()
        for (line in rows) {
            if (line.startsWith(" ")) {
                // The continuation is joined onto the last row after a single space, so a wrapped
                // description ends up on one row before splitting.
                realRows[realRows.size - 1] += " " + line.replace("^\\w".toRegex(), "")
            } else {
                realRows.add(line)
            }
        }
        return realRows.mapNotNull { row ->
            val parsedRow = row.split("\\s+".toRegex()).map { it.trim() }.let {
                // Skip rows whose first word starts with "<"
                val firstWord = it.getOrNull(0) ?: ""
                if (firstWord.startsWith("<")) {
                    return@let listOf()
                }
                return@let it
            }
            // A second word is kept as the version only when it parses and is not a
            // VCPKGStringVersion; otherwise it becomes the first word of the description. For
            // example, "zlib 1.3 A compression library" gives name zlib, version 1.3 and
            // description "A compression library" if 1.3 parses to a version that is not a
            // VCPKGStringVersion.
            when (parsedRow.size) {
                0 -> null
                1 -> VCPKGDescriptionPackage(parsedRow[0], null, "")
                else -> {
                    val version = VcpkgOutputParser.parseVersionWithPort(parsedRow[1])
                    if (version != null && version.vcpkgVersion !is VCPKGVersion.VCPKGStringVersion) {
                        VCPKGDescriptionPackage(parsedRow[0], version, parsedRow.drop(2).joinToString(" "))
                    } else {
                        VCPKGDescriptionPackage(
                            parsedRow[0],
                            null,
                            parsedRow.drop(1).joinToString(" "),
                        )
                    }
                }
            }
        }.sortedBy { it.name }
    }

    /**
     * Fetches remote updates and checks whether the local branch is up to date.
     * @return true if the branch is up to date
     */
    fun checkForUpdate(
        indicator: ProgressIndicator?,
        runner: (ProcessCommandLineBuilder) -> ProcessOutput,
    ): CallEngineStatus<Boolean> {
        // Runs git remote update and then git status -uno in the checkout. The answer is true only
        // when the status text contains "Your branch is up to date", so any other status text
        // yields false. A non-null indicator receives progress parsed from the first command only.
        val processCommandLine = ProcessCommandLineBuilder(
            ProcessCommandLineType.GIT, path.toFile(),
            listOf("remote", "update"),
            listeners = if (indicator != null) {
                listOf(CommandLineProcessListener(GitProgressParser(indicator)))
            } else {
                listOf()
            }
        )

        return runCommandLineProcess(
            processCommandLine, runner = runner
        ).plus {
            runCommandLineProcess(
                ProcessCommandLineBuilder(ProcessCommandLineType.GIT, path.toFile(), listOf("status", "-uno")),
                runner = runner,
            ).withTransformResult { output ->
                output.stdout.contains("Your branch is up to date")
            }
        }
    }

    /**
     * Test method: copies the original package manager into [path] instead of installing it.
     */
    @TestOnly
    fun testInstall(): CallEngineStatus<Unit> {
        // The copy source is the manager stored in TestPropertiesService under
        // ORIGINAL_PACKAGE_MANAGER.
        val originalVcpkg =
            TestPropertiesService.getInstance().getAndRemoveNotNullUserData(TestPropertiesService.ORIGINAL_PACKAGE_MANAGER)
        // An existing but empty folder is deleted before copying; a non-empty folder is left as it
        // is.
        if (Files.exists(path) && path.listDirectoryEntries().isEmpty()) {
            path.delete()
        }
        originalVcpkg.path.copyRecursively(this.path)
        return CallEngineStatus(Unit)
    }

    /**
     * Clone repository into [path] folder.
     */
    private fun gitCloneRepository(
        indicator: ProgressIndicator?,
        runner: (ProcessCommandLineBuilder) -> ProcessOutput,
    ): CallEngineStatus<Boolean> {
        // Clone runs in the parent folder with path.name as the target directory, so the checkout
        // lands exactly at path. --progress makes git print progress, which GitProgressParser
        // turns into indicator updates when an indicator is given.
        val processCommandLine = ProcessCommandLineBuilder(
            ProcessCommandLineType.GIT, path.parent.toFile(),
            listOf("clone", "--progress", baseUrl, path.name),
            listeners = if (indicator != null) {
                listOf(CommandLineProcessListener(GitProgressParser(indicator)))
            } else {
                listOf()
            },
        )
        return runCommandLineProcess(processCommandLine, runner).withTransformResult { true }
    }

    /**
     * Runs the bootstrap command and logs a usage event on success
     */
    fun bootstrapManager(
        indicator: ProgressIndicator?,
        runner: (ProcessCommandLineBuilder) -> ProcessOutput,
    ): CallEngineStatus<Boolean> {
        // Sets the indicator text when an indicator is given, runs the BOOTSTRAP command line in
        // the checkout, and logs one countOfInstallVCPKG event only when the run succeeds.
        indicator?.text = PackageManagerBundle.message("vcpkg.toolwindow.task.bootstrap.vcpkg")
        return runCommandLineProcess(
            ProcessCommandLineBuilder(ProcessCommandLineType.BOOTSTRAP, path.toFile()), runner
        ).withTransformResult {
            PackageManagerCollector.countOfInstallVCPKG.log()
            true
        }
    }

    /**
     * Get the HEAD Git commit hash
     */
    fun getBuiltinBaseline(
        runner: (ProcessCommandLineBuilder) -> ProcessOutput,
    ): CallEngineStatus<String> {
        // Returns the output of git rev-parse HEAD, the commit hash of the checked-out revision,
        // trimmed of its trailing newline.
        return runCommandLineProcess(
            ProcessCommandLineBuilder(ProcessCommandLineType.GIT, path.toFile(), listOf("rev-parse", "HEAD")), runner
        ).withTransformResult {
            it.stdout.trim()
        }
    }

    /**
     * Execute a VCPKG Installed list command and populate [installedPackages] property
     *
     * @returns list of installed packages with descriptions. This is full list
     */
    fun installedList(runner: (ProcessCommandLineBuilder) -> ProcessOutput): CallEngineStatus<List<VCPKGTripletDescriptionPackage>> {
        // Runs vcpkg list in JSON form with the root given explicitly, and rebuilds both installed
        // properties from the parsed entries.
        return runCommandLineProcess(
            ProcessCommandLineBuilder(
                ProcessCommandLineType.VCPKG, path.toFile(),
                listOf("list", "--x-json", "--vcpkg-root=$path")

            ),
            runner = runner
        ).withTransformResult { output ->
            val stdout = output.stdout
            val result = parseInstalledPackagesJson(stdout)
            // Groups entries by name, then by triplet, keeping the first entry for each triplet
            // and converting it to a VCPKGTripletPackage. That map is paired with the description
            // of the name's first entry. For example, entries zlib:x64-linux and zlib:x64-windows
            // become one key zlib with two triplets.
            installedPackages.set(result.groupBy { it.name }.map { nameAndPackage ->
                val triplets = nameAndPackage.value.groupBy { it.triplet }.mapNotNull { (triplet, tripletPackages) ->
                    if (tripletPackages.isEmpty()) {
                        return@mapNotNull null
                    }
                    return@mapNotNull Pair(triplet, tripletPackages.first())
                }.toMap().mapValues { it.value.toVcpkgTripletPackage() }.toMutableMap().let { map ->
                    if (map.isEmpty()) {
                        return@let null
                    }
                    map
                }
                nameAndPackage.key to triplets?.let { it to nameAndPackage.value.first().description }
            }.mapNotNull { entry -> entry.second?.let { entry.first to it } }.toMap().toMutableMap())
            // installedPackagesList keeps the ungrouped entries in output order, so duplicates of
            // a name and triplet remain visible here even though the grouped map keeps only the
            // first.
            installedPackagesList.set(result)
            return@withTransformResult result
        }
    }

    /**
     * Execute a VCPKG Search command and populate [packages] property.
     */
    fun allPackages(runner: (ProcessCommandLineBuilder) -> ProcessOutput): CallEngineStatus<List<VCPKGDescriptionPackage>> {
        // Searches the whole catalogue with --x-json and --x-full-desc. The result replaces
        // packages, which getPackagesByNames then uses instead of one search per name.
        val processCommandLineBuilder = ProcessCommandLineBuilder(
            ProcessCommandLineType.VCPKG, path.toFile(),
            listOf("search", "--x-json", "--x-full-desc", "--vcpkg-root=$path")
        )
        return runCommandLineProcess(
            processCommandLineBuilder,
            runner = runner,
        ).withTransformResult { output ->
            val result = try {
                // Any exception from the JSON path sends the output to parsePackages instead: the
                // text from the outdated-results notice onwards is cut off, and blank lines are
                // dropped before parsing.
                parseFullPackages(output.stdout)
            } catch (e: Exception) {
                // Fall back to parsing the plain text output
                parsePackages(
                    output.stdout.substringBefore(
                        "The result may be outdated. Run `git pull` to get the latest results"
                    ).split("\n").filter { !it.isBlank() }
                )
            }
            packages.set(result)
            result
        }
    }

    /**
     * Only the two package types that carry a triplet yield one; any other
     * DisplayableDependencyPackage, or null, yields null.
     */
    private fun getTriplet(pkg: DisplayableDependencyPackage?): String? =
        if (pkg is VCPKGTripletPackage) {
            pkg.triplet
        } else if (pkg is VCPKGTripletDescriptionPackage) {
            pkg.triplet
        } else {
            null
        }

    /**
     * Formats a package as a vcpkg package spec: the name alone, or name:triplet when a triplet is
     * known, so zlib with x64-windows becomes "zlib:x64-windows".
     */
    private fun convertPackageToString(pkg: DisplayableDependencyPackage): String {
        val name = pkg.name
        val triplet = getTriplet(pkg) ?: return name
        return "$name:$triplet"
    }

    /**
     * Keeps the order of pkgs, which becomes the order of the specs on the command line.
     */
    private fun convertPackagesToList(pkgs: List<DisplayableDependencyPackage>): List<String> {
        return pkgs.map { convertPackageToString(it) }
    }

    /**
     * Execute an Installation command
     */
    fun installPackage(
        pkgs: List<DisplayableDependencyPackage>, indicator: ProgressIndicator,
        additionalArguments: List<String>? = null,
        forceDefaultTriplet: String?,
        runner: (ProcessCommandLineBuilder) -> ProcessOutput,
    ): CallEngineStatus<Pair<List<VCPKGTripletPackage>, String>> {
        // Listens to the install output as it arrives; after the run its collected lines are
        // joined with newlines into the second element of the result.
        val machine = PackageProvidesTargetsStateMachine()

        // The arguments are install, then one spec per package in the given order, then
        // additionalArguments appended unchanged.
        val arguments = mutableListOf("install")
        arguments.addAll(convertPackagesToList(pkgs))
        additionalArguments?.let { arguments.addAll(it) }
        return runCommandLineProcess(
            ProcessCommandLineBuilder(
                ProcessCommandLineType.VCPKG, path.toFile(),
                arguments,
                listeners = listOf(
                    CommandLineProcessListener(NumericalRatioProgressParser(indicator)),
                    CommandLineProcessListener(machine),
                ),
                customParameters = if (forceDefaultTriplet != null) {
                        // With forceDefaultTriplet set, the same triplet is supplied for both
                        // VCPKG_DEFAULT_TRIPLET and VCPKG_DEFAULT_HOST_TRIPLET; otherwise no
                        // custom parameters are passed.
                        mapOf(
                            "VCPKG_DEFAULT_TRIPLET" to forceDefaultTriplet,
                            "VCPKG_DEFAULT_HOST_TRIPLET" to forceDefaultTriplet,
                        )
                    } else {
                        mapOf()
                    }
            ),
            runner = runner
        ).withTransformResult { output ->
            val packages = VcpkgOutputParser.parseInstallConsoleOutput(output.stdout)
            // Refreshes the installed properties after a successful install. The status of this
            // list call is discarded, so a failed refresh does not turn the install into a
            // failure.
            installedList(runner)
            for (installPackage in pkgs) {
                // One usage event per requested package, flagged with whether the package carried
                // a triplet of its own.
                PackageManagerCollector.countOfInstallPackageVCPKG.log(getTriplet(installPackage) != null)
            }
            return@withTransformResult packages to machine.lines.joinToString(separator = "\n")
        }
    }

    /**
     * Execute a Remove command
     */

    fun removePackage(
        pkgs: List<DisplayableDependencyPackage>,
        recursive: Boolean,
        runner: (ProcessCommandLineBuilder) -> ProcessOutput,
    ): CallEngineStatus<List<PackageNameWithTriplet>> {
        // With recursive set, --recurse is appended after the specs.
        val arguments = mutableListOf("remove")
        arguments.addAll(convertPackagesToList(pkgs))
        if (recursive) {
            arguments.add("--recurse")
        }
        return runCommandLineProcess(
            ProcessCommandLineBuilder(ProcessCommandLineType.VCPKG, path.toFile(), arguments), runner = runner
        ).withTransformResult { output ->
            val packages = VcpkgOutputParser.parseRemoveConsoleOutput(output.stdout)
            // As after install, the installed list is refreshed and its status ignored; then one
            // removal event is logged per requested package.
            installedList(runner)
            for (ddp in pkgs) {
                PackageManagerCollector.countOfRemovePackageVCPKG.log()
            }
            return@withTransformResult packages
        }
    }

    /**
     * Execute update command, and update [upgradable] property
     */
    fun updateManager(runner: (ProcessCommandLineBuilder) -> ProcessOutput): CallEngineStatus<List<Pair<PackageNameWithTriplet, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>> {
        // Runs vcpkg update, parses the upgradable packages it reports and rebuilds upgradable
        // from scratch, so packages no longer listed disappear from it.
        return runCommandLineProcess(
            ProcessCommandLineBuilder(
                ProcessCommandLineType.VCPKG, path.toFile(),
                listOf("update")
            ), runner = runner
        ).withTransformResult { output ->
            val packages = VcpkgOutputParser.parseUpdateConsoleOutput(output.stdout)
            val newUpgradable =
                LinkedHashMap<String, LinkedHashMap<String, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>()
            // Insertion-ordered maps keep the order of the output; a repeated name and triplet
            // keeps the last pair of versions seen.
            for (p in packages) {
                if (!newUpgradable.containsKey(p.first.name)) {
                    newUpgradable[p.first.name] = linkedMapOf()
                }
                newUpgradable[p.first.name]!![p.first.triplet] = p.second
            }
            upgradable.set(newUpgradable)
            return@withTransformResult packages
        }
    }

    /**
     * Helper function for upgrading packages
     */
    private fun abstractUpgradePackages(
        parameters: List<String>,
        runner: (ProcessCommandLineBuilder) -> ProcessOutput,
    ): CallEngineStatus<List<VCPKGTripletPackage>> {
        // Shared by both upgrade commands: runs vcpkg with the given parameters, parses the
        // upgrade output and refreshes the installed list, ignoring that refresh's status.
        return runCommandLineProcess(
            ProcessCommandLineBuilder(ProcessCommandLineType.VCPKG, path.toFile(), parameters), runner
        ).withTransformResult { output ->
            val packages = VcpkgOutputParser.parseUpgradeConsoleOutput(output.stdout)
            // update installed list
            installedList(runner)
            packages
        }
    }

    /**
     * Execute upgrade packages command
     */
    fun upgradePackages(
        pkgs: List<DisplayableDependencyPackage>,
        runner: (ProcessCommandLineBuilder) -> ProcessOutput,
    ): CallEngineStatus<List<VCPKGTripletPackage>> {
        // The specs come first and --no-dry-run last, so the upgrade is carried out rather than
        // only reported.
        val arguments = mutableListOf("upgrade")
        arguments.addAll(convertPackagesToList(pkgs))
        arguments.add("--no-dry-run")
        return abstractUpgradePackages(arguments, runner)
    }

    /**
     * Execute upgrade manager command
     */
    fun upgradeManager(
        runner: (ProcessCommandLineBuilder) -> ProcessOutput,
    ): CallEngineStatus<List<VCPKGTripletPackage>> {
        // No package specs are passed, so vcpkg chooses which installed packages to upgrade.
        return abstractUpgradePackages(listOf("upgrade", "--no-dry-run"), runner)
    }

    /**
     * Execute git pull command
     */
    fun updateGitRepository(
        indicator: ProgressIndicator?,
        runner: (ProcessCommandLineBuilder) -> ProcessOutput,
    ): CallEngineStatus<Unit> {
        // Runs git pull in the checkout, sending git progress to the indicator when one is given.
        // The output is discarded; only success or the problem is returned.
        val processCommandLine = ProcessCommandLineBuilder(
            ProcessCommandLineType.GIT, path.toFile(), listOf("pull"),
            listeners = if (indicator != null) {
                listOf(CommandLineProcessListener(GitProgressParser(indicator)))
            } else {
                listOf()
            }
        )
        return runCommandLineProcess(
            processCommandLine, runner = runner,
        ).withTransformResult { }
    }

    /**
     * Execute depend-info command and collect the names of the package dependencies
     */
    fun getDependencies(
        pkg: DisplayableDependencyPackage,
        runner: (ProcessCommandLineBuilder) -> ProcessOutput,
    ): CallEngineStatus<List<String>> {
        // Runs vcpkg depend-info with depths for one package; stdout and stderr are both scanned
        // with DEPENDENCY_LINE_PATTERN.
        val process = ProcessCommandLineBuilder(
            ProcessCommandLineType.VCPKG, path.toFile(),
            listOf("depend-info", "--show-depth", pkg.name)
        )
        return runCommandLineProcess(
            process,
            runner = runner,
        ).withTransformResult { output ->
            val stdout = output.stdout
            val stderr = output.stderr
            // Names are collected from every matching line, the queried package is removed
            // ignoring case, and the rest is deduplicated and sorted. For example, lines
            // "(0)curl:a", "(1)zlib:b" and "(2)zlib:c" queried for curl give ["zlib"].
            val statusResult = stdout.split("\n").plus(stderr.split("\n"))
                .asSequence()
                .map { line -> DEPENDENCY_LINE_PATTERN.findAll(line).mapNotNull { it.groups[1]?.value } }
                .flatten()
                .filter { !it.isBlank() && !it.equals(pkg.name, true) }
                .distinct()
                .sorted()
                .toList()
            return@withTransformResult statusResult
        }
    }

    /**
     * Returns one entry per name in the same order, null where no package with exactly that name
     * was found. With packages cached, every lookup is done in memory. Otherwise each name costs
     * one vcpkg search, the indicator fraction is set to i / names.size before it (0, 1/3 and 2/3
     * for three names), and the first failing search ends the loop with its problem and a null
     * result.
     */
    fun getPackagesByNames(
        indicator: ProgressIndicator?, names: List<String>,
        runner: (ProcessCommandLineBuilder) -> ProcessOutput,
    ): CallEngineStatus<List<DisplayableDependencyPackage?>> {
        var accumulator: CallEngineStatus<List<DisplayableDependencyPackage?>> = CallEngineStatus(listOf())
        // Read once before the loop, so the whole call uses either the cache or searches, even if
        // packages changes meanwhile.
        val cachePackages = packages.get()
        for ((i, name) in names.withIndex()) {
            if (cachePackages == null) {
                indicator?.fraction = i.toDouble() / names.size
                val outputQuery = runCommandLineProcess(
                    ProcessCommandLineBuilder(ProcessCommandLineType.VCPKG, path.toFile(), listOf("search", name, "--x-full-desc")),
                    runner = runner,
                )
                if (outputQuery.problem != null) {
                    return outputQuery.withResult(null)
                }
                // The parsed rows are matched by exact name, so a search that returns only similar
                // names adds null for this entry.
                accumulator = accumulator.plusAssign({
                    outputQuery
                }) { res, output ->
                    val packs = parsePackages(
                        output.stdout.substringBefore(
                            "The result may be outdated. Run `git pull` to get the latest results"
                        ).split("\n").filter { !it.isBlank() }
                    )
                    return@plusAssign res + (packs.firstOrNull { it.name == name })
                }
            } else {
                accumulator = accumulator.withTransformResult { list ->
                    // Look the package up in the cached package list
                    list + cachePackages.find { it.name == name }
                }
            }
        }
        return accumulator
    }

    /**
     * Removes the package manager files if [isRemoveFiles] is true; fails when asked to delete a missing folder
     */
    fun safeRemove(indicator: ProgressIndicator, isRemoveFiles: Boolean): CallEngineStatus<Unit> {
        // A folder that exists is deleted when isRemoveFiles is set, reporting success or a
        // deletion problem; without the flag nothing is done. A missing folder is a problem only
        // when deletion was requested. The lifecycle state is not changed here.
        indicator.text = PackageManagerBundle.message(
            "vcpkg.toolwindow.task.remove.package.manager", name
        )
        if (Files.exists(path)) {
            if (isRemoveFiles) {
                // The returns inside onFailure and onSuccess leave safeRemove directly; any
                // throwable from the delete is logged at info level and turned into a generic
                // problem.
                runCatching {
                    path.delete(true)
                }.onFailure {
                    logger.info("Unknown error while deleting", it)
                    return CallEngineStatus(
                        problem = VcpkgExecutionFail(
                            PackageManagerBundle.message("vcpkg.toolwindow.task.remove.package.manager.error.on.deleting"),
                            null,
                        )
                    )
                }.onSuccess {
                    return CallEngineStatus(Unit)
                }
            } else {
                return CallEngineStatus(Unit)
            }
        }
        if (isRemoveFiles) {
            return CallEngineStatus(
                problem = VcpkgExecutionFail(
                    PackageManagerBundle.message("vcpkg.toolwindow.task.remove.package.manager.asked.to.delete.but.there.is.nothing.to.delete"),
                    null,
                )
            )
        } else {
            return CallEngineStatus(Unit)
        }
    }

    /**
     * NOT_INITIALIZED is the only state from which start or safeStartWithInstall go on, and
     * START_INITIALIZE marks a start in progress. INITIALIZED and BROKEN end a start. The only
     * transition back is the reset safeStartWithInstall makes before handing over to start.
     */
    enum class VcpkgPackageManagerState {
        NOT_INITIALIZED,
        START_INITIALIZE,
        INITIALIZED,
        BROKEN,
    }

    /**
     * Package path needs to be unique
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as VCPKGPackageManager

        // Only path is compared; name, baseUrl and all cached properties are ignored, which
        // matches hashCode.
        return path == other.path
    }

    /**
     * Package path needs to be unique
     */
    override fun hashCode(): Int {
        return path.hashCode()
    }

}
