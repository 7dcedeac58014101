/*
 * Builds and runs Swift toolchain commands (swift, swift package, xcrun, xctest) for Swift Package
 * Manager projects, and turns a package manifest into a parsed Package. Import reads the
 * manifest's tools version, shows a one-time notification when the compiler is older, then gets
 * JSON either from `dump-package` (compiler 5 and later) or by compiling a temporary copy of the
 * manifest that prints itself. The JSON is parsed by a parser picked from both versions. Every run
 * goes through execute, which saves non-blank stderr to a log and turns cancellation, timeout or a
 * non-zero exit into exceptions. Debug test runs on macOS use a copied xctest binary with
 * symlinked framework directories and an extended DYLD_LIBRARY_PATH.
 */
package com.jetbrains.swift.swiftpm.execution

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.externalSystem.model.ExternalSystemException
import com.intellij.openapi.externalSystem.service.ImportCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.apple.sdk.AppleSdkManagerBase
import com.jetbrains.cidr.execution.testing.CidrTestScope
import com.jetbrains.swift.SwiftCompilerSettings
import com.jetbrains.swift.psi.SwiftCallExpression
import com.jetbrains.swift.psi.SwiftFile
import com.jetbrains.swift.psi.SwiftVariableDeclaration
import com.jetbrains.swift.psi.impl.SwiftPsiUtil
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle.message
import com.jetbrains.swift.swiftpm.SwiftPackageManagerLog
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.packageManager
import com.jetbrains.swift.swiftpm.execution.testing.xctest.XcodeXCTestBinaryPathProvider
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest.Package
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest.Version
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifestV4dot2
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifestV5

import java.io.File
import java.nio.charset.Charset
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Application-level service obtained through getInstance; it holds only the xctest path, the
 * framework directory derived from it and the notification flag.
 */
class SwiftPackageManagerExecutionHelper {

  /**
   * Read once when the service is created and may be null; the getter below defers the failure to
   * the first use.
   */
  private val xcodeXCTestBinarySafe = XcodeXCTestBinaryPathProvider.getInstance().path
  /**
   * Throws MissingXCTestBinaryException only when a caller actually needs the binary, so non-macOS
   * paths never hit it.
   */
  private val xcodeXCTestBinary get() = xcodeXCTestBinarySafe ?: throw MissingXCTestBinaryException()

  /**
   * Three parents up from the canonical binary, then Frameworks/XCTest.framework: for R/X/Y/xctest
   * this is R/Frameworks/XCTest.framework, and it is null when there is no binary or that path is
   * not a directory.
   */
  val xcodeXCTestFrameworkDir = xcodeXCTestBinarySafe
    ?.let {
      File(
        File(
          it
            .canonicalFile
            .parentFile
            .parentFile
            .parentFile,
          "Frameworks"
        ),
        "XCTest.framework"
      ).takeIf { it.isDirectory }
    }


  /**
   * Shared across threads so the unsupported-version notification is posted at most once per
   * service instance.
   */
  private val alreadyAlertedUnsupportedVersion = AtomicBoolean()

  class TimeoutException : ExternalSystemException(message("timeout.exception"))
  class MissingXCTestBinaryException : ExternalSystemException(message("missing.xctest"))
  /**
   * The message carries the exit code and stderr, which execute may first rewrite to point at the
   * real manifest.
   */
  class ExternalExecutionException(code: Int, stderr: String) : ExternalSystemException(message("execution.exception", code, stderr))
  class FailedToWorkaroundSystemIntegrityProtection : ExternalSystemException(message("SystemIntegrityProtection.workaround.failed"))

