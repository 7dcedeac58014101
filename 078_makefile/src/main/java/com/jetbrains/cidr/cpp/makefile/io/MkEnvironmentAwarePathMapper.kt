/*
 * Maps Makefile argument paths between a toolchain environment's own path syntax and paths on the
 * local host, choosing behaviour by whether the environment is Cygwin, WSL, MinGW or native. Paths
 * are built through pathFactory: non-Cygwin environments ask the host machine, while Cygwin joins
 * the segments with '/' and converts the joined string to a local path. The absolute check,
 * resolution, temp directory and separator all branch on the same two flags, hasNativePathFactory
 * and isWsl, both derived from the environment. The companion wraps a CPPEnvironment in an
 * anonymous implementation, so a mapper can be obtained from the environment alone.
 */
package com.jetbrains.cidr.cpp.makefile.io

import com.intellij.execution.wsl.WslPath
import com.intellij.util.PathUtil
import com.jetbrains.cidr.cpp.io.CPPLocalPathFactory
import com.jetbrains.cidr.cpp.io.CPPPathFactory
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.IOException
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.attribute.FileAttribute

interface MkEnvironmentAwarePathMapper : MkEnvironmentAware, MkPathMapper, MkWindowsPathConverter {
  override val pathFactory: CPPPathFactory
    get() {
      return if (hasNativePathFactory) {
        CPPPathFactory { first, more ->
          environment.hostMachine.getPath(first, *more)
        }
      }
      else {
        // Join with the environment's separator first, then map the result to a local path
        CPPPathFactory { first, more ->
          MkParsedArg(first + more.joinToString("") { envFileSeparator + it }).toLocalPathOrThrow()
        }
      }
    }

  override val tempDirectory: Path
    get() {
      // Native non-WSL environments use the host's own temp directory; Cygwin and WSL get "/tmp"
      // built through pathFactory.
      return if (hasNativePathFactory && !isWsl) {
        environment.hostMachine.tempDirectory
      }
      else {
        pathFactory.getPath("/tmp")
      }
    }

  override val MkParsedArg.fileName: MkParsedArg?
    get() {
      return MkParsedArg(PathUtil.getFileName(value))
    }

  override fun MkParsedArg.isAbsolute(): Boolean {
    return if (hasNativePathFactory && !isWsl) {
      // A string that cannot be parsed counts as not absolute instead of throwing.
      val path = try {
        pathFactory.getPath(value)
      } catch (ipe: InvalidPathException) {
        null
      }
      path?.let { isEnvAbsolute(it) } ?: false
    }
    else {
      // Here absolute just means a leading '/', the separator used for Cygwin and WSL.
      value.startsWith(envFileSeparator)
    }
  }

  private fun isEnvAbsolute(path: Path): Boolean {
    return if (environment.isCygwin()) {
      path.toString().startsWith(path.fileSystem.separator)
    }
    else if (isWsl) {
      WslPath.isWslUncPath(path.toString())
    }
    else {
      path.isAbsolute
    }
  }

  override fun MkParsedArg.resolve(other: MkParsedArg): MkParsedArg {
    // An empty side yields the other side, and an absolute other replaces the receiver; otherwise
    // exactly one separator joins them. With '/': "src" and "a.c" give "src/a.c", "src/" and "a.c"
    // give "src/a.c", and "src" and "/usr" give "/usr".
    return when {
      value.isEmpty() -> other
      other.value.isEmpty() -> this
      other.isAbsolute() -> other
      value.endsWith(envFileSeparator) -> this + other
      else -> MkParsedArg(value + envFileSeparator + other.value)
    }
  }

  @Throws(IOException::class)
  override fun MkParsedArg.createDirectory(vararg attributes: FileAttribute<*>): MkParsedArg {
    val path = try {
      pathFactory.getPath(value)
    }
    catch (ipe: InvalidPathException) {
      // Rewrapped so callers only have to handle IOException, as @Throws declares.
      throw IOException(ipe.message ?: ipe.toString())
    }
    path?.let { Files.createDirectory(it, *attributes) }
    // The receiver is returned unchanged, so calls can be chained.
    return this
  }

  @Throws(IOException::class)
  override fun MkParsedArg.createDirectories(vararg attributes: FileAttribute<*>): MkParsedArg {
    val path = try {
      pathFactory.getPath(value)
    }
    catch (ipe: InvalidPathException) {
      throw IOException(ipe.message ?: ipe.toString())
    }
    path?.let { Files.createDirectories(it, *attributes) }
    return this
  }

  override fun MkParsedArg.toLocalPath(onError: (String) -> Unit): Path? {
    return toLocalPathImpl(environment, this, onError)
  }

  @Throws(InvalidPathException::class)
  private fun MkParsedArg.toLocalPathOrThrow(): Path {
    return localPathOrThrow(environment, this)
  }

  override fun MkParsedArg.toNativeForm(): MkParsedArg {
    // Only MinGW rewrites to Windows form; any other environment gets the same instance back.
    return if (environment.isMinGW) {
      toNativeWindowsForm()
    }
    else {
      this
    }
  }

  override fun Path.toEnvPath(): MkParsedArg {
    return envPath(environment, this)
  }

  companion object {
    internal fun CPPEnvironment.asPathMapper(): MkPathMapper {
      // Each call builds a new mapper whose only state is the environment; all behaviour comes
      // from the interface defaults.
      return object : MkEnvironmentAwarePathMapper {
        override val environment: CPPEnvironment = this@asPathMapper
      }
    }

    internal fun MkEnvironmentAware.asPathMapper(): MkPathMapper {
      return environment.asPathMapper()
    }

    internal inline val CPPEnvironment.isWsl: Boolean
      get() {
        return toolSet.isWSL
      }

    private inline val MkEnvironmentAware.isWsl: Boolean
      get() {
        return environment.isWsl
      }

    private inline val MkEnvironmentAware.hasNativePathFactory: Boolean
      get() {
        // Cygwin is the only environment treated as lacking a native path factory.
        return !environment.isCygwin
      }

    private inline val MkEnvironmentAware.envFileSeparator: Char
      get() {
        return if (hasNativePathFactory && !isWsl) {
          // Native non-WSL environments use their first supported separator; Cygwin and WSL always
          // use '/'.
          environment.supportedFileSeparators[0]
        }
        else {
          '/'
        }
      }

    private fun toLocalPathImpl(env: CidrToolEnvironment, s: MkParsedArg, onError: (String) -> Unit = {}): Path? {
      // A parse failure is reported to onError and yields null, whereas localPathOrThrow lets the
      // same InvalidPathException propagate.
      val localPath = env.toLocalPath(s.value)
      return try {
        CPPLocalPathFactory.getPath(localPath)
      }
      catch (ipe: InvalidPathException) {
        val message = ipe.message ?: ipe.toString()
        onError(message)
        null
      }
    }

    @Throws(InvalidPathException::class)
    private fun localPathOrThrow(env: CidrToolEnvironment, s: MkParsedArg): Path {
      val localPath = env.toLocalPath(s.value)
      return CPPLocalPathFactory.getPath(localPath)
    }

    private fun envPath(env: CidrToolEnvironment, localPath: Path): MkParsedArg {
      // Reverse direction: a local path is turned back into the environment's own path syntax.
      return MkParsedArg(env.toEnvPath(localPath.toString()))
    }
  }
}
