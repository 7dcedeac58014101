/*
 * Turns the messages of a Makefile analysis into a project model. Resolve configurations go into a
 * shared ExternalModuleBuilder, and non-implicit targets go into a MkTargetsDataBuilder. Each
 * compilation command is split into one command per source file, parsed (with the commands merger
 * told of each parsed command), and then converted to a resolve configuration. Failures come back
 * to the caller as ConstructorError values instead of being thrown. The returned sequences are
 * lazy, so builder updates from compilation commands happen only as the caller iterates them, and
 * that must finish before buildTree reads both builders.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.constructor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.module.ModuleTypeManager
import com.jetbrains.cidr.CidrLogService
import com.jetbrains.cidr.cpp.io.asPathFactory
import com.jetbrains.cidr.cpp.makefile.ID
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.MkTargetsDataBuilder
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkConfigurationData
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetData
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetsData
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AnalysisError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.AssemblyFileIgnored
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.BuildTarget
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ClangdDisabledFailure
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CommandLineParseError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CommandParseError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CommandSplitError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ConstructorError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ExternalModuleMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.LinkCommandError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.NoInputFileError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.StoredCompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.UnknownError
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.UnresolvedCompilerError
import com.jetbrains.cidr.cpp.makefile.util.Either
import com.jetbrains.cidr.cpp.makefile.util.flatMap
import com.jetbrains.cidr.cpp.makefile.util.getOrHandle
import com.jetbrains.cidr.cpp.makefile.util.left
import com.jetbrains.cidr.cpp.makefile.util.right
import com.jetbrains.cidr.cpp.makefile.util.command.MkCppCompilationCommand
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.project.command.CPPCommandObject
import com.jetbrains.cidr.cpp.project.command.CPPCommandParserResult
import com.jetbrains.cidr.cpp.project.command.CPPCompilationCommand
import com.jetbrains.cidr.cpp.external.system.project.command.CPPCompilationCommandConverter
import com.jetbrains.cidr.cpp.external.system.project.command.CPPCompilationCommandParser
import com.jetbrains.cidr.external.system.model.ExternalModule
import com.jetbrains.cidr.external.system.model.ExternalResolveConfiguration
import com.jetbrains.cidr.external.system.model.impl.ExternalModuleBuilder
import com.jetbrains.cidr.lang.toolchains.CidrCommandLineParser
import com.jetbrains.cidr.lang.toolchains.CidrCommandLineParserException
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerResolver
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.future.asDeferred
import org.jetbrains.annotations.VisibleForTesting
import java.io.File
import java.nio.file.InvalidPathException
import java.util.concurrent.CancellationException
import java.util.logging.Level
import kotlin.coroutines.CoroutineContext
import kotlin.sequences.Sequence
import kotlin.sequences.emptySequence
import kotlin.sequences.filterNotNull
import kotlin.sequences.sequence
import kotlin.sequences.sequenceOf

/**
 * Parsing and conversion run in child contexts of constructorScope. With createSupervisorJob set,
 * those children get a SupervisorJob, so a failing child does not cancel its siblings; otherwise a
 * plain Job is used, which a failing child cancels.
 */