  companion object {
    fun getInstance(): SwiftPackageManagerExecutionHelper {
      return ApplicationManager.getApplication().getService(SwiftPackageManagerExecutionHelper::class.java)
    }

    // These accessors use `!!`, so each throws a NullPointerException when the matching compiler
    // setting is null.
    private fun getToolchain(): File = SwiftCompilerSettings.getInstance().swiftToolchainDir!!
    private fun getSwift(): File = SwiftCompilerSettings.getInstance().swiftCompiler!!
    private fun getSwiftPackage(): File = SwiftCompilerSettings.getInstance().packageManager!!

    @JvmStatic
    fun xcrunCommandLine(vararg args: String): GeneralCommandLine = commandLineWithConfiguredEnvironment(File("/usr/bin/xcrun"), *args)

    // Every tool command line built by this class, except createBinaryRunCommand and the non-macOS
    // test commands, gets its environment from SwiftPackageManagerEnvironmentConfigurator here.
    private fun commandLineWithConfiguredEnvironment(toolFile: File, vararg command: String): GeneralCommandLine {
      val commandLine = GeneralCommandLine(toolFile.absolutePath, *command)
      SwiftPackageManagerEnvironmentConfigurator.configure(commandLine)
      return commandLine
    }

    // Runs `swift -print-target-info` with no working directory.
    fun createGetHostTargetInfoCommand() = createCompilerCommand(null, "-print-target-info")

    private fun createCompilerCommand(workDir: File?, vararg args: String): GeneralCommandLine = createSwiftToolCommandLine(workDir, getSwift(), *args)
    private fun createSwiftToolCommandLine(
      workDir: File?,
      swiftToolFile: File,
      vararg command: String
    ): GeneralCommandLine = commandLineWithConfiguredEnvironment(swiftToolFile, *command).withWorkDirectory(workDir)

    // Requires the workspace to have a Swift package project; `!!` throws when it has none.
    private fun singleSwiftPackageDir(project: Project): File =
      VfsUtil.virtualToIoFile(SwiftPackageManagerWorkspace.getInstance(project).swiftPackageProject!!.projectDir)
  }

  fun resolveProjectInfo(project: Project, manifestFile: VirtualFile, progressIndicator: ProgressIndicator): Package {
    // Checked before any file is read or process started, so a cancelled import does no work.
    if (progressIndicator.isCanceled) throw ImportCanceledException()

    val manifestIoFile = VfsUtil.virtualToIoFile(manifestFile)
    val compilerVersion = SwiftCompilerSettings.getCompilerVersion()
    // Only the manifest's first line is consulted; see the text overload of
    // guessSwiftPackageManagerVersion.
    val spmVersion = guessSwiftPackageManagerVersion(manifestIoFile.readText())

    // Only notifies: the Boolean result is not used, so import goes on even with a newer tools
    // version.
    checkIfSupported(spmVersion)

    val packageDescriptionJson = when {
      compilerVersion.isOrGreaterThan(5) -> getPackageDescriptionJsonViaPackageDumpCommand(manifestIoFile, progressIndicator)
      else -> getPackageDescriptionJsonViaManualCompilation(project, manifestFile, spmVersion, progressIndicator)
    }

    // Example: a `swift-tools-version:4.0` manifest with compiler 4.2 uses the V4dot2 parser,
    // while compiler 4.0 falls through to getParser(V4).
    val parser = when {
      compilerVersion.isOrGreaterThan(5) -> SwiftPackageManifestV5.Parser
      spmVersion == Version.V4 && compilerVersion.isOrGreaterThan(4, 2) -> SwiftPackageManifestV4dot2.Parser
      else -> SwiftPackageManifest.getParser(spmVersion)
    }

    return parser.fromJson(packageDescriptionJson)
  }

  private fun getPackageDescriptionJsonViaPackageDumpCommand(
    manifestFile: File,
    progressIndicator: ProgressIndicator
  ): String {
    // `swift package dump-package` runs in the manifest's directory and prints the package
    // description as JSON on stdout.
    val packageDir = manifestFile.parentFile
    val cl = createPackageCommand(packageDir, "dump-package")
    return execute(cl, progressIndicator, manifestFile)
  }

