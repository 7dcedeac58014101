/*
 * Turns compilation database JSON into a CompDBModel and back. Every public entry point funnels
 * into one private parser that decodes the array with Gson, optionally expands macros, converts
 * each entry through CompDBModelCommandObject, and returns the per-entry failures plus one
 * success. The top-level helpers map paths and flag formats through an optional CPPEnvironment,
 * falling back to the host system when none is given.
 */
package com.jetbrains.cidr.cpp.compdb.model

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.cpp.compdb.CompDBLog
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import java.io.File

// for serialization/de-serialization
data class CompDBModel(val commandObjects: List<CompDBModelCommandObject>) {

  /**
   * Output is pretty-printed, and HTML escaping is off so that characters such as < > & and = in
   * compiler flags stay literal.
   */
  internal fun save(): String =
    GSON.toJson(commandObjects.map { it.json })

  companion object {
    private val GSON = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

    @JvmStatic
    fun createFromJson(file: VirtualFile, environment: CPPEnvironment? = null): List<CompDBModelResult> =
      createFromJson(VfsUtil.loadText(file), environment, null)

    /** As [createFromJson]; nothing is parsed once [parentDisposable], the owner of the parse, is disposed. */
    @JvmStatic
    fun createFromJson(file: VirtualFile, environment: CPPEnvironment?, parentDisposable: Disposable): List<CompDBModelResult> {
      // Disposal is checked only here, before parsing starts, so a dispose during the parse does
      // not interrupt it.
      if (Disposer.isDisposed(parentDisposable)) throw ProcessCanceledException()
      return createFromJson(file, environment)
    }

    /**
     * @param file file to parse a model from
     */
    @JvmStatic
    fun createFromJsonWithMacros(
      file: VirtualFile,
      cppEnvironment: CPPEnvironment? = null,
      modelContext: CompDBContext? = null,
    ): List<CompDBModelResult> {
      return createFromJson(VfsUtil.loadText(file), cppEnvironment, modelContext)
    }

    /**
     * Creates a model from JSON text
     */
    @JvmStatic
    fun createFromJsonWithMacros(
      json: String,
      cppEnvironment: CPPEnvironment? = null,
      modelContext: CompDBContext? = null,
    ): List<CompDBModelResult> {
      return createFromJson(json, cppEnvironment, modelContext)
    }

    private fun createFromJson(
      json: String,
      cppEnvironment: CPPEnvironment? = null,
      modelContext: CompDBContext? = null,
    ): List<CompDBModelResult> {
      try {
        // Gson yields null for empty or whitespace-only input, which is reported as MalformedJson
        // rather than as an empty model.
        val jsonModel: List<CompDBJsonCommandObject> = GSON.fromJson(json, object : TypeToken<List<CompDBJsonCommandObject>>() {}.type)
                                                       ?: return listOf(MalformedJson())
        val expandedModel: List<CompDBJsonCommandObject> = if (modelContext != null) {
          CompDBLog.LOG.assertTrue(ApplicationManager.getApplication().isUnitTestMode)
          jsonModel.filterNotNull()
            .map { CompDBModelCommandObject.expandMacros(it, modelContext) }
        }
        else {
          jsonModel.filterNotNull()
        }

        val commandResults: Iterable<CompDBModelResult> = expandedModel
          .map { entry -> CompDBModelCommandObject.createFomJson(entry, cppEnvironment) }

        val model = CompDBModel(commandResults.filterIsInstance<SuccessCommandObject>()
                                  .map(SuccessCommandObject::commandObject))

        // Failures come first and the Success is last, so three entries with one rejected give
        // [its Failure, Success(model of two)].
        return commandResults.filterIsInstance<Failure>() + Success(model)
      }
      catch (ex: Exception) {
        // JSON syntax and type-mismatch errors become MalformedGSON, while any other exception,
        // including ones thrown during entry conversion, becomes UnexpectedError.
        return if (ex is JsonParseException)
          listOf(MalformedGSON(ex))
        else
          listOf(UnexpectedError(ex))
      }
    }
  }
}

/**
 * Without an environment, this falls back to the host OS shell quoting rules: the Windows shell on
 * Windows and bash elsewhere.
 */
internal fun argsFormat(environment: CPPEnvironment?): CidrCompilerSwitches.Format =
  if (environment == null) (if (SystemInfo.isWindows) CidrCompilerSwitches.Format.WINDOWS_SHELL else CidrCompilerSwitches.Format.BASH_SHELL)
  else environment.flagsFormat

/**
 * Without an environment, the path is used as given and baseDir is ignored, and a path the
 * environment cannot map yields an empty-path File rather than null.
 */
internal fun toLocalFile(environment: CPPEnvironment?, path: String, baseDir: File? = null): File =
  File(if (environment == null) path else environment.toLocalPath(baseDir, path) ?: "")


internal fun toLocalExecutable(environment: CPPEnvironment?, path: String, baseDir: File? = null): File =
  environment?.let {
    // An unresolved executable likewise gives an empty-path File, and with no environment the path
    // is used unchanged and baseDir is ignored.
    val result = it.resolveEnvPathToLocalExecutable(baseDir, path)
    File(if (result.isResolvedToExecutable) result.path else "")
  }
  ?: File(path)
