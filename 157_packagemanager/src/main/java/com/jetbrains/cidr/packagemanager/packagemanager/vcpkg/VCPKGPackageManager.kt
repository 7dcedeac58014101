/*
 * Wraps a vcpkg checkout at path: it clones, bootstraps and updates the checkout through git, runs
 * vcpkg commands, and parses their output into package beans. Each public operation builds a
 * ProcessCommandLineBuilder of type VCPKG, GIT or BOOTSTRAP and passes it, with a caller-supplied
 * runner, to runCommandLineProcess. That method numbers the run, adds the test-only vcpkg flags,
 * runs it through the flat-combining helper, and turns exceptions and nonzero exit codes into
 * CallEngineStatus problems. Some results are cached in AtomicProperty fields: allPackages fills
 * packages, which getPackagesByNames then reads. Install, remove and upgrade re-run installedList
 * afterwards to refresh installedPackagesList.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.execution.ExecutionException
import com.intellij.execution.process.ProcessNotCreatedException
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.util.io.copyRecursively
import com.intellij.util.io.delete
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallEngineStatus
import com.jetbrains.cidr.packagemanager.calling.VcpkgExecutionFail
import com.jetbrains.cidr.packagemanager.commandline.CommandLineProcessListener
import com.jetbrains.cidr.packagemanager.commandline.GitProgressParser
import com.jetbrains.cidr.packagemanager.commandline.NumericalRatioProgressParser
import com.jetbrains.cidr.packagemanager.commandline.PackageProvidesTargetsStateMachine
import com.jetbrains.cidr.packagemanager.fus.PackageManagerCollector
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.PackageManagerType
import com.jetbrains.cidr.packagemanager.packagemanager.manager.toolwindow.PackageManager
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.PackageNameWithTriplet
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGDescriptionPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGTripletDescriptionPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGTripletPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGVersion
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGVersionWithPort
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution.VcpkgPackageManagerExecutor
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.parser.VCPKGVisitorEntryPoints
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.runnable.ProcessCommandLineBuilder
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.runnable.ProcessCommandLineType
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.service.TestPropertiesService
import com.jetbrains.cidr.packagemanager.parallel.FlatCombiningClass
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.jvm.internal.Ref
import org.jetbrains.annotations.TestOnly

/**
 * Manages one vcpkg root directory. Equality and hash use only path, so two instances with
 * different name, baseUrl or flags but the same path are equal.
 */