  private fun getPackageDescriptionJsonViaManualCompilation(
    project: Project,
    manifest: VirtualFile,
    spmVersion: Version,
    progressIndicator: ProgressIndicator
  ): String {
    val manifestIoFile = VfsUtil.virtualToIoFile(manifest)

    // Manifest text with an appended statement that prints the package as JSON.
    val tmpText = readManifestTextForImport(project, manifest)
    // Created with deleteOnExit set, so the copy lasts until the JVM exits.
    val tmpManifest = FileUtilRt.createTempFile("tmp_package", ".swift", true).apply {
      FileUtil.writeToFile(this, tmpText.toByteArray(Charset.defaultCharset()))
    }

    val packageDescriptionDylibPath = packageDescriptionDir(spmVersion)
    // The include and library paths point at the PackageDescription directory for the manifest's
    // version; the working directory passed here is replaced by the temp directory just after.
    val compilerCL = createCompilerCommand(
      manifestIoFile.parentFile,
      "-I$packageDescriptionDylibPath",
      "-L$packageDescriptionDylibPath",
      "-lPackageDescription"
    ).withWorkDirectory(tmpManifest.parentFile)
    // The temp manifest is the last argument, and the JSON printed by its appended statement is
    // read back as stdout.
    compilerCL.addParameter(tmpManifest.absolutePath)

    compilerCL.workDirectory = tmpManifest.parentFile
    // Passing tmpManifest lets execute rewrite temp-file paths in compiler errors back to the real
    // manifest.
    return execute(compilerCL, progressIndicator, manifestIoFile, tmpManifest)
  }

  /**
   * Walks top-level children under a read action and returns the first variable whose first call
   * expression's callee text is exactly "Package": `let package = Package(name: "X")` yields
   * "package", while a qualified `PackageDescription.Package(...)` is not matched and gives null.
   */
  private fun findSingleSwiftPackageDeclaration(
    project: Project,
    manifest: VirtualFile
  ): String? = ReadAction.compute<String?, Throwable> {
    val manifestFile = PsiManager.getInstance(project).findFile(manifest) as? SwiftFile

    if (manifestFile != null) {
      for (child in manifestFile.children) {
        if (SwiftPsiUtil.isTopLevel(child)) {
          when (child) {
            is SwiftVariableDeclaration -> {
              val name = child.variables.getOrNull(0)
              // findChildOfType searches all descendants, so this is the first call expression
              // anywhere inside the declaration.
              val expression = PsiTreeUtil.findChildOfType(child, SwiftCallExpression::class.java)
              val callPrefix = expression?.expression?.text
              if (callPrefix == "Package") {
                return@compute name?.name
              }
            }
          }
        }
      }
    }
    return@compute null
  }

  private fun readManifestTextForImport(project: Project, manifest: VirtualFile): String {
    // Falls back to the conventional name "package" when no declaration is found.
    val packageDeclarationName = findSingleSwiftPackageDeclaration(project, manifest) ?: "package"

    return buildString {
      append(VfsUtil.virtualToIoFile(manifest).readText())
      // The leading `;` ends any expression left on the manifest's last line; compiler 5+ encodes
      // with Foundation's JSONEncoder, older ones use jsonString(package:).
      if (SwiftCompilerSettings.getCompilerVersion() >= 5) {
        append("\n; import Foundation; print(String(data: try! JSONEncoder().encode($packageDeclarationName), encoding: .utf8)!)")
      }
      else {
        append("\n")
        append("; print(jsonString(package: $packageDeclarationName))")
      }
    }
  }

