package com.jetbrains.swift

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ExecUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.Version
import com.jetbrains.swift.swiftpm.toolchain.SwiftToolchainLayout
import java.io.File

/**
 * The Swift toolchain the IDE works with: the directory chosen in the settings (or the layout's
 * default one), the tools inside it, and the version of its compiler.
 */
@com.intellij.openapi.components.State(name = "SwiftCompilerSettings")
open class SwiftCompilerSettings : PersistentStateComponent<SwiftCompilerSettings.State> {
  class State {
    var swiftToolchainPath: String? = null
  }

  private var myState = State()

  override fun getState(): State = myState

  override fun loadState(state: State) {
    myState = state
  }

  /** The toolchain directory chosen by the user, null when none was chosen. */
  var swiftToolchainPath: String?
    get() = myState.swiftToolchainPath
    set(value) {
      myState.swiftToolchainPath = value
    }

  /** The chosen toolchain directory, else the default one of the platform's layout. */
  open val swiftToolchainDir: File?
    get() = swiftToolchainPath?.takeIf { it.isNotBlank() }?.let { File(it) }
            ?: SwiftToolchainLayout.getInstance().getDefaultToolchainDir()

  val isToolchainConfigured: Boolean
    get() = swiftToolchainDir?.let { SwiftToolchainLayout.getInstance().isToolchainSupported(it, null) } ?: false

  val swiftCompiler: File?
    get() = getTool("swift")

  /** A tool of the toolchain's usr/bin, null when the toolchain has no such file. */
  fun getTool(name: String): File? = swiftToolchainDir?.let { getTool(it, name) }

  companion object {
    @JvmField
    val SWIFT_UNKNOWN_VERSION = Version(0, 0, 0)

    private val VERSION_PATTERN = Regex("""Swift version (\d+(?:\.\d+){0,2})\s*(.*)""")

    @JvmStatic
    fun getInstance(): SwiftCompilerSettings =
      ApplicationManager.getApplication()?.getService(SwiftCompilerSettings::class.java) ?: SwiftCompilerSettings()

    /** The version of the configured toolchain's compiler, [SWIFT_UNKNOWN_VERSION] when it can't be read. */
    @JvmStatic
    fun getCompilerVersion(): Version = getSwiftVersion(getInstance().swiftToolchainDir)

    @JvmStatic
    fun getSwiftVersion(toolchainDir: File?): Version =
      toolchainDir?.let { getSwiftVersionOrNull(it) } ?: SWIFT_UNKNOWN_VERSION

    /**
     * The Swift language version the configuration compiles Swift with (its -swift-version switch), else the
     * compiler's own version.
     */
    @JvmStatic
    fun getSwiftVersion(configuration: com.jetbrains.cidr.lang.workspace.OCResolveConfiguration): Version {
      val switches = configuration.getCompilerSettings(com.jetbrains.swift.languageKind.SwiftLanguageKind, null as String?)
        .compilerSwitches?.getList(com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches.Format.RAW) ?: emptyList()
      val index = switches.indexOf("-swift-version")
      val value = if (index >= 0) switches.getOrNull(index + 1) else null
      return value?.let { Version.parseVersion(it) } ?: getCompilerVersion()
    }

    @JvmStatic
    fun getSwiftVersionOrNull(toolchainDir: File): Version? =
      getSwiftCompilerVersionAndExtraInfo(toolchainDir.path).first.takeIf { it != SWIFT_UNKNOWN_VERSION }

    /** Runs `swift --version` of the toolchain and splits its first line into the version and the rest. */
    @JvmStatic
    fun getSwiftCompilerVersionAndExtraInfo(toolchainDirPath: String): Pair<Version, @NlsSafe String> {
      val swift = getTool(File(toolchainDirPath), "swift") ?: return Pair.create(SWIFT_UNKNOWN_VERSION, "")
      val output = try {
        ExecUtil.execAndGetOutput(GeneralCommandLine(swift.path, "--version"), 5000)
      }
      catch (e: Exception) {
        return Pair.create(SWIFT_UNKNOWN_VERSION, "")
      }
      if (output.exitCode != 0) return Pair.create(SWIFT_UNKNOWN_VERSION, "")
      return parseVersionOutput(output.stdout + "\n" + output.stderr)
    }

    /** Reads the "Swift version X.Y.Z (extra)" line of `swift --version` output. */
    @JvmStatic
    fun parseVersionOutput(text: String): Pair<Version, @NlsSafe String> {
      for (line in text.lines()) {
        val match = VERSION_PATTERN.find(line) ?: continue
        val version = Version.parseVersion(match.groupValues[1]) ?: continue
        return Pair.create(version, match.groupValues[2].trim())
      }
      return Pair.create(SWIFT_UNKNOWN_VERSION, "")
    }

    private fun getTool(toolchainDir: File, name: String): File? =
      File(toolchainDir, "usr/bin/$name").takeIf { it.isFile }
  }
}
