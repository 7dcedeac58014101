/*
 * Queries an ISPC compiler executable for a configuration's predefined macros, pointer size and
 * header search paths, and returns them as a CompilerInfo. collectInfo expands response files,
 * reads the compiler version, then builds preprocessor switches and writes them to a temporary
 * response file, which runPreprocessor passes as an @ argument. Depending on the version, macros
 * come either from a direct -dM dump or from collectLegacyInfo, which runs a generated source of
 * marker strings through -E and reads each macro's expansion between its markers. Every process
 * call goes through runCompiler, and each temporary file is deleted in a finally block after use.
 */
package com.jetbrains.cidr.lang.workspace.compiler.ispc

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.CidrProjectModelBundle
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfo
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompiler
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerBase
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures
import com.jetbrains.cidr.lang.workspace.compiler.OCOptionsFilter
import com.jetbrains.cidr.lang.workspace.compiler.TempFilesPool
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import java.io.File
import java.io.IOException
import java.nio.file.Path
import java.util.UUID

class IspcCompiler(
    executable: File,
    workingDirectory: File,
    env: CidrToolEnvironment,
    tempFilesPool: TempFilesPool,
) : OCCompilerBase(executable, workingDirectory, env, tempFilesPool) {

    override fun collectInfo(
        languageKind: OCLanguageKind,
        originalSwitches: CidrCompilerSwitches,
    ): CompilerInfo {
        // Response files are expanded first so that option filtering and target selection see the
        // individual switches. A read failure is rethrown as ExecutionException, carrying the
        // original command line.
        val switches = try {
            originalSwitches.expandResponseFiles(
                myWorkingDirectory,
                myEnvironment,
                CidrCompilerSwitches.Format.ISPC_RESPONSE_FILE
            )
        }
        catch (e: IOException) {
            throw ExecutionException(
                CidrProjectModelBundle.message(
                    "cannot.expand.response.files.error.message",
                    originalSwitches.getCommandLineString(CidrCompilerSwitches.Format.ISPC_RESPONSE_FILE)
                ),
                e
            )
        }

        val version = runCompiler(listOf("--version"))
        // Stdout and stderr are searched together, so the version is found whichever stream it is
        // printed on. If nothing matches, or a group is not a number, major or minor stays null
        // and both version-gated features count as unavailable.
        val versionMatch = ISPC_VERSION_RE.find(version.stdout + "\n" + version.stderr)
        val major = versionMatch?.groupValues?.get(1)?.toIntOrNull()
        val minor = versionMatch?.groupValues?.get(2)?.toIntOrNull()
        // Macro dumping with "-dM" is used starting with ISPC 1.27.
        val hasDM = major != null && minor != null && (major > 1 || major == 1 && minor >= 27)
        // "--debug" is used starting with ISPC 1.25.
        val hasDebug = major != null && minor != null && (major > 1 || major == 1 && minor >= 25)

        // The filtered switches keep only their first target, then get --debug when supported, and
        // end with either -dM or -E to pick the macro mode.
        val preprocessorSwitches = IspcSwitchBuilder()
            .withSwitches(selectFirstTarget(filterOptions(switches, setOf("-"))))
            .apply {
                if (hasDebug) withSwitch("--debug")
            }
            .withSwitch(if (hasDM) "-dM" else "-E")
            .build()

        val preprocessorSwitchList = preprocessorSwitches.getList(CidrCompilerSwitches.Format.RAW)
        // Include paths come from the final switch list, so they reflect the same filtering the
        // preprocessor run sees. They are the only header paths used when --debug is unavailable.
        val includePaths = extractNonBuiltinSearchPaths(preprocessorSwitchList)
        val responseFile = createResponseFile(preprocessorSwitchList)

        // The finally block deletes the response file whether collection succeeds or throws.
        try {
            val generic = if (hasDM) {
                // With -dM the input file is empty. Only lines that begin with #define or #undef
                // after trimming are kept, and they are stored untrimmed.
                val run = runPreprocessor(responseFile, "")
                val lines = run.stdout
                    .lines()
                    .filter {
                        val trimmed = it.trim()

                        trimmed.startsWith("#define ") || trimmed.startsWith("#undef ")
                    }
                PreprocessorInfo(lines, run)
            }
            else {
                collectLegacyInfo(responseFile, preprocessorSwitchList)
            }

            val defines = generic.defines
            val features = mutableMapOf<OCCompilerFeatures.CompilerFeature<*>, Any?>()
            // The language standard is always reported as CPP_LATEST, whatever the version or
            // switches.
            features += OCCompilerFeatures.LANGUAGE_STANDARD to OCLanguageStandard.CPP_LATEST
            val logWarnings = mutableListOf<String>()
            if (!hasDM) {
                // Legacy mode reports only the macros probed by collectLegacyInfo plus -D
                // switches, hence the warning.
                logWarnings += CidrProjectModelBundle.message("ispc.legacy.macros.incomplete")
            }

            // The first define whose whole text matches the pointer-size pattern supplies the
            // value. For example, a captured "64" gives 8 bytes and "32" gives 4.
            val pointerSize = defines.firstNotNullOfOrNull { definition ->

                ISPC_POINTER_SIZE_RE.matchEntire(definition)?.groupValues?.get(1)?.trim()
            }
            val pointerBytes: Short = when (pointerSize) {
                "32" -> 4
                "64" -> 8
                // A missing value and an unrecognized value both fall back to 8 bytes, and each
                // adds both a log warning and a user-visible warning.
                null -> {
                    Logger.getInstance(IspcCompiler::class.java).warn("Missing ISPC_POINTER_SIZE")
                    logWarnings += CidrProjectModelBundle.message("missing.ispc.pointer.size")
                    8
                }
                else -> {
                    Logger.getInstance(IspcCompiler::class.java).warn("Unexpected ISPC_POINTER_SIZE: $pointerSize")
                    logWarnings += CidrProjectModelBundle.message("unexpected.ispc.pointer.size", pointerSize)
                    8
                }
            }

            features += OCCompilerFeatures.TypeSize.POINTER to pointerBytes

            // With --debug, the run's output is parsed for search paths through GCCCompiler.
            // Without it, each -I path becomes an includes entry.
            val headerSearchPaths = if (hasDebug) {
                GCCCompiler.collectHeaderSearchPaths(
                    generic.output,
                    false,
                    myEnvironment,
                    myWorkingDirectory,
                    true,
                    includePaths,
                    false
                )
            }
            else {
                includePaths.map { HeadersSearchPath.includes(it) }
            }

            // Only switches, defines, features, header paths and warnings are filled; the other
            // lists stay empty and the numeric argument is 0.
            return CompilerInfo(
                switches,
                defines,
                features,
                headerSearchPaths,
                listOf(),
                listOf(),
                listOf(),
                logWarnings,
                0,
                listOf(),
            )
        }
        finally {
            myTempFilesPool.delete(responseFile)
        }
    }

    override fun createOptionsFilter(skipOptions: Set<String>): OCOptionsFilter = IspcOptionsFilter(skipOptions)

    /**
     * Each macro in LEGACY_MACROS is probed in order with generated marker source, and
     * readMacroDefinition reads the results back in the same order. -D switches for names outside
     * LEGACY_MACROS are then added straight from the command line.
     */
    private fun collectLegacyInfo(responseFile: Path, rawSwitches: List<String>): PreprocessorInfo {
        // A random token in the marker prefix keeps markers from colliding with any other quoted
        // text the preprocessor emits.
        val token = UUID.randomUUID().toString().replace("-", "")
        val macroPrefix = "__JETBRAINS_ISPC_MACRO_${token}_"
        val preprocessorInput = LEGACY_MACROS
            .mapIndexed { index, macro -> macroQuerySource(macro, macroPrefix, index) }
            .joinToString("")
        val run = runPreprocessor(responseFile, preprocessorInput)

        // One shared iterator is consumed by each readMacroDefinition call in index order, so
        // every call resumes after the previous macro's END marker.
        val messageLines = run.stdoutLines.map(String::trim).iterator()
        val defines = mutableListOf<String>()

        LEGACY_MACROS.forEachIndexed { index, macro ->
            val definition = readMacroDefinition(messageLines, macro, macroPrefix, index)
            if (definition != null) defines += definition
        }

        // A marker left over after all macros have been read means the output and the probe order
        // diverged, so the run is rejected.
        if (messageLines.asSequence().any { it.startsWith("\"$macroPrefix") }) {
            throw ExecutionException(CidrProjectModelBundle.message("unexpected.compiler.output.error.message"))
        }

        // For example, -DFOO=1 becomes "#define FOO 1", -DBAR becomes "#define BAR 1", and
        // -DF(x)=x is checked under the name F and becomes "#define F(x) x". A bare "-D" is
        // skipped, and so is its separate argument, since that argument lacks the -D prefix.
        rawSwitches.forEach { rawSwitch ->
            if (!rawSwitch.startsWith("-D") || rawSwitch.length <= 2) return@forEach

            val body = rawSwitch.removePrefix("-D")
            val name = body.substringBefore('=').substringBefore('(')
            if (name !in LEGACY_MACROS) {
                defines += "#define " + if ('=' in body) body.replaceFirst('=', ' ') else "$body 1"
            }
        }

        return PreprocessorInfo(defines, run)
    }

    // Emits marker strings around the macro so its expansion can be found in the preprocessed output.
    private fun macroQuerySource(macro: String, prefix: String, index: Int): String = """
        #ifdef $macro
        "${prefix}BEGIN_${index}__"
        $macro
        "${prefix}END_${index}__"
        #else
        "${prefix}UNDEFINED_${index}__"
        #endif
    """.trimIndent() + "\n"

    /**
     * The first line starting with a quoted prefix must be this index's UNDEFINED marker (giving
     * null) or its BEGIN marker. The lines after it, up to END, are joined with spaces. For
     * example, BEGIN, "1", END gives "#define M 1", while an empty expansion gives "#define M".
     * Any other marker, or running out of lines, throws.
     */
    private fun readMacroDefinition(
        lines: Iterator<String>,
        macro: String,
        prefix: String,
        index: Int,
    ): String? {
        val undefinedMarker = "\"${prefix}UNDEFINED_${index}__\""
        val beginMarker = "\"${prefix}BEGIN_${index}__\""
        val endMarker = "\"${prefix}END_${index}__\""

        // asSequence over the shared iterator consumes every line up to and including the matched
        // marker, so text before BEGIN is discarded.
        when (lines.asSequence().firstOrNull { it.startsWith("\"$prefix") }) {
            undefinedMarker -> return null
            beginMarker -> Unit
            else -> throw ExecutionException(CidrProjectModelBundle.message("unexpected.compiler.output.error.message"))
        }

        val values = mutableListOf<String>()
        while (lines.hasNext()) {
            val line = lines.next()

            if (line == endMarker) return "#define $macro" + values.joinToString(" ").let {
                if (it.isEmpty()) "" else " $it"
            }
            if (line.startsWith("\"$prefix")) {
                throw ExecutionException(CidrProjectModelBundle.message("unexpected.compiler.output.error.message"))
            }

            // Skip empty lines and preprocessor line markers.
            if (line.isNotEmpty() && !LINE_DIRECTIVE_RE.containsMatchIn(line)) values += line
        }

        throw ExecutionException(CidrProjectModelBundle.message("unexpected.compiler.output.error.message"))
    }

    private fun runPreprocessor(responseFile: Path, input: String): ProcessOutput {
        val inputFile = createTemporaryFile(input, "compiler-file")
        try {
            return runCompiler(
                listOf(
                    "@" + myEnvironment.toEnvPath(responseFile.toAbsolutePath().toString()),
                    myEnvironment.toEnvPath(inputFile.toAbsolutePath().toString()),
                )
            )
        }
        finally {
            myTempFilesPool.delete(inputFile)
        }
    }

    /**
     * LC_ALL=C is set before the environment prepares the command, so the version text and markers
     * are parsed from C-locale output. The output is logged before checkCompilerOutput is called.
     */
    private fun runCompiler(parameters: List<String>): ProcessOutput {
        val cmd = GeneralCommandLine()
            .withExePath(executable.toString())
            .withWorkingDirectory(myWorkingDirectory.toPath())
            .withParameters(parameters)
            .withEnvironment("LC_ALL", "C")
        myEnvironment.prepare(cmd, CidrToolEnvironment.PrepareFor.BUILD)

        if (LOG.isDebugEnabled) LOG.debug("Running compiler: ${cmd.commandLineString}")

        val run = outCompilerRunner.run(cmd, myEnvironment)
        logCompilerOutput(cmd.commandLineString, run)
        checkCompilerOutput(run, cmd.commandLineString)
        return run
    }

    /**
     * For example, "--target=x,y" becomes "--target=x", and in the two-argument form "--target"
     * "x,y" the value becomes "x". Every other switch passes through unchanged.
     */
    private fun selectFirstTarget(switches: CidrCompilerSwitches): CidrCompilerSwitches =
        CidrCompilerSwitches(switches.getList(CidrCompilerSwitches.Format.RAW).mapIndexed { index, option ->
            if (option.startsWith("--target=") || switches.getList(CidrCompilerSwitches.Format.RAW).getOrNull(index - 1) == "--target") {
                option.substringBefore(',')
            }
            else {
                option
            }
        })

    /**
     * The raw list is converted to the ISPC response-file format and written one switch per line.
     */
    private fun createResponseFile(rawSwitches: List<String>): Path {
        val switches = CidrCompilerSwitches(rawSwitches).getList(CidrCompilerSwitches.Format.ISPC_RESPONSE_FILE)
        return createTemporaryFile(switches.joinToString("\n"), "response-file")
    }

    /**
     * The file is created in the host machine's temp directory through the shared pool, and
     * callers delete it through the same pool. An IOException becomes an ExecutionException.
     */
    private fun createTemporaryFile(content: String, name: String): Path {
        try {
            val hostMachine = myEnvironment.hostMachine
            return myTempFilesPool.writeToTempFile(
                hostMachine,
                content,
                hostMachine.tempDirectory,
                name,
                ""
            )
        }
        catch (e: IOException) {
            throw ExecutionException(CidrProjectModelBundle.message("unable.to.create.temporary.file"), e)
        }
    }

    /**
     * Both the "-I dir" and "-Idir" forms are collected. The paths are then resolved against the
     * working directory and canonicalized on the host machine.
     */
    private fun extractNonBuiltinSearchPaths(rawSwitches: List<String>): List<String> {
        val paths = buildList {
            var index = 0
            while (index < rawSwitches.size) {
                val option = rawSwitches[index]
                when {
                    option == "-I" && index + 1 < rawSwitches.size -> {
                        add(rawSwitches[index + 1])
                        index += 2
                    }
                    option.startsWith("-I") -> {
                        add(option.removePrefix("-I"))
                        index++
                    }
                    else -> index++
                }
            }
        }
        return myEnvironment.hostMachine
            .toCanonicalPath(paths.map { myEnvironment.toLocalPath(myWorkingDirectory, it) }, true)
            .toList()
    }

    /**
     * Pairs the define lines with the run whose output supplies header paths when --debug is on.
     */
    private data class PreprocessorInfo(val defines: List<String>, val output: ProcessOutput)
}