  fun execute(
    cl: GeneralCommandLine,
    progressIndicator: ProgressIndicator,
    manifest: File,
    tmpManifest: File? = null // fix path
  ): String {
    // A timeout of -1 waits for the process without a time limit, but cancellation through the
    // indicator still ends it.
    val output = CapturingProcessHandler(cl)
      .runProcessWithProgressIndicator(progressIndicator, -1)

    val stderr = output.stderr
    // Stderr is logged even when the process succeeds, since tools may print warnings there.
    if (stderr.isNotBlank()) {
      // log stderr to separate file
      val log = FileUtil.createTempFile("SPM-import", ".stderr.log")
      SwiftPackageManagerLog.LOG.warn("Swift package import stderr for $manifest is not empty and will be written to $log")
      FileUtil.writeToFile(log, stderr)
    }

    // Cancellation is checked before timeout and exit code, so a cancelled run reports
    // ImportCanceledException even if it also exited non-zero.
    if (output.isCancelled) throw ImportCanceledException()
    if (output.isTimeout) throw TimeoutException()
    if (output.exitCode != 0) {
      throw ExternalExecutionException(output.exitCode, tmpManifest?.let { fixManifestLink(stderr, manifest, it) } ?: stderr)
    }

    // Stdout is the result (package JSON for imports) and is also logged at debug level.
    return output.stdout.also {
      SwiftPackageManagerLog.LOG.debug(it)
    }
  }

  /**
   * Order matters because later checks are looser prefixes: "5.2" gives V5dot2, "5.5" gives
   * V5dot3, "4.2" gives V4dot2, and a missing or differently spelled header gives V3.
   */
  private fun guessSwiftPackageManagerVersion(manifestText: String): Version {
    val firstLine = manifestText.substringBefore('\n')
    return when {
      firstLine.startsWith("// swift-tools-version:5.0") -> Version.V5
      firstLine.startsWith("// swift-tools-version:5.1") -> Version.V5dot1
      firstLine.startsWith("// swift-tools-version:5.2") -> Version.V5dot2
      firstLine.startsWith("// swift-tools-version:5.") -> Version.V5dot3
      firstLine.startsWith("// swift-tools-version:4.0") -> Version.V4
      firstLine.startsWith("// swift-tools-version:4.") -> Version.V4dot2
      else -> Version.V3
    }
  }

  /**
   * Runs under a read action; a null or non-file manifest logs a warning and gives V5dot1.
   */
  fun guessSwiftPackageManagerVersion(manifest: File?): Version {
    return ApplicationManager.getApplication().runReadAction(Computable {
      if (manifest != null && manifest.isFile) {
        guessSwiftPackageManagerVersion(manifest.readText())
      }
      else {
        SwiftPackageManagerLog.LOG.warn("Failed to guess SPM version, will use default")
        Version.V5dot1
      }
    })
  }

  /**
   * For compiler major 4 and above the path ends in the version's toolchain component, as in
   * <toolchain>/usr/lib/swift/pm/<component>; older compilers use <toolchain>/usr/lib/swift/pm.
   */
  fun packageDescriptionDir(spmVersion: Version): String =
    if (SwiftCompilerSettings.getCompilerVersion().major >= 4) {
      File(getToolchain(),
           "usr/lib/swift/pm/${spmVersion.toolchainPathComponent}")
    }
    else {
      File(getToolchain(),
           "usr/lib/swift/pm")
    }.absolutePath

  /**
   * Member overload of the companion helper, but the working directory here is non-null.
   */
  private fun createSwiftToolCommandLine(packageDir: File, swiftToolFile: File, vararg command: String): GeneralCommandLine =
    commandLineWithConfiguredEnvironment(swiftToolFile, *command).withWorkDirectory(packageDir)

  fun createPackageCommand(packageDir: File, vararg command: String) =
    createSwiftToolCommandLine(packageDir, getSwiftPackage(), *command)

  /**
   * Builds all products and test targets into buildRootPath.
   */
  fun createBuildAllCommand(workDir: File, buildRootPath: String) = createBuildCommand(workDir, buildRootPath, "--build-tests")