class VCPKGPackageManager(
  override var name: String,
  val path: Path,
  val baseUrl: String = "https://github.com/microsoft/vcpkg",
  var isForcedBundledNinjaCMake: AtomicProperty<Boolean> = AtomicProperty(false)
) : PackageManager {

  /**
   * When non-null, addAdditionalVcpkgParameters passes this as --downloads-root to every
   * VCPKG-type command; null omits the flag.
   */
  @TestOnly
  val downloadsRoot: AtomicProperty<String?> = AtomicProperty(null)

  /**
   * When non-null, passed as --x-buildtrees-root to VCPKG-type commands; null omits the flag.
   */
  @TestOnly
  var buildtreesRoot: AtomicProperty<String?> = AtomicProperty(null)

  /**
   * When non-null, passed as --x-install-root to VCPKG-type commands; null omits the flag.
   */
  @TestOnly
  var installRoot: AtomicProperty<String?> = AtomicProperty(null)

  /**
   * When non-null, passed as --x-packages-root to VCPKG-type commands; null omits the flag.
   */
  @TestOnly
  var packagesRoot: AtomicProperty<String?> = AtomicProperty(null)

  /**
   * When non-null, passed as --binarysource to VCPKG-type commands; null omits the flag.
   */
  @TestOnly
  var binarySource: AtomicProperty<String?> = AtomicProperty(null)

  override val type: PackageManagerType = PackageManagerType.VCPKG

  /**
   * Null until something sets it; no method here writes it.
   */
  var installedPackages: AtomicProperty<Map<String, Pair<Map<String, VCPKGTripletPackage>, String>>?> = AtomicProperty(null)

  /**
   * Written by installedList after each successful `list --x-json`, and so also after install,
   * remove and upgrade.
   */
  val installedPackagesList: AtomicProperty<List<VCPKGTripletDescriptionPackage>?> = AtomicProperty(null)

  /**
   * Written by updateManager; maps package name to triplet to the pair of versions that the update
   * output reports.
   */
  val updatePackages: AtomicProperty<Map<String, Map<String, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>?> = AtomicProperty(null)

  /**
   * Cache of the full catalogue written by allPackages; getPackagesByNames reads it instead of
   * running one search per name.
   */
  val packages: AtomicProperty<List<VCPKGDescriptionPackage>?> = AtomicProperty(null)

  /**
   * Written by start from the indented lines of `help triplet`; null until start has succeeded.
   */
  var triplets: AtomicProperty<List<String>?> = AtomicProperty(null)

  /**
   * Class which can merge the calls and put the results back to the waiting threads
   */
  private val flatCombiningClass: FlatCombiningClass = FlatCombiningClass()

  /**
   * Id of the last execution. It is increased on each command line run
   */
  private val executionId: AtomicProperty<Long> = AtomicProperty(0)

  /**
   * Appends one flag for each non-null test-only root, and forces the bundled CMake/Ninja when
   * that property is true. The builder is reassigned on each step, so the flags accumulate on
   * whatever withAdditionalParameters returns.
   */
  private fun ProcessCommandLineBuilder.addAdditionalVcpkgParameters(): ProcessCommandLineBuilder {
    var processCommandLineBuilder = this
    if (downloadsRoot.get() != null) {
      processCommandLineBuilder = processCommandLineBuilder.withAdditionalParameters("--downloads-root=${downloadsRoot.get()}")
    }
    if (buildtreesRoot.get() != null) {
      processCommandLineBuilder = processCommandLineBuilder.withAdditionalParameters("--x-buildtrees-root=${buildtreesRoot.get()}")
    }
    if (installRoot.get() != null) {
      processCommandLineBuilder = processCommandLineBuilder.withAdditionalParameters("--x-install-root=${installRoot.get()}")
    }
    if (packagesRoot.get() != null) {
      processCommandLineBuilder = processCommandLineBuilder.withAdditionalParameters("--x-packages-root=${packagesRoot.get()}")
    }
    if (binarySource.get() != null) {
      processCommandLineBuilder = processCommandLineBuilder.withAdditionalParameters("--binarysource=${binarySource.get()}")
    }
    if (isForcedBundledNinjaCMake.get()) {
      processCommandLineBuilder = processCommandLineBuilder.withForcedCMakeNinja(true)
    }
    return processCommandLineBuilder
  }

  /**
   * The single path through which every command runs. The id comes from an atomic increment, so
   * each call gets a distinct number, and the same id is attached to both the builder and the
   * returned status. Extra vcpkg flags are added only for VCPKG-type commands, never for git or
   * bootstrap.
   */
  private fun runCommandLineProcess(processCommandLineBuilder: ProcessCommandLineBuilder,
                                    runner: (ProcessCommandLineBuilder) -> ProcessOutput
  ): CallEngineStatus<ProcessOutput> {
    val localExecutionId = executionId.updateAndGet { it + 1 }
    val runnedBuilder = (if (processCommandLineBuilder.commandLineType == ProcessCommandLineType.VCPKG) {
      processCommandLineBuilder.addAdditionalVcpkgParameters()
    } else {
      processCommandLineBuilder
    }).withExecutionId(localExecutionId)
    // The runner executes inside the combining lambda, so its exception cannot propagate directly;
    // it is stored here and inspected after putAndGet returns.
    val futureException: Ref.ObjectRef<Exception?> = Ref.ObjectRef()
    // The run may be merged with other calls; an exception is handed back through futureException
    val result = flatCombiningClass.putAndGet(FlatCombiningClass.RunnableResult {
      try {
        runner(runnedBuilder)
      } catch (e: Exception) {
        futureException.element = e
        null
      }
    }) as ProcessOutput?
    when (futureException.element) {
      is ProcessNotCreatedException -> return CallEngineStatus(
        problem = VcpkgExecutionFail(PackageManagerBundle.message("vcpkg.return.status.process.failed"), null), id = localExecutionId
      )

      is ExecutionException -> return CallEngineStatus(
        problem = VcpkgExecutionFail(PackageManagerBundle.message("vcpkg.return.status.failed.on.execution"), null), id = localExecutionId
      )
    }
    // Any other exception type is not mapped to a status and is rethrown to the caller.
    if (futureException.element != null) {
      throw futureException.element!!
    }
    // A run that completed with a nonzero exit code becomes a problem that carries stdout, for
    // example exit code 1 gives the "exit code is" message with 1 and the output text.
    if (result!!.exitCode != 0) {
      return CallEngineStatus(
        problem = VcpkgExecutionFail(PackageManagerBundle.message("vcpkg.return.status.exit.code.is", result.exitCode), result.stdout), id = localExecutionId
      )
    }
    return CallEngineStatus(result, id = localExecutionId)
  }

  /**
   * Try to start the package manager and collect full triplet list
   */
  fun start(runner: (ProcessCommandLineBuilder) -> ProcessOutput): CallEngineStatus<Boolean> {
    // `vcpkg help triplet` lists triplet names as indented lines. Only lines starting with a space
    // are kept and then trimmed, so "  abc" becomes "abc" and heading lines are dropped.
    val echoCommandLineBuilder = ProcessCommandLineBuilder(
      commandLineType = ProcessCommandLineType.VCPKG, workDirectory = path.toFile(), args = listOf("help", "triplet")
    )
    val status = runCommandLineProcess(echoCommandLineBuilder, runner)
    return status.withTransformResult { processOutput ->
      val tripletList = processOutput.stdout.split("\n").filter { it.startsWith(" ") }
      triplets.set(tripletList.map { it.trim() })
      true
    }
  }

  /**
   * Iterating a Jackson JsonNode yields an array's elements or an object's values, so both a JSON
   * array and an object keyed by package give one converted item per entry.
   */
  private fun <T> parsePackagesJson(string: String, converted: (JsonNode) -> T): List<T> {
    val mapper = ObjectMapper()
    val mapped = mapper.readTree(string)
    return mapped.map(converted)
  }

  /**
   * Transforms the result from vcpkg in json installed format
   */
  internal fun parseInstalledPackagesJson(string: String): List<VCPKGTripletDescriptionPackage> = parsePackagesJson(string) { node ->
    VCPKGTripletDescriptionPackage(
      name = node["package_name"].asText(),
      version = VCPKGVisitorEntryPoints.visitVersionWithPort("${node["version"].asText()}#${node["port_version"].asInt()}"),
      description = node["desc"]?.joinToString(" ") { it.asText() } ?: "",
      triplet = node["triplet"].asText()
    )
  }

  /**
   * Transforms the result from vcpkg in json format with full description
   */
  private fun parseFullPackages(string: String): List<VCPKGDescriptionPackage> = parsePackagesJson(string) { node ->
    VCPKGDescriptionPackage(
      name = node["package_name"].asText(),
      version = VCPKGVisitorEntryPoints.visitVersionWithPort("${node["version"].asText()}#${node["port_version"].asInt()}"),
      description = node["description"]?.let { if (it.isArray) it.joinToString(" ") { line -> line.asText() } else it.asText() } ?: ""
    )
  }

  /**
   * Parses plain-text search output. A row that starts with a space is a continuation and is
   * appended to the previous row. Each merged row is split on whitespace: token one is the name,
   * and token two is the version if it parses as a non-string version, otherwise it is kept as
   * part of the description. For example, "foo 1.2#1 A lib" gives name foo, version 1.2#1 and
   * description "A lib".
   */
  private fun parsePackages(rows: List<String>): List<VCPKGDescriptionPackage> {
    val realRows = mutableListOf<String>()
    for (line in rows) {
      if (line.startsWith(" ")) {
        realRows[realRows.size - 1] = "${realRows[realRows.size - 1]} ${line.replace("""^\w""".toRegex(), "")}"
      } else {
        realRows.add(line)
      }
    }
    return realRows.mapNotNull { line ->
      val row = line.split("""\s+""".toRegex()).map { it.trim() }.let { if (it.isNotEmpty() && it[0].startsWith("<")) emptyList() else it }
      when (row.size) {
        0 -> null
        // A bare name with no other tokens gives a package with no version and an empty
        // description.
        1 -> VCPKGDescriptionPackage(name = row[0], version = null, description = "")
        else -> {
          val version = VCPKGVisitorEntryPoints.visitVersionWithPort(row[1])
          // A null or string-type version means the second token was not a real version, so the
          // description starts at token two instead of token three.
          if (version == null || version.vcpkgVersion is VCPKGVersion.VCPKGStringVersion) VCPKGDescriptionPackage(name = row[0],
                                                                                                                  version = null,
                                                                                                                  description = row.drop(1).joinToString(" "))
          else VCPKGDescriptionPackage(name = row[0], version = version, description = row.drop(2).joinToString(" "))
        }
      }
    }.sortedBy { it.name }
  }

  /**
   * Checks if the package manager is installed: try to run fast command "vcpkg help topics"
   */
  fun isInstalled(runner: (ProcessCommandLineBuilder) -> ProcessOutput): CallEngineStatus<Boolean> {
    // `help topics` serves only as a quick probe; success, with exit code 0 and no exception, maps
    // to true.
    val echoCommandLineBuilder = ProcessCommandLineBuilder(
      commandLineType = ProcessCommandLineType.VCPKG, workDirectory = path.toFile(), args = listOf("help", "topics")
    )
    val status = runCommandLineProcess(echoCommandLineBuilder, runner)
    return status.withTransformResult { true }
  }

  /**
   * Checks if the package manager needs to be updated using command "git remote update"
   * and "git status -uno"
   */
  fun checkForUpdate(indicator: ProgressIndicator?, runner: (ProcessCommandLineBuilder) -> ProcessOutput): CallEngineStatus<Boolean> {
    // Runs `git remote update` first, reporting git progress to the indicator when one is given.
    // The status check runs only inside the lambda handed to the plus operator.
    val echoCommandLineBuilder = ProcessCommandLineBuilder(
      commandLineType = ProcessCommandLineType.GIT, workDirectory = path.toFile(), args = listOf("remote", "update"),
      listeners = if (indicator != null) listOf(CommandLineProcessListener(GitProgressParser(indicator))) else emptyList()
    )
    val status = runCommandLineProcess(echoCommandLineBuilder, runner)
    return status + {
      val echoMessageCommandLineBuilder = ProcessCommandLineBuilder(
        commandLineType = ProcessCommandLineType.GIT, workDirectory = path.toFile(), args = listOf("status", "-uno")
      )
      val messageStatus = runCommandLineProcess(echoMessageCommandLineBuilder, runner)
      // The checkout counts as outdated only when `git status -uno` prints "Your branch is
      // behind"; any other output gives false.
      messageStatus.withTransformResult { processOutput -> processOutput.stdout.contains("Your branch is behind") }
    }
  }

  @TestOnly
  fun testInstall(): CallEngineStatus<Unit> {
    // Copies the checkout registered in TestPropertiesService into path instead of cloning.
    // getAndRemove takes that entry out of the service.
    val originalVcpkg = TestPropertiesService.instance.getAndRemoveNotNullUserData(TestPropertiesService.ORIGINAL_PACKAGE_MANAGER)
    // An existing but empty target directory is deleted first so copyRecursively can create it
    // fresh.
    if (Files.exists(path)){
      if (path.listDirectoryEntries().isEmpty()) {
        path.delete()
      }
    }
    originalVcpkg.path.copyRecursively(path)
    return CallEngineStatus(result = Unit)
  }

  /**
   * Clones the repository from [baseUrl] into [path] using "git" command
   */
  fun gitCloneRepository(indicator: ProgressIndicator?, runner: (ProcessCommandLineBuilder) -> ProcessOutput): CallEngineStatus<Boolean?> {
    // Runs in the parent directory and clones into path.name, so the repository lands exactly at
    // path. path must therefore have a parent.
    val echoCommandLineBuilder = ProcessCommandLineBuilder(
      commandLineType = ProcessCommandLineType.GIT,
      workDirectory = path.parent.toFile(),
      args = listOf("clone", "--progress", baseUrl, path.name),
      listeners = if (indicator != null) listOf(CommandLineProcessListener(GitProgressParser(indicator))) else emptyList()
    )
    val status = runCommandLineProcess(echoCommandLineBuilder, runner)
    return status.withTransformResult { true }
  }

  /**
   * Executes bootstrap script
   */
  fun bootstrapManager(indicator: ProgressIndicator?, runner: (ProcessCommandLineBuilder) -> ProcessOutput): CallEngineStatus<Boolean> {
    indicator?.run {
      text = PackageManagerBundle.message("vcpkg.toolwindow.task.bootstrap.vcpkg")
    }

    // No arguments are given; the BOOTSTRAP command type determines what is executed in the root
    // directory.
    val echoCommandLineBuilder = ProcessCommandLineBuilder(
      commandLineType = ProcessCommandLineType.BOOTSTRAP, workDirectory = path.toFile()
    )
    val status = runCommandLineProcess(echoCommandLineBuilder, runner)
    return status.withTransformResult { true }
  }

  /**
   * Get the git baseline from rev-parse
   */
  fun getBuiltinBaseline(runner: (ProcessCommandLineBuilder) -> ProcessOutput): CallEngineStatus<String?> {
    // The commit hash of HEAD in the checkout, with the trailing newline trimmed.
    val echoCommandLineBuilder = ProcessCommandLineBuilder(
      commandLineType = ProcessCommandLineType.GIT, workDirectory = path.toFile(), args = listOf("rev-parse", "HEAD")
    )
    val status = runCommandLineProcess(echoCommandLineBuilder, runner)
    return status.withTransformResult { processOutput -> processOutput.stdout.trim() }
  }

  /**
   * Represent full list of installed packages
   */
  fun installedList(runner: (ProcessCommandLineBuilder) -> ProcessOutput): CallEngineStatus<List<VCPKGTripletDescriptionPackage>?> {
    // --vcpkg-root is set explicitly to path, in addition to the working directory.
    val echoCommandLineBuilder = ProcessCommandLineBuilder(
      commandLineType = ProcessCommandLineType.VCPKG, workDirectory = path.toFile(), args = listOf("list", "--x-json", "--vcpkg-root=$path")
    )
    val status = runCommandLineProcess(echoCommandLineBuilder, runner)
    // The parsed list is cached in installedPackagesList before being returned.
    return status.withTransformResult { processOutput ->
      val list = parseInstalledPackagesJson(processOutput.stdout)
      installedPackagesList.set(list)
      list
    }
  }

  /**
   * Run a search query like "vcpkg search query" and returns a list of found packages
   */
  fun query(
    query: String,
    runner: (ProcessCommandLineBuilder) -> ProcessOutput
  ): CallEngineStatus<List<VCPKGDescriptionPackage>> {
    // Text-mode search. substringBefore cuts off the trailing outdated-results notice, and returns
    // the whole output when the notice is absent.
    val echoCommandLineBuilder = ProcessCommandLineBuilder(
      commandLineType = ProcessCommandLineType.VCPKG, workDirectory = path.toFile(), args = listOf("search", query, "--x-full-desc")
    )
    val status = runCommandLineProcess(echoCommandLineBuilder, runner)
    return status.withTransformResult { processOutput ->
      val rows = processOutput.stdout
        .substringBefore("The result may be outdated. Run `git pull` to get the latest results")
        .split("\n")
        .filter { it.isNotBlank() }
      parsePackages(rows)
    }
  }

  /**
   * Run a query like "vcpkg search" and returns a list of all existing packages
   */
  fun allPackages(runner: (ProcessCommandLineBuilder) -> ProcessOutput): CallEngineStatus<List<VCPKGDescriptionPackage>> {
    // Asks for JSON so parseFullPackages can be used.
    val echoCommandLineBuilder = ProcessCommandLineBuilder(
      commandLineType = ProcessCommandLineType.VCPKG, workDirectory = path.toFile(), args = listOf("search", "--x-json", "--x-full-desc", "--vcpkg-root=$path")
    )
    val status = runCommandLineProcess(echoCommandLineBuilder, runner)
    return status.withTransformResult { processOutput ->
      val list = try {
        // If JSON parsing throws, for any reason, the same stdout is parsed as plain text with
        // parsePackages instead.
        parseFullPackages(processOutput.stdout)
      } catch (e: Exception) {
        val rows = processOutput
          .stdout
          .substringBefore("The result may be outdated. Run `git pull` to get the latest results")
          .split("\n")
          .filter { it.isNotBlank() }
        parsePackages(rows)
      }
      // Whichever parser succeeded, the result is cached in packages for getPackagesByNames.
      packages.set(list)
      list
    }
  }

  /**
   * Only the two triplet-bearing package types yield a triplet; any other
   * DisplayableDependencyPackage gives null.
   */
  private fun DisplayableDependencyPackage.getTriplet() = when (val pkg = this) {
    is VCPKGTripletPackage -> pkg.triplet
    is VCPKGTripletDescriptionPackage -> pkg.triplet
    else -> null
  }

  /**
   * Builds the vcpkg package spec: a package "p" with triplet "t" becomes "p:t", and one without a
   * triplet becomes just "p".
   */
  private fun convertPackageToString(pkg: DisplayableDependencyPackage): String = when (val triplet = pkg.getTriplet()) {
    null -> pkg.name
    else -> "${pkg.name}:$triplet"
  }

  private fun convertPackagesToList(pkgs: List<DisplayableDependencyPackage>): List<String> = pkgs.map(this::convertPackageToString)

  /**
   * Install the package via command line. Returns the installed package with installation info
   */
  fun installPackage(
    pkgs: List<DisplayableDependencyPackage>,
    indicator: ProgressIndicator,
    additionalArguments: List<String>? = null,
    runner: (ProcessCommandLineBuilder) -> ProcessOutput
  ): CallEngineStatus<Pair<List<VCPKGTripletPackage>, String>> {
    // This state machine listens to the install output while it runs; its collected lines are
    // returned as the second element of the result.
    val machine = PackageProvidesTargetsStateMachine()
    // Arguments are "install", then one spec per package in input order, then any extra arguments.
    // Output is fed to both the ratio progress parser and the state machine.
    val echoCommandLineBuilder = ProcessCommandLineBuilder(
      commandLineType = ProcessCommandLineType.VCPKG, workDirectory = path.toFile(), args = mutableListOf("install").also {
      it.addAll(convertPackagesToList(pkgs))
      if (additionalArguments != null) it.addAll(additionalArguments)
    },
      listeners = listOf(CommandLineProcessListener(NumericalRatioProgressParser(indicator)),
                         CommandLineProcessListener(machine))
    )
    val status = runCommandLineProcess(echoCommandLineBuilder, runner)
    return status.withTransformResult { processOutput ->
      val packages = VCPKGVisitorEntryPoints.visitInstallConsoleOutput(processOutput.stdout) ?: run {
        VCPKGVisitorEntryPoints.visitListInstallConsoleOutput(processOutput.stdout)
      }
      // Refreshes installedPackagesList after installing. The status of this second run is
      // discarded, so its failure does not change this result.
      installedList(runner)
      // Logs one usage event per requested package, recording whether it named a triplet.
      pkgs.forEach { PackageManagerCollector.countOfInstallPackageVCPKG.log(it.getTriplet() != null) }
      Pair(packages, machine.lines.joinToString(separator = "\n"))
    }
  }

  /**
   * Removes the selected packages
   */
  fun removePackage(pkgs: List<DisplayableDependencyPackage>,
                    recursive: Boolean, runner: (ProcessCommandLineBuilder) -> ProcessOutput): CallEngineStatus<List<PackageNameWithTriplet>> {
    // "--recurse" is added only when recursive is true.
    val echoCommandLineBuilder = ProcessCommandLineBuilder(
      commandLineType = ProcessCommandLineType.VCPKG, workDirectory = path.toFile(), args = mutableListOf("remove").also {
      it.addAll(convertPackagesToList(pkgs))
      if (recursive) it.add("--recurse")
    }
    )

    val status = runCommandLineProcess(echoCommandLineBuilder, runner)
    return status.withTransformResult { processOutput ->
      val packages = VCPKGVisitorEntryPoints.visitRemoveConsoleOutput(processOutput.stdout) ?: run {
        VCPKGVisitorEntryPoints.visitListRemoveConsoleOutput(processOutput.stdout)
      }
      installedList(runner)
      pkgs.forEach {
        PackageManagerCollector.countOfRemovePackageVCPKG.log()
      }
      packages
    }
  }

  /**
   * Updates the vcpkg manager
   */
  fun updateManager(runner: (ProcessCommandLineBuilder) -> ProcessOutput): CallEngineStatus<List<Pair<PackageNameWithTriplet, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>> {
    val echoCommandLineBuilder = ProcessCommandLineBuilder(
      commandLineType = ProcessCommandLineType.VCPKG, workDirectory = path.toFile(), args = listOf("update")
    )
    val status = runCommandLineProcess(echoCommandLineBuilder, runner)
    return status.withTransformResult { processOutput ->
      val packages = VCPKGVisitorEntryPoints.visitUpdateConsoleOutput(processOutput.stdout) ?: run {
        VCPKGVisitorEntryPoints.visitListUpdateConsoleOutput(processOutput.stdout)
      }
      // First creates an empty inner map for every package name, so the `!!` lookup below never
      // fails. Then it fills triplet to version pair. Two entries for the same name with triplets
      // a and b end up under one key with two inner entries.
      updatePackages.set(packages.associateTo(mutableMapOf()) { it.first.name to mutableMapOf<String, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>() }
                           .apply {
                             packages.forEach {
                               this[it.first.name]!![it.first.triplet] = it.second
                             }
                           })
      packages
    }
  }

  /**
   * Shared by upgradePackages and upgradeManager. It parses upgraded packages from the console
   * output and then refreshes the installed list, whose own status is ignored.
   */
  private fun abstractUpgradePackages(parameters: List<String>,
                                      runner: (ProcessCommandLineBuilder) -> ProcessOutput): CallEngineStatus<List<VCPKGTripletPackage>> {
    val echoCommandLineBuilder = ProcessCommandLineBuilder(
      commandLineType = ProcessCommandLineType.VCPKG, workDirectory = path.toFile(), args = parameters
    )
    val status = runCommandLineProcess(echoCommandLineBuilder, runner)
    return status.withTransformResult { processOutput ->
      val packages = VCPKGVisitorEntryPoints.visitUpgradeConsoleOutput(processOutput.stdout)
      installedList(runner)
      packages
    }
  }

  /**
   * Upgrades packages in pkgs list via command line
   */
  fun upgradePackages(pkgs: List<DisplayableDependencyPackage>, runner: (ProcessCommandLineBuilder) -> ProcessOutput): CallEngineStatus<List<VCPKGTripletPackage>> {
    // --no-dry-run is appended after the package specs.
    return abstractUpgradePackages(mutableListOf("upgrade").also {
      it.addAll(convertPackagesToList(pkgs))
      it.add("--no-dry-run")
    }, runner)
  }

  /**
   * Performs the upgrade of the vcpkg manager
   */
  fun upgradeManager(runner: (ProcessCommandLineBuilder) -> ProcessOutput): CallEngineStatus<List<VCPKGTripletPackage>> {
    // Without package specs, the upgrade applies to whatever vcpkg selects by default, still with
    // --no-dry-run.
    return abstractUpgradePackages(listOf("upgrade", "--no-dry-run"), runner)
  }

  /**
   * Update the manager source code from repository using "git pull" command
   */
  fun updateGitRepository(indicator: ProgressIndicator?, runner: (ProcessCommandLineBuilder) -> ProcessOutput): CallEngineStatus<Unit> {
    // Plain `git pull` in the checkout; the transform discards the output, and only success or
    // failure is reported.
    val echoCommandLineBuilder = ProcessCommandLineBuilder(
      commandLineType = ProcessCommandLineType.GIT,
      workDirectory = path.toFile(),
      args = listOf("pull"),
      listeners = if (indicator != null) listOf(CommandLineProcessListener(GitProgressParser(indicator))) else emptyList()
    )
    val status = runCommandLineProcess(echoCommandLineBuilder, runner)
    return status.withTransformResult { }
  }

  /**
   * Query a list of names and returns a filtered list of readable packages for installation
   */
  fun getPackagesByNames(
    indicator: ProgressIndicator?, names: List<String>, runner: (ProcessCommandLineBuilder) -> ProcessOutput
  ): CallEngineStatus<List<DisplayableDependencyPackage>> {
    // Starts as a successful empty list and gathers one lookup per name.
    var status: CallEngineStatus<List<DisplayableDependencyPackage>> = CallEngineStatus(result = emptyList())
    val cachePackages = packages.get()
    // When the packages cache is null, every name costs its own `vcpkg search` run. Otherwise the
    // cached catalogue is used and no process is started.
    names.forEachIndexed { i, name ->
      if (cachePackages == null) {
        // Progress is the index over the count, so with 4 names the third lookup sets 0.5. The
        // loop never reaches 1.0.
        indicator?.fraction = i / names.size.toDouble()
        val echoCommandLineBuilder = ProcessCommandLineBuilder(
          commandLineType = ProcessCommandLineType.VCPKG, workDirectory = path.toFile(), args = listOf("search", name, "--x-full-desc")
        )
        val outputQuery = runCommandLineProcess(echoCommandLineBuilder, runner)
        // The first failed search ends the whole lookup, and earlier matches are discarded.
        if (outputQuery.problem != null) {
          return outputQuery.withResult(null)
        }
        status = status.plusAssign({ outputQuery }) { list, output ->
          val rows = output.stdout
            .substringBefore("The result may be outdated. Run `git pull` to get the latest results")
            .split("\n")
            .filter { it.isNotBlank() }
          val packages = parsePackages(rows)
          // Only the first search result whose name equals the requested name exactly is appended;
          // partial matches are ignored.
          list + packages.firstOrNull { it.name == name }
        }
      } else {
        // The cache branch applies the same exact-name rule.
        status = status.withTransformResult { list -> list + cachePackages.firstOrNull { it.name == name } }
      }
    }
    return status
  }

  /**
   * Identity is the root path only, matching hashCode below.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as VCPKGPackageManager

    if (path != other.path) return false

    return true
  }

  override fun hashCode(): Int {
    return path.hashCode()
  }

  /**
   * Creates a new executor bound to this manager and the project on every call.
   */
  fun createExecutor(project: Project): VcpkgPackageManagerExecutor = VcpkgPackageManagerExecutor(this, project)
}
