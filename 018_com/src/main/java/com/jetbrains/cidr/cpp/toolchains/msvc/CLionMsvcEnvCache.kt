/*
 * Runs a Visual C++ `vcvarsall.bat` through an `EnvReader` to capture the environment variables it
 * sets, and caches the result per script path and argument list. `getEnvironment` locates the
 * script, and `getCachedLazyEnvironment` returns a shared lazy computation from a concurrent map.
 * Invoking that computation runs the batch file, checks its output for error text, logs the output
 * and returns the variables. When an application exists, a listener registered once clears the
 * whole cache each time the IDE is deactivated, so later calls run the script again; with no
 * application, nothing is stored.
 */
package com.jetbrains.cidr.cpp.toolchains.msvc

import com.intellij.execution.ExecutionException
import com.intellij.openapi.application.ApplicationActivationListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.wm.IdeFrame
import com.intellij.util.EnvReader
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.cpp.ToolchainsBundle
import com.jetbrains.cidr.cpp.util.CPPPropertiesProvider
import com.jetbrains.cidr.cpp.util.CPPRegistryPropertiesProvider
import com.jetbrains.cidr.cpp.util.concurrent.CPPSharedLazyComputation

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.LongFunction

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.jvm.functions.Function0

object CLionMsvcEnvCache {

    private val LOGGER = Logger.getInstance(CLionMsvcEnvCache::class.java)

    private const val DEFAULT_ENV_READER_TIMEOUT_MILLIS = 40000
    private const val DEFAULT_FORGET_ENVIRONMENT_ON_FOCUS_LOSS = true
    private const val VCVARSALL_BAT = "vcvarsall.bat"
    /**
     * Any output line containing one of these substrings fails the whole run, and the full output
     * becomes the error message.
     */
    private val ERROR_PATTERNS = arrayOf("Error in script usage", "Invalid argument")

    /**
     * Keys hold the script path string followed by the arguments, so the same script with
     * different arguments is cached separately.
     */
    private val environmentCache = ConcurrentHashMap<List<String>, Function0<Map<String, String>>>()
    /**
     * Flipped by `getAndSet`, so the deactivation listener is subscribed at most once for the
     * lifetime of this object.
     */
    private val isListenerAdded = AtomicBoolean(false)

    /**
     * Obtain the environment of `vcvarsall.bat` specified by `toolsetHome` with
     * the given arguments (`args`).
     *
     * @throws ExecutionException if any error occurs either finding
     * `vcvarsall.bat` or actually reading the environment
     */
    @JvmStatic
    @JvmOverloads
    @RequiresBackgroundThread
    @Throws(ExecutionException::class)
    fun getEnvironment(toolsetHome: Path, args: List<String>, cmdExePath: String = "cmd.exe", propertiesProvider: CPPPropertiesProvider = CPPRegistryPropertiesProvider, envReaderFactory: LongFunction<EnvReader> = LongFunction { timeout -> EnvReader(timeout) }): Map<String, String> {
        // `getVcvarsall` throws before any cache lookup if the script is missing. `invoke()` then
        // runs or reuses the computation and may throw `ExecutionException`.
        return getCachedLazyEnvironment(getVcvarsall(toolsetHome), args, cmdExePath, propertiesProvider, envReaderFactory).invoke()
    }

    private fun getCachedLazyEnvironment(vcvarsall: Path, args: List<String>, cmdExePath: String, propertiesProvider: CPPPropertiesProvider, envReaderFactory: LongFunction<EnvReader>): Function0<Map<String, String>> {
        val application = ApplicationManager.getApplication()
        // The listener captures the `propertiesProvider` of the first call that reaches this
        // point, and that provider alone decides the focus-loss setting afterwards.
        if (application != null && !isListenerAdded.getAndSet(true)) {
            application.messageBus.connect().subscribe(ApplicationActivationListener.TOPIC, object : ApplicationActivationListener {
                override fun applicationDeactivated(ideFrame: IdeFrame) {
                    // Cached environments are re-read after the IDE loses focus, unless disabled
                    if (propertiesProvider.booleanValue("clion.msvc.forget.environment.on.focus.loss", DEFAULT_FORGET_ENVIRONMENT_ON_FOCUS_LOSS)) {
                        environmentCache.clear()
                    }
                }
            })
        }

        // A new shared computation is built on every call, but it is only kept if the key is
        // absent. Otherwise the cached one wins and this one is dropped unused.
        val lazyEnvironment = CPPSharedLazyComputation.shared(getLazyEnvironment(vcvarsall, args, cmdExePath, propertiesProvider, envReaderFactory))
        // Without an application the mapping function returns null, so nothing is stored and the
        // fresh computation is returned. For example, script `C:\VS\VC\vcvarsall.bat` with args
        // `["x64"]` gives the key `["C:\VS\VC\vcvarsall.bat", "x64"]`.
        return environmentCache.computeIfAbsent(vcvarsall.plus(args)) { if (application != null) lazyEnvironment else null } ?: lazyEnvironment
    }