  /**
   * Extra args go before --build-path: createBuildTargetCommand(dir, "/b", "App") gives `swift
   * build --product App --build-path /b`.
   */
  private fun createBuildCommand(workDir: File, buildRootPath: String, vararg args: String): GeneralCommandLine =
    createCompilerCommand(workDir, "build", *args, "--build-path", buildRootPath)

  private fun createTestAllCommand(packageDir: File, vararg args: String) =
    createCompilerCommand(packageDir, "test", *args)

  /**
   * Builds through `swift test --list-tests`, so coverage instrumentation is compiled and tests
   * are listed rather than run.
   */
  fun createBuildAllWithCoverageCommand(workDir: File, vararg args: String) =
    createTestAllCommand(workDir, "--enable-code-coverage", "--list-tests", *args)

  /**
   * --skip-build relies on an earlier coverage build such as createBuildAllWithCoverageCommand.
   */
  private fun createTestAllWithCoverageCommand(packageDir: File, vararg args: String) =
    createTestAllCommand(packageDir, "--enable-code-coverage", "--skip-build", *args)

  fun createTestWithCoverageCommand(project: Project, testScope: CidrTestScope, vararg args: String): GeneralCommandLine {
    // Matches the selected tests as well as anything nested below them
    val regex = "^(${testScope.asPatternList.joinToString("|") { Regex.escape(it) }})((/|\\.).*)?$"
    // Each pattern is quoted with Regex.escape, so for patterns "A.B" and "C" the dot is literal,
    // and "C", "C/t" and "C.t" match while "CD" does not.
    return createTestAllWithCoverageCommand(singleSwiftPackageDir(project), "--filter", regex, *args)
  }

  /**
   * Uses `swift test --generate-linuxmain` in the single package directory.
   */
  fun createGenerateLinuxMainCommand(project: Project, vararg args: String) =
    createCompilerCommand(singleSwiftPackageDir(project), "test", "--generate-linuxmain", *args)

  fun createCleanCommand(project: Project) = createPackageCommand(singleSwiftPackageDir(project), "clean")

  fun createBuildTargetCommand(workDir: File, buildRootPath: String, target: String) =
    createBuildCommand(workDir, buildRootPath, "--product", target)

  /**
   * A plain command line with no configured environment.
   */
  fun createBinaryRunCommand(path: String, packageDir: File): GeneralCommandLine =
    GeneralCommandLine(path).withWorkDirectory(packageDir)

  /**
   * macOS runs `xctest -XCTest <pattern> <bundle>`, adding the copied-binary workaround for debug
   * runs; elsewhere compiler 5.3+ passes the pattern straight to the test binary, and older
   * compilers run it with no filter.
   */
  fun createBinaryTestCommand(path: String, testPattern: String, isDebug: Boolean) = when {
    SystemInfo.isMac -> commandLineWithConfiguredEnvironment(
      xcodeXCTestBinary,
      "-XCTest", testPattern,
      path
    ).also {
      if (isDebug) workaroundSystemIntegrityProtection(it)
    }
    SwiftCompilerSettings.getCompilerVersion().isOrGreaterThan(5, 3) -> GeneralCommandLine(path, testPattern)
    else -> GeneralCommandLine(path)
  }

  /**
   * Unsupported means the compiler's major version is below the one the manifest's tools version
   * declares.
   */
  private fun checkIfSupported(spmVersion: Version): Boolean {
    val compilerVersion = SwiftCompilerSettings.getCompilerVersion()
    val compilerMajorVersion = compilerVersion.major

    if (compilerMajorVersion < spmVersion.majorCompilerVersion) {
      // getAndSet ensures only the first caller posts; the notification is shown later on the UI
      // thread via invokeLater.
      if (!alreadyAlertedUnsupportedVersion.getAndSet(true)) {
        ApplicationManager.getApplication().invokeLater {
          Notifications.Bus.notify(
            Notification(
              NotificationGroup.createIdWithTitle("Swift Package", message("swift.package")),
              message("tools.version.not.supported.title"),
              message("tools.version.not.supported.message", spmVersion, SwiftCompilerSettings.getCompilerVersion()),
              NotificationType.ERROR))
        }
      }

      return false
    }

    return true
  }

