/*
 * Drives one vcpkg checkout on disk by running git, bootstrap and vcpkg processes and caching what
 * their output says in observable properties. Every public operation builds a
 * ProcessCommandLineBuilder and sends it through runCommandLineProcess, which serialises launches
 * under one lock, numbers them and turns failures into CallResult errors; the caller supplies the
 * runner that actually executes the process. Results are then parsed and written into shared
 * properties such as installedPackages, packages, upgradable and triplets. An atomic state field
 * guards initialisation, so start or safeStartWithInstall has to bring the manager to INITIALIZED,
 * and each state change is broadcast on the application message bus.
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
import com.jetbrains.cidr.packagemanager.calling.CallResult
import com.jetbrains.cidr.packagemanager.calling.VcpkgExecutionFail
import com.jetbrains.cidr.packagemanager.calling.combine
import com.jetbrains.cidr.packagemanager.calling.map
import com.jetbrains.cidr.packagemanager.calling.mapError
import com.jetbrains.cidr.packagemanager.calling.then
import com.jetbrains.cidr.packagemanager.commandline.CommandLineProcessListener
import com.jetbrains.cidr.packagemanager.commandline.GitProgressParser
import com.jetbrains.cidr.packagemanager.commandline.NumericalRatioProgressParser
import com.jetbrains.cidr.packagemanager.commandline.PackageProvidesTargetsStateMachine
import com.jetbrains.cidr.packagemanager.fus.PackageManagerCollector
import com.jetbrains.cidr.packagemanager.utils.JsonUtils
import com.jetbrains.cidr.packagemanager.vcpkg.execution.ProcessCommandLineBuilder
import com.jetbrains.cidr.packagemanager.vcpkg.execution.ProcessCommandLineType
import com.jetbrains.cidr.packagemanager.vcpkg.parser.VcpkgOutputParser
import com.jetbrains.cidr.packagemanager.vcpkg.problemfinder.PackageProblemFinder
import com.jetbrains.cidr.packagemanager.vcpkg.service.BundledPackageCacheHolder
import com.jetbrains.cidr.packagemanager.vcpkg.service.TestPropertiesService
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgExecutorService
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgProjectSettings
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import org.jetbrains.annotations.TestOnly

/**
 * Equality and hashing use only path, so two managers with different names but the same directory
 * are treated as the same manager.
 */