    private fun getLazyEnvironment(vcvarsall: Path, args: List<String>, cmdExePath: String, propertiesProvider: CPPPropertiesProvider, envReaderFactory: LongFunction<EnvReader>): Function0<Map<String, String>> {
        return object : Function0<Map<String, String>> {
            override fun invoke(): Map<String, String> {
                val vcvarsallWithArgs = vcvarsall.plus(args)
                try {
                    // Timeout in milliseconds, 40000 unless the property overrides it. It is
                    // handed to the factory to build the reader.
                    val timeout = propertiesProvider.intValue("clion.msvc.vcvarsall.timeout", DEFAULT_ENV_READER_TIMEOUT_MILLIS).toLong()
                    val vcvarsallWithArgsStringified = vcvarsallWithArgs.joinToString(" ")
                    LOGGER.info("""About to run "$vcvarsallWithArgsStringified" with a time-out of $timeout ms...""")
                    val start = System.currentTimeMillis()
                    // The lambda edits the batch process environment. It drops `_JAVA_OPTIONS` and
                    // disables telemetry. It sets the VSCMD debug level to 3 under trace logging,
                    // 2 under debug, otherwise empty, and suppresses the logo unless debug is on.
                    val outputAndEnv = envReaderFactory.apply(timeout).readBatOutputAndEnv(vcvarsall, args, cmdExePath) {
                        it.remove("_JAVA_OPTIONS")
                        it["VSCMD_SKIP_SENDTELEMETRY"] = "1"
                        it["VSCMD_DEBUG"] = when {
                            LOGGER.isTraceEnabled -> "3"
                            LOGGER.isDebugEnabled -> "2"
                            else -> ""
                        }
                        it["__VSCMD_ARG_NO_LOGO"] = if (LOGGER.isDebugEnabled) "" else "1"
                    }.toPair()
                    val envReadTimeMillis = System.currentTimeMillis() - start
                    val (output, environment) = outputAndEnv
                    val errorDescription = when {
                        // For example, output with a line containing "Invalid argument" yields an
                        // `IOException` carrying the entire output, which the catch below wraps.
                        output.lineSequence().any { ERROR_PATTERNS.any { pattern -> it.contains(pattern) } } -> output
                        else -> null
                    }

                    if (errorDescription != null) throw IOException(errorDescription)

                    LOGGER.info("\"$vcvarsallWithArgsStringified\" completed in $envReadTimeMillis ms.")
                    val outputLines = output.lines()
                    val outputLinesSize = outputLines.size
                    // Each line is logged with a 1-based position, such as "[1/3] …" for the first
                    // of three lines.
                    outputLines.forEachIndexed { index, line -> LOGGER.info("[${index + 1}/$outputLinesSize] $line") }

                    return environment
                } catch (ioe: IOException) {
                    // Covers both reader failures and the error-pattern check, adding the script
                    // path to the message.
                    throw ExecutionException(
                        ToolchainsBundle.message("msvc.error.cannot.load.visual.c.environment", vcvarsall, ioe.message), ioe)
                }
            }
        }
    }

    private fun getVcvarsall(toolsetHome: Path): Path {
        val paths = arrayOf(
                toolsetHome.resolve("VC").resolve(VCVARSALL_BAT),
                toolsetHome.resolve("VC").resolve("Auxiliary").resolve("Build")
                        .resolve(VCVARSALL_BAT))
        // `VC\vcvarsall.bat` is checked before `VC\Auxiliary\Build\vcvarsall.bat`, and the first
        // regular file found is used.
        val path = paths.asSequence().firstOrNull { Files.isRegularFile(it) }
        return path?.toAbsolutePath()?.normalize() ?: throw ExecutionException(ToolchainsBundle.message("msvc.error.cannot.locate.vcvarsall.bat",
                toolsetHome))
    }

    /**
     * Converts the platform pair to a Kotlin `Pair` so the result can be destructured.
     */
    private fun <A, B> com.intellij.openapi.util.Pair<A, B>.toPair(): Pair<A, B> = first to second

    /**
     * Puts the path's string first, then the elements. The result serves as both the cache key and
     * the logged command line.
     */
    private fun Path.plus(elements: List<String>): List<String> = when {
        elements.isEmpty() -> listOf(toString())
        else -> {
            val result = ArrayList<String>(elements.size + 1)
            result.add(toString())
            result.addAll(elements)
            result
        }
    }
}