class MakefileProjectConstructorPImpl(
  private val resolverState: MakefileResolverState,
  private val constructorScope: CoroutineScope,
  createSupervisorJob: Boolean = true
) {

  private val moduleBuilder = ExternalModuleBuilder()
  private val targetsBuilder = MkTargetsDataBuilder()
  /**
   * Each call makes a new job whose parent is the scope's job, so cancelling constructorScope also
   * cancels the parser's and converter's work. The parser and converter each get their own job.
   */
  private val childContextFactory: (CoroutineScope) -> CoroutineContext = { scope ->
    val parentJob = scope.coroutineContext[Job]
    scope.coroutineContext + if (createSupervisorJob) SupervisorJob(parentJob) else Job(parentJob)
  }

  private val cppCommandParser = CPPCompilationCommandParser(
    resolverState.environment,
    null,
    childContextFactory(constructorScope),
  )
  private val cppCommandConverter = CPPCompilationCommandConverter(
    resolverState.environment, resolverState.project,
    childContextFactory(constructorScope),
  )

  /**
   * Invokes the builder on every read, so each access reflects the configurations added so far.
   */
  @get:VisibleForTesting
  internal val externalModule: ExternalModule
    get() = moduleBuilder()

  /**
   * Callers must filter out AnalysisError first; the require check sits outside the try, so its
   * exception reaches the caller. External modules and build targets only update the builders and
   * yield an empty sequence.
   */
  suspend fun process(message: MakefileAnalysisMessage): Sequence<ConstructorError> {
    require(message !is AnalysisError)
    try {
      when (message) {
        is ExternalModuleMessage -> moduleBuilder += message.module
        is CompilationCommand -> return appendCompilationCommand(message, resolverState.environment)
        is StoredCompilationCommand -> return sequenceOf(appendStoredCompilationCommand(message)).filterNotNull()
        is BuildTarget -> appendBuildTarget(message)
      }
    }
    catch (e: CancellationException) {
      // Rethrown so that coroutine cancellation, including ensureActive in appendBuildTarget,
      // stops processing instead of being reported as an UnknownError.
      throw e
    }
    catch (e: Exception) {
      // logOnce keeps a repeated failure from filling the log, yet every occurrence still returns
      // its own UnknownError.
      CidrLogService.logOnce(MakefileLog.LOG, Level.WARNING, "Unknown error in project constructor", e)
      return sequenceOf(UnknownError(e))
    }
    return emptySequence()
  }

  /**
   * The command line is rebuilt from the compiler path and arguments only when conversion fails,
   * for the error. swap moves a successful configuration to the left, where the handler adds it
   * and yields null; an error stays on the right and is returned.
   */
  private fun appendStoredCompilationCommand(message: StoredCompilationCommand): ConstructorError? = with(message) {
    val cppCommand = command
    val commandLine = { listOf(MkParsedArg(cppCommand.compilerExecutable.path)) + cppCommand.arguments.map(::MkParsedArg) }
    convertCommandObject(cppCommand, commandLine).swap().getOrHandle {
      moduleBuilder += it
      null
    }
  }

  fun buildTree(): DataNode<ModuleData> {
    // For a project path /work/proj, the module is named "proj" and its config directory is
    // /work/proj/.idea.
    val name = resolverState.projectPath.fileName.toString()
    val ideaDir = File(resolverState.projectPath.toFile(), ".idea")
    val moduleNode = DataNode(
      ProjectKeys.MODULE, ModuleData(
      name,
      ID,
      ModuleTypeManager.getInstance().defaultModuleType.id,
      name,
      ideaDir.path,
      resolverState.projectPath.toString()
    ), null
    )
    // The targets node is a child of the external module node, not of the module node.
    val externalModuleNode = moduleNode.createChild(ExternalModule.OC_MODULE_KEY, externalModule)
    externalModuleNode.createChild(MkTargetsData.KEY, targetsBuilder())
    return moduleNode
  }

  private operator fun ExternalModuleBuilder.plusAssign(configuration: ExternalResolveConfiguration) {
    withResolveConfiguration(configuration)
  }

  /**
   * Merging a whole module copies only its resolve configurations into the builder.
   */
  private operator fun ExternalModuleBuilder.plusAssign(that: ExternalModule) {
    withResolveConfigurations(that.resolveConfigurations)
  }

  @Suppress("DuplicatedCode")
  private fun appendBuildTarget(targetMessage: BuildTarget) {
    // The implicit flag is checked first, so a target that is both implicit and phony counts as
    // implicit.
    val targetCategory = when {
      targetMessage.isImplicit -> MakefileBuildConfiguration.Category.IMPLICIT
      targetMessage.isPhony -> MakefileBuildConfiguration.Category.PHONY
      else -> MakefileBuildConfiguration.Category.REGULAR
    }
    // Implicit targets are never recorded.
    if (targetCategory == MakefileBuildConfiguration.Category.IMPLICIT) return
    // Throws CancellationException if the scope has been cancelled; process rethrows it.
    constructorScope.ensureActive()
    // Each target gets exactly one configuration, which builds the target by its own name with the
    // current toolchain.
    targetsBuilder.withTarget(MkTargetData(
      targetMessage.target,
      resolverState.project.name,
      listOf(
        MkConfigurationData(
          listOf(targetMessage.target),
          resolverState.environment.toolchain.name,
          targetCategory
        )
      )
    ))
  }

  /**
   * Lazy: each configuration is added to moduleBuilder only when the caller pulls its element;
   * errors pass through and successes become null and are dropped.
   */
  private suspend fun appendCompilationCommand(command: CompilationCommand, environment: CidrToolEnvironment): Sequence<ConstructorError> =
    convertCommand(command, environment)
      .map { either ->
        either.swap().getOrHandle { configuration ->
          moduleBuilder += configuration
          null
        }
      }
      .filterNotNull()

  /**
   * @return Sequence of configurations (one per source file) or error if a command is not usable for any reason
   */
  private suspend fun convertCommand(command: CompilationCommand, environment: CidrToolEnvironment): Sequence<Either<ConstructorError, ExternalResolveConfiguration>> {
    // Asserts this work is not on the UI dispatch thread.
    MakefileLog.LOG.assertTrue(!ApplicationManager.getApplication().isDispatchThread)
    return parseCommand(command, environment)
      .map { either -> either.flatMap { commandObject -> convertCommandObject(commandObject) { command.args } } }
  }

  /**
   * Only UnresolvedCompilerException becomes an error value; any other exception from convert
   * propagates to process.
   */
  private fun convertCommandObject(cppCommand: CPPCommandObject, lazyCommandLine: () -> List<MkParsedArg>) : Either<ConstructorError, ExternalResolveConfiguration> {
    return try {
      right(cppCommandConverter.convert(cppCommand))
    } catch (ex : CPPCompilationCommandConverter.UnresolvedCompilerException) {
      left(UnresolvedCompilerError(ex, lazyCommandLine()))
    }
  }

  /**
   * @return Sequence of CPPCommandObjects (one per source file) or error if a command is not usable for any reason
   */
  private suspend fun parseCommand(command: CompilationCommand, environment: CidrToolEnvironment) : Sequence<Either<ConstructorError, CPPCommandObject>>
    = toCppCommands(command, environment).map { either ->
      either.flatMap { cppCommand ->
        when (val result = cppCommandParser.parse(cppCommand)) {
          is CPPCommandParserResult.CPPCommandParserFailure -> left(CommandParseError(result))
          is CPPCommandParserResult.SuccessCommandObject -> {
            // The merger sees each successfully parsed command before it is converted.
            result.commandObject.also { commandObject ->
              resolverState.commandsMerger.onCommandParsed(commandObject)
            }
            .let { right(it) }
          }
        }
      }
    }

  /**
   * @return Sequence of CPPCompilationCommands (one per source file) or errors if a command is not usable for any reason
   */
  private suspend fun toCppCommands(compilationCommand: CompilationCommand, environment: CidrToolEnvironment): Sequence<Either<ConstructorError, CPPCompilationCommand>> {
    // args[0] is the compiler invocation, so zero arguments cannot be split and a single argument
    // has no input file.
    val args = compilationCommand.args
    if (args.size == 0) return sequenceOf(left(CommandSplitError(args)))
    if (args.size == 1) return sequenceOf(left(NoInputFileError(args)))
    val projectInvoke = args[0].value
    val commandWithoutInvoke = args.subList(1, args.size)
    val commandLine = try {
      val parser = CidrCommandLineParser.getParser(resolverState.project)
      // The compiler kind is resolved first because the parser needs it to interpret the remaining
      // arguments.
      val occompilerKind = resolveCompiler(projectInvoke, environment)
      // Suspends until the parser's future completes.
      parser.parse(occompilerKind, commandWithoutInvoke.map(MkParsedArg::value)).asDeferred().await()
    }
    catch (e: CidrCommandLineParserException) {
      // Parse failures end the whole command with one error rather than one per file.
      return sequenceOf(left(CommandLineParseError(args, e)))
    }
    catch (e: IllegalStateException) {
      // Clangd support is unavailable
      return sequenceOf(left(ClangdDisabledFailure()))
    }

    // A parse that yields no arguments at all is reported as a parse error without an exception.
    if (commandLine.isEmpty()) {
      return sequenceOf(left(CommandLineParseError(args)))
    }

    MakefileLog.LOG.debug("constructor parsed command line: command line=${commandLine}")

    // Only arguments marked as inputs are kept, and each can carry several values, all of which
    // are flattened.
    val inputs = commandLine.asSequence()
      .filter { it.isInput }
      .flatMap { it.values }
      .map(::MkParsedArg)
      .toList()
    if (inputs.isEmpty()) {
      return sequenceOf(left(NoInputFileError(args)))
    }

    // Takes the text after the last dot, or "" if there is none, so "lib/a.o" gives "o". Since
    // inputs is non-empty here, the command is treated as a link step only when every input passes
    // isObjectFileExtension.
    val inputExtensions = inputs.asSequence().map { it.value.substringAfterLast('.', "") }
    if (inputExtensions.all(::isObjectFileExtension)) {
      return sequenceOf(left(LinkCommandError(args)))
    }

    // Built lazily: ignored assembly files come first as errors, then one command per known source
    // file.
    return sequence {
      val assemblyFiles: List<MkParsedArg> = inputs.filter { it.isAssemblyFile }
      val sourceFiles: List<MkParsedArg> = inputs.filter { it.isKnownFileType }

      yieldAll(assemblyFiles.asSequence()
                 .map { it.value }
                 .map {
                   environment.asPathFactory()
                     .run {
                       // Relative paths are resolved against the command's directory and
                       // normalized: with directory /b, "src/../x.s" becomes /b/x.s.
                       val path = getPath(it)
                       val environmentFile = when (path.isAbsolute) {
                         true -> path.normalize()
                         else -> getPath(compilationCommand.directory.value, it).normalize()
                       }
                       AssemblyFileIgnored(environmentFile)
                     }
                 }
                 .map(::left))

      // Every argument is kept except the other inputs. For [gcc, -c, a.c, b.c], the command for
      // a.c is [gcc, -c, a.c], and the compiler invocation stays first.
      yieldAll(sourceFiles.asSequence().map { sourceFile ->
        MkCppCompilationCommand(
          compilationCommand.directory,
          sourceFile,
          compilationCommand.args.filter {
            val arg = it.value
            arg == sourceFile.value || !inputs.contains(MkParsedArg(arg))
          })
      }.map(::right))

      // Inputs that are neither assembly nor a known file type produce a single NoInputFileError.
      if (assemblyFiles.isEmpty() && sourceFiles.isEmpty())
        yield(left(NoInputFileError(args)))

    }
  }

  /**
   * An invocation that is not a valid path, or that the resolver returns null for, falls back to
   * UnknownCompilerKind instead of failing.
   */
  private fun resolveCompiler(commandLineCompilerInvoke: String, environment: CidrToolEnvironment): OCCompilerKind =
    try {
      environment.asPathFactory().getPath(commandLineCompilerInvoke)
    }
    catch (ipe: InvalidPathException) {
      null
    }?.let { OCCompilerResolver.resolve(it, environment) } ?: UnknownCompilerKind
}
