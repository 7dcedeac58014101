/*
 * Converts Makefile arguments between the paths a build environment uses (Cygwin, WSL, MinGW or
 * plain host) and paths on the host. It is an interface whose default members derive everything
 * from `environment`. The companion turns a CPPEnvironment into such a mapper. It also wraps the
 * environment's string conversions so that an InvalidPathException is either reported or rethrown.
 * Joining, absoluteness checks and directory creation all go through envFileSeparator and
 * pathFactory. For Cygwin that factory joins segments in environment form and converts them to a
 * local path. Other environments use the host machine's own factory.
 */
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

interface MkEnvironmentAwarePathMapper : MkEnvironmentAware, MkPathMapper, MkWindowsPathConverter {
    companion object {
        /**
         * Anonymous mapper whose environment is the receiver; every other member comes from the
         * interface defaults.
         */
        internal fun CPPEnvironment.asPathMapper(): MkPathMapper = object : MkEnvironmentAwarePathMapper {
            override val environment: CPPEnvironment = this@asPathMapper
        }

        internal fun MkEnvironmentAware.asPathMapper(): MkPathMapper = environment.asPathMapper()

        internal val CPPEnvironment.isWsl: Boolean
            get() = toolSet.isWSL

        private val MkEnvironmentAware.isWsl: Boolean
            get() = environment.isWsl

        private val MkEnvironmentAware.hasNativePathFactory: Boolean
            get() = !isCygwin

        private val MkEnvironmentAware.envFileSeparator: Char
            get() = if (isCygwin || isWsl) '/' else environment.supportedFileSeparators[0]

        private fun CidrToolEnvironment.toLocalPath(
            absoluteOrRelativeEnvPath: MkParsedArg,
            onError: (reason: String) -> Unit = {},
        ): Path? {
            // The string conversion runs first; only building the Path below can fail, and then
            // onError gets the reason and the result is null.
            val localPath = toLocalPath(absoluteOrRelativeEnvPath.value)
            return try {
                CPPLocalPathFactory.getPath(localPath)
            } catch (ipe: InvalidPathException) {
                onError(ipe.message ?: ipe.toString())
                null
            }
        }

        @Throws(InvalidPathException::class)
        private fun CidrToolEnvironment.toLocalPathOrThrow(absoluteOrRelativeEnvPath: MkParsedArg): Path =
            (CPPLocalPathFactory.getPath(toLocalPath(absoluteOrRelativeEnvPath.value)))

        private fun CidrToolEnvironment.toEnvPath(localPath: Path): MkParsedArg =
            MkParsedArg(toEnvPath(localPath.toString()))
    }

    override val pathFactory: CPPPathFactory
        get() = when {
            hasNativePathFactory -> object : CPPPathFactory {
                override fun getPath(first: String, vararg more: String): Path = environment.hostMachine.getPath(first, *more)
            }
            else -> object : CPPPathFactory {
                override fun getPath(first: String, vararg more: String): Path {
                    // Segments are joined in environment form before conversion, e.g. "/home" with
                    // "a", "b" becomes "/home/a/b".
                    val absoluteOrRelativeEnvPath = more.fold(first) { acc, s -> acc + envFileSeparator + s }
                    return MkParsedArg(absoluteOrRelativeEnvPath).toLocalPathOrThrow()
                }
            }
        }

    override val tempDirectory: Path
        get() = if (isCygwin || isWsl) pathFactory.getPath("/tmp") else environment.hostMachine.tempDirectory

    override val MkParsedArg.fileName: MkParsedArg?
        get() = MkParsedArg(PathUtil.getFileName(value))

    override fun MkParsedArg.isAbsolute(): Boolean {
        fun Path.isEnvAbsolute(): Boolean = when {
            isCygwin -> "$this".startsWith("${fileSystem.separator}")
            isWsl -> "$this".startsWith("""\\wsl$\""", ignoreCase = true)
            else -> isAbsolute
        }

        return when {
            // Cygwin and WSL test the raw value, so "/usr/include" is absolute and "src/a.c" is
            // not.
            isCygwin || isWsl -> value.startsWith("${envFileSeparator}")
            else -> try {
                // A value that cannot be parsed counts as not absolute instead of throwing.
                pathFactory.getPath(value)
            } catch (ipe: InvalidPathException) {
                null
            }?.isEnvAbsolute() ?: false
        }
    }

    /**
     * Empty sides yield the other, and an absolute other replaces the receiver. "src" with "a.c"
     * gives "src" + separator + "a.c", while "src/" is joined with + directly.
     */
    override fun MkParsedArg.resolve(other: MkParsedArg): MkParsedArg = when {
        value.isEmpty() -> other
        other.value.isEmpty() -> this
        other.isAbsolute() -> other
        value.endsWith(envFileSeparator) -> this + other
        else -> MkParsedArg(value + envFileSeparator + other.value)
    }

    @Throws(IOException::class)
    override fun MkParsedArg.createDirectory(vararg attributes: FileAttribute<*>): MkParsedArg {
        // An invalid path surfaces as IOException, as declared; the receiver is returned unchanged
        // after the directory is made.
        try {
            pathFactory.getPath(value)
        } catch (ipe: InvalidPathException) {
            throw IOException(ipe.message ?: ipe.toString())
        }?.let {
            Files.createDirectory(it, *attributes)
        }
        return this
    }

    @Throws(IOException::class)
    override fun MkParsedArg.createDirectories(vararg attributes: FileAttribute<*>): MkParsedArg {
        try {
            pathFactory.getPath(value)
        } catch (ipe: InvalidPathException) {
            throw IOException(ipe.message ?: ipe.toString())
        }?.let {
            Files.createDirectories(it, *attributes)
        }
        return this
    }

    /**
     * Reports a bad path through onError and yields null instead of throwing.
     */
    override fun MkParsedArg.toLocalPath(onError: (reason: String) -> Unit): Path? =
        (environment as CidrToolEnvironment).toLocalPath(this, onError)

    @Throws(InvalidPathException::class)
    private fun MkParsedArg.toLocalPathOrThrow(): Path =
        (environment as CidrToolEnvironment).toLocalPathOrThrow(this)

    override fun MkParsedArg.toNativeForm(): MkParsedArg =
        if (isMinGw) toNativeWindowsForm() else this

    /**
     * Inverse of toLocalPath: the host path string is converted back to environment form.
     */
    override fun Path.toEnvPath(): MkParsedArg = (environment as CidrToolEnvironment).toEnvPath(this)
}