class VCPKGPackageManager(
  var name: String,
  val path: Path,
  val baseUrl: String = "https://github.com/microsoft/vcpkg",
  var isForcedBundledNinjaCMake: AtomicProperty<Boolean> = AtomicProperty(false),
) : Disposable.Default {
  /**
   * Initialisation moves NOT_INITIALIZED to START_INITIALIZE and then to INITIALIZED or BROKEN.
   * The only backward move in this class is START_INITIALIZE to NOT_INITIALIZED, which
   * safeStartWithInstall makes just before delegating to start. Nothing here leaves INITIALIZED or
   * BROKEN.
   */
  enum class VcpkgPackageManagerState {
    NOT_INITIALIZED,
    START_INITIALIZE,
    INITIALIZED,
    BROKEN
  }

  /**
   * Changed only through compareAndSetState, so every transition is atomic and gets published to
   * listeners.
   */
  val state: AtomicReference<VcpkgPackageManagerState> = AtomicReference(VcpkgPackageManagerState.NOT_INITIALIZED)

  /**
   * When set, this and the other test roots below are added as extra flags to every vcpkg-type
   * command by addAdditionalVcpkgParameters.
   */
  @TestOnly
  val downloadsRoot: AtomicProperty<String?> = AtomicProperty(null)

  @TestOnly
  var buildtreesRoot: AtomicProperty<String?> = AtomicProperty(null)

  @TestOnly
  var installRoot: AtomicProperty<String?> = AtomicProperty(null)

  @TestOnly
  var packagesRoot: AtomicProperty<String?> = AtomicProperty(null)

  @TestOnly
  var binarySource: AtomicProperty<String?> = AtomicProperty(null)

  /**
   * Keyed by package name, each value pairs a map from triplet to the installed package with the
   * description of the first listed entry. It is rebuilt from scratch on every successful
   * installedList call.
   */
  var installedPackages:
      AtomicProperty<Map<String, Pair<MutableMap<String, VCPKGTripletPackage>, String>?>?> =
    AtomicProperty(null)

  /**
   * The flat parsed output of the last successful installedList call, in the order vcpkg reported
   * it.
   */
  val installedPackagesList:
      AtomicProperty<List<VCPKGTripletDescriptionPackage>?> =
      AtomicProperty(null)

  /**
   * Keyed by package name and then by triplet, each value holding the pair of versions reported by
   * vcpkg update; replaced wholesale by updateManager.
   */
  val upgradable:
      AtomicProperty<Map<String, Map<String, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>?> =
    AtomicProperty(null)

  /**
   * Filled by allPackages. While it is non-null, getPackagesByNames answers from this list and
   * starts no processes.
   */
  val packages: AtomicProperty<List<VCPKGDescriptionPackage>?> = AtomicProperty(null)

  /**
   * Triplet names taken from vcpkg help triplet; set during start and safeStartWithInstall.
   */
  var triplets: AtomicProperty<List<String>?> = AtomicProperty(null)

  val problemFinder: AtomicProperty<PackageProblemFinder?> = AtomicProperty(null)

  /**
   * Held only while the runner executes, so at most one process per manager runs at a time, even
   * when calls come from different threads.
   */
  private val processLock = ReentrantLock()

  // Incremented for every launched command line process
  private val executionId = AtomicProperty(0L)

  /**
   * Swaps state only if it still equals previous. On success it logs and publishes
   * onPackageManagerChangeState synchronously before returning true. With isThrowOnFalse set, a
   * lost race is logged as an error, but nothing is thrown and the method still returns false.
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
        "Can't change package manager state. Expected atomic operation: $previous -> $next. Found state: ${state.get()}"
      )
    }
    return false
  }

  /**
   * Appends one flag per non-null test root. For example, a downloadsRoot of /tmp/d adds
   * --downloads-root=/tmp/d. A true isForcedBundledNinjaCMake switches the builder to the bundled
   * CMake and Ninja.
   */
  private fun addAdditionalVcpkgParameters(
    builder: ProcessCommandLineBuilder
  ): ProcessCommandLineBuilder {
    var builder = builder
    if (downloadsRoot.get() != null) {
      builder =
        builder.withAdditionalParameters(arrayOf("--downloads-root=${downloadsRoot.get()}"))
    }
    if (buildtreesRoot.get() != null) {
      builder =
        builder.withAdditionalParameters(arrayOf("--x-buildtrees-root=${buildtreesRoot.get()}"))
    }
    if (installRoot.get() != null) {
      builder = builder.withAdditionalParameters(arrayOf("--x-install-root=${installRoot.get()}"))
    }
    if (packagesRoot.get() != null) {
      builder = builder.withAdditionalParameters(arrayOf("--x-packages-root=${packagesRoot.get()}"))
    }
    if (binarySource.get() != null) {
      builder = builder.withAdditionalParameters(arrayOf("--binarysource=${binarySource.get()}"))
    }
    if (isForcedBundledNinjaCMake.get()) {
      builder = builder.withForcedCMakeNinja(true)
    }
    return builder
  }

  /**
   * Central launch path for every command in this class. The execution id is incremented before
   * anything runs, so even a failed launch gets a unique number, and that number travels with both
   * Success and Error results.
   */
  private fun runCommandLineProcess(
    processCommandLineBuilder: ProcessCommandLineBuilder,
    runner: (ProcessCommandLineBuilder) -> ProcessOutput,
  ): CallResult<ProcessOutput> {
    val executionId = executionId.updateAndGet { old -> old + 1 }
    val runnedBuilder =
      (if (processCommandLineBuilder.commandLineType == ProcessCommandLineType.VCPKG) {
          addAdditionalVcpkgParameters(processCommandLineBuilder)
        } else {
          processCommandLineBuilder
        })
        .withExecutionId(executionId)
    val output: ProcessOutput
    processLock.withLock {
      try {
        output = runner(runnedBuilder)
      } catch (e: ProcessNotCreatedException) {
        return CallResult.Error(
          VcpkgExecutionFail(
            PackageManagerBundle.message("vcpkg.return.status.process.failed", path.toString()),
            null,
          ),
          executionId,
        )
      } catch (e: ExecutionException) {
        return CallResult.Error(
          VcpkgExecutionFail(
            PackageManagerBundle.message("vcpkg.return.status.failed.on.execution", path.toString()),
            null,
          ),
          executionId,
        )
      }
    }
    // The exit code is checked after the lock is released. A non-zero code becomes an error that
    // keeps stdout as the full output for display.
    if (output.exitCode != 0) {
      return CallResult.Error(
        VcpkgExecutionFail(
          PackageManagerBundle.message("vcpkg.return.status.exit.code.is", output.exitCode),
          output.stdout,
        ),
        executionId,
      )
    }
    return CallResult.Success<ProcessOutput>(output, executionId)
  }

  /**
   * Replaces the problem finder with one built from the local or bundled package cache; called
   * after triplets load during start-up.
   */
  fun reloadProblemFinder() {
    problemFinder.set(PackageProblemFinder(parsePackagesCache()))
  }

  private fun parsePackagesCache(): List<PackageProblemFinder.PackageManagerTriggerHint> {
    // A readable local cache file takes precedence over the bundled one
    val cacheFile = path.resolve(".clion").resolve("cache.json")
    if (Files.isReadable(cacheFile)) {
      try {
        return Files.newInputStream(cacheFile).use { inputStream ->
          PackageProblemFinder.createTriggerHintList(inputStream)
        }
      } catch (e: IOException) {
        // A read failure is only logged, and control falls through to the bundled cache.
        logger.warn("Mock cache was found for vcpkg, but failed when reading it", e)
      }
    }

    return BundledPackageCacheHolder.getInstance().packagesCache
  }

  /**
   * Keeps only stdout lines that begin with a space and trims them. A line "  x64-linux" becomes
   * the triplet "x64-linux", while heading lines without indentation are dropped.
   */
  private fun getTriplets(runner: (ProcessCommandLineBuilder) -> ProcessOutput): CallResult<Unit> =
    runCommandLineProcess(
        ProcessCommandLineBuilder(ProcessCommandLineType.VCPKG, path.toFile(), listOf("help", "triplet")),
        runner,
      )
      .map { processOutput ->
        triplets.set(
          processOutput.stdout
            .split(Regex("\n"))
            .filter { it.startsWith(" ") }
            .map { it.trim() }
        )
      }

  /**
   * Only the caller that wins the NOT_INITIALIZED to START_INITIALIZE swap does any work. Every
   * other caller gets an immediate Success, even if initialisation is still in progress or has
   * ended in BROKEN.
   */
  fun start(
    project: Project,
    runner: (ProcessCommandLineBuilder) -> ProcessOutput,
  ): CallResult<Unit> {
    val compareResult =
      compareAndSetState(VcpkgPackageManagerState.NOT_INITIALIZED, VcpkgPackageManagerState.START_INITIALIZE)
    if (!compareResult) {
      return CallResult.Success<Unit>(Unit)
    }
    // The directory must already exist. Unlike safeStartWithInstall, this method never clones or
    // bootstraps.
    return if (Files.exists(path) && Files.isDirectory(path)) {
      getTriplets(runner)
        .map {
          reloadProblemFinder()
          true
        }
        .let { isRunSuccess ->
          when (isRunSuccess) {
            is CallResult.Error -> {
              compareAndSetState(
                VcpkgPackageManagerState.START_INITIALIZE,
                VcpkgPackageManagerState.BROKEN,
                isThrowOnFalse = true,
              )
              // The error from getTriplets is dropped here and replaced by a folder-check message
              // with no process output.
              CallResult.Error(
                VcpkgExecutionFail(
                  PackageManagerBundle.message(
                    "vcpkg.toolwindow.task.start.check.folder.is.not.empty",
                    path.toString(),
                  ),
                  null,
                )
              )
            }
            is CallResult.Success<Boolean> -> {
              compareAndSetState(
                VcpkgPackageManagerState.START_INITIALIZE,
                VcpkgPackageManagerState.INITIALIZED,
                isThrowOnFalse = true,
              )
              if (
                VcpkgProjectSettings.getInstance(project)
                  .isAutomaticCheckingOnLaunch()
              ) {
                // The automatic update runs later on the UI thread, after the state is already
                // INITIALIZED, so it never delays this call's result.
                invokeLater {
                  VcpkgExecutorService.getInstance(project)
                    .getExecutor(this)
                    .gitAndVcpkgUpdate()
                    .launchBackgroundEngineTask()
                }
              }
              CallResult.Success<Unit>(Unit)
            }
          }
        }
    } else {
      compareAndSetState(
        VcpkgPackageManagerState.START_INITIALIZE,
        VcpkgPackageManagerState.BROKEN,
        isThrowOnFalse = true,
      )
      CallResult.Error(
        VcpkgExecutionFail(
          PackageManagerBundle.message(
            "vcpkg.toolwindow.task.start.check.folder.is.not.exist.or.not.folder",
            path.toString(),
          ),
          null,
        )
      )
    }
  }

  /**
   * Clones and bootstraps into path when it is missing or empty. A non-empty directory is assumed
   * to be an existing checkout and is handed to start. The same compare-and-set guard as in start
   * makes repeated calls no-ops.
   */
  fun safeStartWithInstall(
    project: Project,
    runner: (ProcessCommandLineBuilder) -> ProcessOutput,
    progressIndicator: ProgressIndicator,
  ): CallResult<Unit> {
    val compareResult =
      compareAndSetState(VcpkgPackageManagerState.NOT_INITIALIZED, VcpkgPackageManagerState.START_INITIALIZE)
    if (!compareResult) {
      return CallResult.Success<Unit>(Unit)
    }
    progressIndicator.setText(PackageManagerBundle.message("progress.title.checking.for.install"))

    if (Files.exists(path)) {
      if (!Files.isDirectory(path)) {
        compareAndSetState(
          VcpkgPackageManagerState.START_INITIALIZE,
          VcpkgPackageManagerState.BROKEN,
          isThrowOnFalse = true,
        )
        return CallResult.Error(
          VcpkgExecutionFail(
            PackageManagerBundle.message(
              "vcpkg.toolwindow.task.start.check.folder.is.not.folder",
              path.toString(),
            ),
            null,
          )
        )
      } else {
        // The state is reset to NOT_INITIALIZED first because start begins with its own
        // NOT_INITIALIZED to START_INITIALIZE swap and would otherwise return early without doing
        // anything.
        if (path.toFile().list()!!.isNotEmpty()) {
          return compareAndSetState(
              VcpkgPackageManagerState.START_INITIALIZE,
              VcpkgPackageManagerState.NOT_INITIALIZED,
              isThrowOnFalse = true,
            )
            .let {
              start(project, runner)
            }
        }
      }
    }
    // Steps run strictly in order: clone, bootstrap, triplets, then the problem finder. The first
    // failing step skips the rest. Clone and bootstrap errors are rewrapped with step-specific
    // messages that keep the original output.
    return gitCloneRepository(progressIndicator, runner)
      .mapError {
        VcpkgExecutionFail(
          PackageManagerBundle.message("vcpkg.toolwindow.task.git.clone.failed", it.shortError),
          it.fullOutput,
        )
      }
      .then {
        bootstrapManager(progressIndicator, runner).mapError {
          VcpkgExecutionFail(
            PackageManagerBundle.message("vcpkg.toolwindow.task.bootstrap.failed", it.shortError),
            it.fullOutput,
          )
        }
      }
      .then { getTriplets(runner) }
      .map {
        reloadProblemFinder()
        compareAndSetState(
          VcpkgPackageManagerState.START_INITIALIZE,
          VcpkgPackageManagerState.INITIALIZED,
          isThrowOnFalse = true,
        )
        Unit
      }
      .mapError {
        compareAndSetState(
          VcpkgPackageManagerState.START_INITIALIZE,
          VcpkgPackageManagerState.BROKEN,
          isThrowOnFalse = true,
        )
        it
      }
  }

  /**
   * Parses a JSON array whose elements carry package_name, version and port_version. A missing
   * name or version becomes an empty string.
   */
  private fun <T> parsePackagesJson(
    s: String,
    convertFromNodeNameAndVersion: (JsonNode, String, VCPKGVersionWithPort?) -> T,
  ): List<T> {
    val objectMapper = ObjectMapper()
    val j = objectMapper.readTree(s)
    return j.map {
      val packageName = it["package_name"]?.let { node -> JsonUtils.getNlsSafeTextNodeNullable(node) } ?: ""
      val s = it["version"]?.asText() ?: ""
      val pre = it["port_version"]?.asText() ?: ""
      // A port_version of "0" is omitted. For example, version 1.2.3 with port_version 2 becomes
      // "1.2.3#2", while port_version 0 gives just "1.2.3".
      val version = s + (if (pre == "0") "" else "#${pre}")
      convertFromNodeNameAndVersion(it, packageName, VcpkgOutputParser.parseVersionWithPort(version))
    }
  }

  private fun parseInstalledPackagesJson(s: String) =
    parsePackagesJson(s) { node, packageName, version ->
      val triplet = node["triplet"]?.let { JsonUtils.getNlsSafeTextNodeNullable(it) } ?: ""
      // desc is treated as an array of text nodes joined with newlines; a missing desc gives an
      // empty description.
      val desc = node["desc"]?.joinToString("\n") { JsonUtils.getNlsSafeTextNodeNullable(it) ?: "" } ?: ""
      VCPKGTripletDescriptionPackage(packageName, version, triplet, desc)
    }

  private fun parseFullPackages(s: String) =
    parsePackagesJson(s) { node, packageName, version ->
      val desc = node["description"]?.joinToString("\n") { JsonUtils.getNlsSafeTextNodeNullable(it) ?: "" } ?: ""
      VCPKGDescriptionPackage(packageName, version, desc)
    }

  /**
   * Fallback parser for plain-text search output. Lines starting with a space are appended to the
   * row before them, then each row is split on whitespace into name, optional version and
   * description, and the results are sorted by name.
   */
  private fun parsePackages(rows: List<String>): List<VCPKGDescriptionPackage> {
    val newRows = mutableListOf<String>()
    for (it in rows) {
      if (it.startsWith(" ")) {
        newRows[newRows.size - 1] += " " + it.replace(Regex("^\\w"), "")
      } else {
        newRows.add(it)
      }
    }
    return newRows
      .mapNotNull {
        it.split(Regex("\\s+")).map { it.trim() }.let { line ->
          val tail = if (line.isNotEmpty() && line[0].startsWith("<")) {
            listOf()
          } else {
            line
          }
          // One token gives a name with no version. For "zlib 1.3.1 A library", a version that
          // parses to something other than VCPKGStringVersion gives name zlib, that version and
          // the description "A library"; otherwise the second token is kept as the start of the
          // description.
          when (tail.size) {
            0 -> null
            1 -> VCPKGDescriptionPackage(tail[0], null, "")
            else -> {
              val version = VcpkgOutputParser.parseVersionWithPort(tail[1])
              if (version == null || version.vcpkgVersion is VCPKGVersion.VCPKGStringVersion) {
                VCPKGDescriptionPackage(tail[0], null, tail.drop(1).joinToString(" "))
              } else {
                VCPKGDescriptionPackage(tail[0], version, tail.drop(2).joinToString(" "))
              }
            }
          }
        }
      }
      .sortedBy { it.name }
  }

  /**
   * Returns true when git status reports the branch as up to date, meaning no update is needed.
   * The remote update must succeed first, or status is never checked.
   */
  fun checkForUpdate(
    indicator: ProgressIndicator?,
    runner: (ProcessCommandLineBuilder) -> ProcessOutput,
  ): CallResult<Boolean> =
    runCommandLineProcess(
        ProcessCommandLineBuilder(
          ProcessCommandLineType.GIT,
          path.toFile(),
          listOf("remote", "update"),
          null,
          if (indicator != null) listOf(CommandLineProcessListener(GitProgressParser(indicator))) else listOf(),
        ),
        runner,
      )
      .then {
        runCommandLineProcess(
            ProcessCommandLineBuilder(ProcessCommandLineType.GIT, path.toFile(), listOf("status", "-uno")),
            runner,
          )
          .map { it.stdout.contains("Your branch is up to date") }
      }

  /**
   * Test-only install that copies the checkout of a manager stored in test properties. An existing
   * empty directory is deleted first, while a non-empty one is left in place before copying.
   */
  @TestOnly
  fun testInstall(): CallResult<Unit> {
    val originalVcpkg =
      TestPropertiesService.getInstance()
        .getAndRemoveNotNullUserData(TestPropertiesService.ORIGINAL_PACKAGE_MANAGER)
    if (Files.exists(path)) {
      if (path.listDirectoryEntries().isEmpty()) {
        path.delete()
      }
    }
    originalVcpkg.path.copyRecursively(path)
    return CallResult.Success<Unit>(Unit)
  }

  /**
   * Runs from the parent directory and passes path.name as the clone target, so the repository
   * lands exactly at path. The parent directory must exist.
   */
  private fun gitCloneRepository(
    indicator: ProgressIndicator?,
    runner: (ProcessCommandLineBuilder) -> ProcessOutput,
  ): CallResult<Boolean> =
    runCommandLineProcess(
        ProcessCommandLineBuilder(
          ProcessCommandLineType.GIT,
          path.parent.toFile(),
          listOf("clone", "--progress", baseUrl, path.name),
          null,
          if (indicator != null) listOf(CommandLineProcessListener(GitProgressParser(indicator))) else listOf(),
        ),
        runner,
      )
      .map { true }

  /**
   * The install usage counter is logged only when bootstrapping exits with code zero.
   */
  fun bootstrapManager(
    indicator: ProgressIndicator?,
    runner: (ProcessCommandLineBuilder) -> ProcessOutput,
  ): CallResult<Boolean> {
    indicator?.setText(PackageManagerBundle.message("vcpkg.toolwindow.task.bootstrap.vcpkg"))
    return runCommandLineProcess(ProcessCommandLineBuilder(ProcessCommandLineType.BOOTSTRAP, path.toFile()), runner).map {
      PackageManagerCollector.countOfInstallVCPKG.log()
      true
    }
  }

  /**
   * Returns the trimmed commit hash of HEAD in the vcpkg checkout.
   */
  fun getBuiltinBaseline(runner: (ProcessCommandLineBuilder) -> ProcessOutput): CallResult<String> =
    runCommandLineProcess(
        ProcessCommandLineBuilder(ProcessCommandLineType.GIT, path.toFile(), listOf("rev-parse", "HEAD")),
        runner,
      )
      .map { it.stdout.trim() }

  /**
   * Besides returning the parsed list, this refreshes both installedPackages and
   * installedPackagesList; on error neither property changes.
   */
  fun installedList(
    runner: (ProcessCommandLineBuilder) -> ProcessOutput
  ): CallResult<List<VCPKGTripletDescriptionPackage>> =
    runCommandLineProcess(
        ProcessCommandLineBuilder(
          ProcessCommandLineType.VCPKG,
          path.toFile(),
          listOf("list", "--x-json", "--vcpkg-root=$path"),
        ),
        runner,
      )
      .map { processOutput ->
        parseInstalledPackagesJson(processOutput.stdout).also { v ->
          installedPackages.set(
            v.groupBy { it.name }
              .map {
                // For each name, entries are grouped by triplet, and the first entry for each
                // triplet becomes that triplet's package.
                val value =
                  it.value
                    .groupBy { v -> v.triplet }
                    .mapNotNull { (triplet, v) -> if (v.isEmpty()) null else Pair(triplet, v.first()) }
                    .associate { (triplet, v) -> triplet to v.toVcpkgTripletPackage() }
                    .toMutableMap()
                    .ifEmpty { null }
                // Names whose triplet map came out empty are dropped by the mapNotNull below.
                it.key to Pair(value, it.value.first().description).let { p ->
                  if (p.first == null) null else Pair(p.first!!, p.second)
                }
              }
              .mapNotNull { if (it.second != null) it.first to it.second!! else null }
              .associate { it.first to it.second }
              .toMutableMap()
          )
          installedPackagesList.set(v)
        }
      }

  /**
   * The JSON parser is tried first. Any exception from it switches to the text parser, which reads
   * only stdout up to the outdated-results notice. Whichever list is produced is also stored in
   * packages.
   */
  fun allPackages(
    runner: (ProcessCommandLineBuilder) -> ProcessOutput
  ): CallResult<List<VCPKGDescriptionPackage>> =
    runCommandLineProcess(
        ProcessCommandLineBuilder(
          ProcessCommandLineType.VCPKG,
          path.toFile(),
          listOf("search", "--x-json", "--x-full-desc", "--vcpkg-root=${path}"),
        ),
        runner,
      )
      .map { processOutput ->
        val packageList = try {
          parseFullPackages(processOutput.stdout)
        } catch (e: Exception) {
          parsePackages(processOutput.stdout
                          .substringBefore("The result may be outdated. Run `git pull` to get the latest results")
                          .split("\n")
                          .filter { it.isNotBlank() })
        }
        packageList.also { packages.set(it) }
      }

  /**
   * Only the two triplet-carrying package types yield a triplet; any other type gives null, and
   * its name is passed to vcpkg without a triplet.
   */
  private fun getTriplet(pkg: DisplayableDependencyPackage) =
    if (pkg is VCPKGTripletPackage) {
        pkg.triplet
      } else if (pkg is VCPKGTripletDescriptionPackage) {
        pkg.triplet
      } else {
        null
      }

  /**
   * A package named zlib with triplet x64-linux becomes "zlib:x64-linux"; one without a triplet
   * stays "zlib".
   */
  private fun convertPackageToString(pkg: DisplayableDependencyPackage) =
    pkg.name.let { name -> getTriplet(pkg)?.let { "$name:$it" } ?: name }

  private fun convertPackagesToList(pkgs: List<DisplayableDependencyPackage>) =
    pkgs.map { convertPackageToString(it) }

  /**
   * Two listeners watch the output as it streams: one drives the progress indicator, and the state
   * machine collects the lines describing provided targets. Those lines, joined with newlines, are
   * returned beside the parsed packages.
   */
  fun installPackage(
    pkgs: List<DisplayableDependencyPackage>,
    indicator: ProgressIndicator,
    additionalArguments: List<String>? = null,
    forceDefaultTriplet: String?,
    runner: (ProcessCommandLineBuilder) -> ProcessOutput,
  ): CallResult<Pair<List<VCPKGTripletPackage>, String>> {
    val machine = PackageProvidesTargetsStateMachine()
    return runCommandLineProcess(
        mutableListOf("install")
          .also { it.addAll(convertPackagesToList(pkgs)) }
          .also { if (additionalArguments != null) it.addAll(additionalArguments) }
          .let {
            ProcessCommandLineBuilder(
              ProcessCommandLineType.VCPKG,
              path.toFile(),
              it,
              null,
              listOf(CommandLineProcessListener(NumericalRatioProgressParser(indicator)),
                     CommandLineProcessListener(machine)),
              if (forceDefaultTriplet != null)
                mapOf("VCPKG_DEFAULT_TRIPLET" to forceDefaultTriplet,
                      "VCPKG_DEFAULT_HOST_TRIPLET" to forceDefaultTriplet)
              else
                mapOf(),
            )
          },
        runner,
      )
      .map { processOutput ->
        val packages = VcpkgOutputParser.parseInstallConsoleOutput(processOutput.stdout)
        // Runs a second process only to refresh the installed caches; its result is not used, so a
        // failure there does not fail the install.
        installedList(runner)
        for (pkg in pkgs) {
          // One usage event is logged per requested package, recording whether that package named
          // a triplet.
          PackageManagerCollector.countOfInstallPackageVCPKG.log(getTriplet(pkg) != null)
        }
        Pair(packages, machine.lines.joinToString("\n"))
      }
  }

  /**
   * With recursive set, --recurse is added. After a successful remove, the installed caches are
   * refreshed the same way as after install.
   */
  fun removePackage(
    pkgs: List<DisplayableDependencyPackage>,
    recursive: Boolean,
    runner: (ProcessCommandLineBuilder) -> ProcessOutput,
  ): CallResult<List<PackageNameWithTriplet>> =
    runCommandLineProcess(
        mutableListOf("remove")
          .also { it.addAll(convertPackagesToList(pkgs)) }
          .also { if (recursive) it.add("--recurse") }
          .let { ProcessCommandLineBuilder(ProcessCommandLineType.VCPKG, path.toFile(), it) },
        runner,
      )
      .map { processOutput ->
        val packages = VcpkgOutputParser.parseRemoveConsoleOutput(processOutput.stdout)
        installedList(runner)
        for (pkg in pkgs) {
          PackageManagerCollector.countOfRemovePackageVCPKG.log()
        }
        packages
      }

  /**
   * Groups the parsed update pairs by package name and then triplet. If one name and triplet
   * appear twice, the later pair overwrites the earlier.
   */
  fun updateManager(
    runner: (ProcessCommandLineBuilder) -> ProcessOutput
  ): CallResult<List<Pair<PackageNameWithTriplet, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>> =
    runCommandLineProcess(
        ProcessCommandLineBuilder(ProcessCommandLineType.VCPKG, path.toFile(), listOf("update")),
        runner,
      )
      .map { processOutput ->
        VcpkgOutputParser.parseUpdateConsoleOutput(processOutput.stdout).also { packages ->
          val result = mutableMapOf<String, MutableMap<String, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>()
          for (pkg in packages) {
            if (!result.containsKey(pkg.first.name)) {
              result[pkg.first.name] = mutableMapOf()
            }
            result[pkg.first.name]!![pkg.first.triplet] = pkg.second
          }
          upgradable.set(result)
        }
      }

  /**
   * Shared by both upgrade entry points. The installed caches are refreshed only after a
   * successful upgrade, and the refresh result is ignored.
   */
  private fun abstractUpgradePackages(
    parameters: List<String>,
    runner: (ProcessCommandLineBuilder) -> ProcessOutput,
  ): CallResult<List<VCPKGTripletPackage>> =
    runCommandLineProcess(
        ProcessCommandLineBuilder(ProcessCommandLineType.VCPKG, path.toFile(), parameters),
        runner,
      )
      .map { processOutput ->
        VcpkgOutputParser.parseUpgradeConsoleOutput(processOutput.stdout).also { installedList(runner) }
      }

  fun upgradePackages(
    pkgs: List<DisplayableDependencyPackage>,
    runner: (ProcessCommandLineBuilder) -> ProcessOutput,
  ): CallResult<List<VCPKGTripletPackage>> =
    mutableListOf("upgrade")
      .also { it.addAll(convertPackagesToList(pkgs)) }
      .also { it.add("--no-dry-run") }
      .let { abstractUpgradePackages(it, runner) }

  fun upgradeManager(runner: (ProcessCommandLineBuilder) -> ProcessOutput):
      CallResult<List<VCPKGTripletPackage>> =
    abstractUpgradePackages(listOf("upgrade", "--no-dry-run"), runner)

  /**
   * Runs git pull in the checkout; when an indicator is given, git progress output drives it.
   */
  fun updateGitRepository(
    indicator: ProgressIndicator?,
    runner: (ProcessCommandLineBuilder) -> ProcessOutput,
  ): CallResult<Unit> =
    runCommandLineProcess(
        ProcessCommandLineBuilder(ProcessCommandLineType.GIT, path.toFile(), listOf("pull"), null,
                                  if (indicator != null)
                                    listOf(CommandLineProcessListener(GitProgressParser(indicator)))
                                  else
                                    listOf()),
        runner,
      )
      .map {}

  /**
   * Reads both stdout and stderr and keeps group 1 of each DEPENDENCY_LINE_PATTERN match, leaving
   * out the package itself regardless of case. The remaining names are de-duplicated and sorted
   * alphabetically.
   */
  fun getDependencies(
    pkg: DisplayableDependencyPackage,
    runner: (ProcessCommandLineBuilder) -> ProcessOutput,
  ): CallResult<List<String>> =
    runCommandLineProcess(
        ProcessCommandLineBuilder(
          ProcessCommandLineType.VCPKG,
          path.toFile(),
          listOf("depend-info", "--show-depth", pkg.name),
        ),
        runner,
      )
      .map { processOutput ->
        ((processOutput.stdout.split("\n") + processOutput.stderr.split("\n")).asSequence()
          .map { line -> DEPENDENCY_LINE_PATTERN.findAll(line).mapNotNull { match -> match.groups[1]?.value } }
          .flatten()
          .filter { it.isNotBlank() && !it.equals(pkg.name, ignoreCase = true) }
          .distinct()
          .sorted()
          .toList())
      }

  /**
   * Returns one entry per requested name in the same order, with null where no package matches.
   * Lookups use the packages cache when it is set and otherwise run one search per name.
   */
  fun getPackagesByNames(
    indicator: ProgressIndicator?,
    names: List<String>,
    runner: (ProcessCommandLineBuilder) -> ProcessOutput,
  ): CallResult<List<DisplayableDependencyPackage?>> {
    var accumulator: CallResult<List<DisplayableDependencyPackage?>> = CallResult.Success<List<DisplayableDependencyPackage?>>(listOf())
    packages.get().let { cachePackages ->
      names.forEachIndexed { index, name ->
        if (cachePackages == null) {
          // Progress is the share of names already handled; for the second of four names it is 1/4
          // = 0.25.
          indicator?.setFraction(index.toDouble() / names.size)
          val outputQuery =
            runCommandLineProcess(
              ProcessCommandLineBuilder(
                ProcessCommandLineType.VCPKG,
                path.toFile(),
                listOf("search", name, "--x-full-desc"),
              ),
              runner,
            )
          // The first failed search returns at once, and results gathered for earlier names are
          // discarded.
          if (outputQuery is CallResult.Error) {
            return outputQuery
          }
          accumulator =
            accumulator.combine(outputQuery) { list, output ->
              parsePackages(
                output.stdout
                  .substringBefore("The result may be outdated. Run `git pull` to get the latest results")
                  .split("\n")
                  .filter { it.isNotBlank() }
              ).let {
                // Only an exact name match counts, because search can also return related
                // packages.
                list + it.firstOrNull { pkg -> pkg.name == name }
              }
            }
        } else {
          accumulator = accumulator.map { list -> list + cachePackages.firstOrNull { pkg -> pkg.name == name } }
        }
      }
    }
    return accumulator
  }

  /**
   * Only touches the disk when isRemoveFiles is true. Asking to delete a missing directory is an
   * error, and without isRemoveFiles the call always succeeds.
   */
  fun safeRemove(indicator: ProgressIndicator, isRemoveFiles: Boolean): CallResult<Unit> {
    indicator.setText(
      PackageManagerBundle.message("vcpkg.toolwindow.task.remove.package.manager", name)
    )

    if (Files.exists(path)) {
      if (isRemoveFiles) {
        // delete(true) removes the directory with its contents; any failure is logged and reported
        // with a generic deletion message.
        runCatching { path.delete(true) }.onFailure {
          logger.info("Unknown error while deleting", it)
          return CallResult.Error(
            VcpkgExecutionFail(
              PackageManagerBundle.message(
                "vcpkg.toolwindow.task.remove.package.manager.error.on.deleting"
              ),
              null,
            )
          )
        }
      }
    } else if (isRemoveFiles) {
      return CallResult.Error(
        VcpkgExecutionFail(
          PackageManagerBundle.message(
            "vcpkg.toolwindow.task.remove.package.manager.asked.to.delete.but.there.is.nothing.to.delete"
          ),
          null,
        )
      )
    }
    return CallResult.Success<Unit>(Unit)
  }

  companion object {
    /**
     * Captures the text between a parenthesised number and the first colon; the line "(2)fmt: x"
     * yields "fmt".
     */
    val DEPENDENCY_LINE_PATTERN = Regex("\\(\\d+\\)([^:]+):.*")
  }

  /**
   * Compares only path, in line with hashCode; name and state are ignored.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    other as VCPKGPackageManager
    return path == other.path
  }

  override fun hashCode(): Int {
    return path.hashCode()
  }
}