  /**
   * Example: with temp path /tmp/tmp_package1.swift, "/tmp/tmp_package1.swift:3:5: error" becomes
   * "<manifest>:3:5: error"; lines that do not start with the temp path are kept unchanged.
   */
  private fun fixManifestLink(stderr: String, manifest: File, tmpManifest: File): String {
    val tmpPath = tmpManifest.absolutePath
    return stderr
      .lines()
      .joinToString(separator = "\n") {
        when {
          it.startsWith(tmpPath) -> manifest.absolutePath + it.substring(tmpPath.length)
          else -> it
        }
      }
  }

  /**
   * Three nested fresh temp directories mean copyTo never finds an existing target, and the outer
   * one is deleted on JVM exit.
   */
  private fun copyXCTestBinary(binary: File): File {
    // XCTest framework should be placed for our newly created xctest binary to work
    // in particular, directory structure must be:
    //
    //   <root>
    //       xctest*
    //           xctest*
    //               xctest <- binary
    //       Frameworks <- frameworks
    //       PrivateFrameworks <- frameworks
    //

    return FileUtil.createTempDirectory("xctest", null, true)
      .let { FileUtil.createTempDirectory(it, "xctest", null) }
      .let { FileUtil.createTempDirectory(it, "xctest", null) }
      .let { rootCopyDir ->
        binary.copyTo(File(rootCopyDir, binary.name)).also {
          // The executable bit is set again on the copy so it can be launched.
          it.setExecutable(true)
        }
      }
  }

  /**
   * Needs both a copied binary and the host Swift package SDK; either missing throws
   * FailedToWorkaroundSystemIntegrityProtection.
   */
  private fun workaroundSystemIntegrityProtection(commandLine: GeneralCommandLine) {
    val xctest = copiedXCTestBinary() ?: throw FailedToWorkaroundSystemIntegrityProtection()

    // The command keeps its arguments but now launches the copy instead of the Xcode binary.
    commandLine.exePath = xctest.absolutePath

    val sdkPath = AppleSdkManagerBase.getInstance().hostSwiftPackageSdk?.homePath ?: throw FailedToWorkaroundSystemIntegrityProtection()

    commandLine.environment.let {
      val path = it["DYLD_LIBRARY_PATH"]
      val prefix = if (path != null) {
        "$path:"
      }
      else {
        ""
      }
      // The SDK's usr/lib is appended after any existing DYLD_LIBRARY_PATH, so earlier entries still
      // win. With no existing value, the result is just "<sdk>/../../usr/lib".
      val newPath = "$prefix$sdkPath/../../usr/lib"
      it.put("DYLD_LIBRARY_PATH", newPath)
    }
  }

  /**
   * Returns null when the original binary has fewer than three parent directories or when the copy
   * is not a file.
   */
  private fun copiedXCTestBinary(): File? {
    val binary = xcodeXCTestBinary

    // The frameworks to link next to the copied binary are looked up three levels above the original one
    val root = binary
                 .canonicalFile
                 .parentFile
                 ?.parentFile
                 ?.parentFile ?: return null

    // The copy sits at T/xctestA/xctestB/xctest, so three parents up is the temp root T.
    val copiedBinary = copyXCTestBinary(binary)
    copiedBinary
      .let {
        it.parentFile
          .parentFile
          .parentFile
      }.let {
        // Links T/Frameworks and T/PrivateFrameworks to the original root's directories, giving
        // the layout that copyXCTestBinary describes.
        for (frameworksContainerDir in arrayOf("Frameworks", "PrivateFrameworks")) {
          Files.createSymbolicLink(File(it, frameworksContainerDir).toPath(), File(root, frameworksContainerDir).toPath())
        }
      }
    return copiedBinary.takeIf { it.isFile }
  }
}
