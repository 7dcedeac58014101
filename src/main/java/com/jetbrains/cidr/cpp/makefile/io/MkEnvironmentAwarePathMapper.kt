package com.jetbrains.cidr.cpp.makefile.io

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

/**
 * Basic IO interface for [CPPEnvironment].
 *
 * Wraps an environment path into a local path using [pathFactory].
 * In case of a Cygwin toolset the env path is joined with `/` and converted to a local path by the environment.
 *
 * @see CPPEnvironment
 */
interface MkEnvironmentAwarePathMapper : MkEnvironmentAware,
                                                  MkPathMapper,
                                                  MkWindowsPathConverter {

  /**
   * Return a [CPPPathFactory], which can wrap a raw env path into a [Path].
   *
   * @see isAbsolute
   */
  override val pathFactory: CPPPathFactory
    get() {
      return if (hasNativePathFactory) {
        CPPPathFactory { first, more -> environment.hostMachine.getPath(first, *more) }
      }
      else {
        // Cygwin has no native factory, so the parts are joined into one env path with the env
        // separator and converted by the environment. An invalid result throws
        // InvalidPathException from this factory.
        CPPPathFactory { first, more ->
          MkParsedArg(more.fold(first) { l, r -> l + envFileSeparator + r }).toLocalPathOrThrow()
        }
      }
    }

  override val tempDirectory: Path
    get() {
      return when {
        // "/tmp" is an env path, so it goes through pathFactory to become a local path rather than
        // using the host's temp directory.
        environment.isCygwin || isWsl -> pathFactory.getPath("/tmp")
        else -> environment.hostMachine.tempDirectory
      }
    }

  /**
   * A file name wrapper working with both native Windows and Cygwin paths.
   *
   * @see com.intellij.util.PathUtil.getFileName
   */
  override val MkParsedArg.fileName: MkParsedArg?
    get() = MkParsedArg(PathUtil.getFileName(value))

  /**
   * Check if an env path is an absolute path in this [CPPEnvironment].
   *
   * In Cygwin and WSL environments a path is absolute if it starts with the env file separator.
   * Otherwise the path is parsed with [pathFactory]; a path which cannot be parsed is not absolute.
   */
  override val MkParsedArg.isAbsolute: Boolean
    get() {
      // Cygwin and WSL env paths are checked as text, because the separator is always '/' there.
      if (!environment.isCygwin && !isWsl) {
        val path: Path? = try {
          pathFactory.getPath(value)
        }
        catch (ipe: InvalidPathException) {
          null
        }
        // A value that cannot be parsed is reported as not absolute rather than failing.
        return path?.let { isEnvAbsolute(it) } ?: false
      }
      return value.startsWith(envFileSeparator)
    }

  private fun isEnvAbsolute(path: Path): Boolean {
    return when {
      environment.isCygwin -> path.toString().startsWith(path.fileSystem.separator)
      isWsl -> "\\\\wsl$\\".let { wslPrefix -> path.toString().startsWith(wslPrefix, ignoreCase = true) }
      else -> {
        path.isAbsolute
      }
    }
  }

  /**
   * Order matters: an empty side yields the other unchanged, and an absolute other replaces the
   * base. With '/', "a/" and "b" give "a/b", "a" and "b" give "a/b", and "a" and "/b" give "/b".
   */
  override fun MkParsedArg.resolve(other: MkParsedArg): MkParsedArg {
    return when {
      value.isEmpty() -> other
      other.value.isEmpty() -> this
      other.isAbsolute -> other
      // The base already ends with the separator, so joining without another one avoids a doubled
      // separator.
      value.endsWith(envFileSeparator) -> this + other
      else -> MkParsedArg(value + envFileSeparator + other.value)
    }
  }

  /**
   * Create an env directory on the host machine env.
   *
   * @throws IOException on an invalid env path
   * @see Files.createDirectory
   */
  @Throws(IOException::class)
  override fun MkParsedArg.createDirectory(vararg attributes: FileAttribute<*>): MkParsedArg {
    val path: Path? = try {
      pathFactory.getPath(value)
    }
    catch (ipe: InvalidPathException) {
      // The parse failure is rethrown as IOException, so callers handle one exception type, as
      // declared.
      throw IOException(ipe.message ?: ipe.toString())
    }
    path?.let { Files.createDirectory(it, *attributes) }
    // The receiver is returned unchanged so that calls can be chained.
    return this
  }

  /**
   * Create directories on the host machine env.
   *
   * @throws IOException on an invalid env path
   * @see Files.createDirectories
   */
  @Throws(IOException::class)
  override fun MkParsedArg.createDirectories(vararg attributes: FileAttribute<*>): MkParsedArg {
    val path: Path? = try {
      pathFactory.getPath(value)
    }
    catch (ipe: InvalidPathException) {
      // The parse failure is rethrown as IOException, so callers handle one exception type, as
      // declared.
      throw IOException(ipe.message ?: ipe.toString())
    }
    path?.let { Files.createDirectories(it, *attributes) }
    // The receiver is returned unchanged so that calls can be chained.
    return this
  }

  /**
   * Wrap a raw env path into a [Path], for further operations inside IntelliJ GUI.
   *
   * @param onError will be invoked on an invalid env path with the exception message
   * @return null on an invalid env path
   */
  override fun MkParsedArg.toLocalPath(onError: (String) -> Unit): Path? =
    environment.toLocalPath(this, onError)

  /**
   * Wrap a raw env path into a [Path], for further operations inside IntelliJ GUI.
   *
   * @throws `InvalidPathException` on an invalid raw env path.
   */
  @Throws(InvalidPathException::class)
  private fun MkParsedArg.toLocalPathOrThrow(): Path = environment.toLocalPathOrThrow(this)

  /**
   * **Convert to the native Windows form on MinGW paths only,
   * leaving the path intact otherwise.**
   *
   * @see MkWindowsPathConverter
   */
  override fun MkParsedArg.toNativeForm(): MkParsedArg {
    return if (environment.isMinGW) toNativeWindowsForm()
    else this
  }

  /**
   * Wrap a [Path] local GUI path into an env path, for further operations on a host machine env.
   */
  override fun Path.toEnvPath(): MkParsedArg = environment.toEnvPath(this)

  @Suppress("unused")
  companion object {
    // Only environment must be supplied; every other member comes from this interface's defaults.
    internal fun CPPEnvironment.asPathMapper(): MkPathMapper = object : MkEnvironmentAwarePathMapper {
      override val environment: CPPEnvironment = this@asPathMapper
    }

    internal fun MkEnvironmentAware.asPathMapper(): MkPathMapper = environment.asPathMapper()

    @JvmName("pathMapperOf")
    internal fun asPathMapper(environmentAware: MkEnvironmentAware): MkPathMapper = environmentAware.asPathMapper()

    internal inline val CPPEnvironment.isWsl: Boolean
      get() = toolSet.isWSL

    private inline val MkEnvironmentAware.isWsl: Boolean
      get() = environment.isWsl

    private inline val MkEnvironmentAware.hasNativePathFactory: Boolean
      get() = !environment.isCygwin

    // Cygwin and WSL paths always use a slash
    private inline val MkEnvironmentAware.envFileSeparator: Char
      get() = when {
        // Elsewhere the first of the environment's supported separators is used.
        !environment.isCygwin && !isWsl -> environment.supportedFileSeparators.chars()[0]
        else -> '/'
      }

    /**
     * Wrap a raw env path into a [Path], for further operations inside IntelliJ GUI.
     *
     * @param onError will be invoked on an invalid env path with the exception message
     * @return null on an invalid env path
     */
    private inline fun CidrToolEnvironment.toLocalPath(
      absoluteOrRelativeEnvPath: MkParsedArg,
      onError: (String) -> Unit = onError@{ return@onError },
    ): Path? {
      // Only the parse into a local Path is guarded; the string conversion runs first.
      val localPath = toLocalPath(absoluteOrRelativeEnvPath.value)
      return try {
        CPPLocalPathFactory.getPath(localPath)
      }
      catch (ipe: InvalidPathException) {
        // The message falls back to toString() when it is null. The default onError ignores it,
        // and null is returned.
        onError(ipe.message ?: ipe.toString())
        null
      }
    }

    /**
     * Wrap a raw env path into a [Path], for further operations inside IntelliJ GUI.
     *
     * @throws `InvalidPathException` on an invalid raw env path.
     */
    @Throws(InvalidPathException::class)
    private fun CidrToolEnvironment.toLocalPathOrThrow(
      absoluteOrRelativeEnvPath: MkParsedArg,
    ): Path {
      // Nothing is caught here, so InvalidPathException reaches callers such as the Cygwin path
      // factory.
      val localPath = toLocalPath(absoluteOrRelativeEnvPath.value)
      return CPPLocalPathFactory.getPath(localPath)
    }

    /**
     * Wrap a [Path] local GUI path into an env path, for further operations on a host machine env.
     */
    private fun CidrToolEnvironment.toEnvPath(
      localPath: Path,
    ): MkParsedArg {
      val envPath = toEnvPath(localPath.toString())
      return MkParsedArg(envPath)
    }
  }
}
