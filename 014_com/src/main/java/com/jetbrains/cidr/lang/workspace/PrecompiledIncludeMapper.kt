/*
 * Records which source files create precompiled headers and which compiler settings use them, then
 * links the two. Each `collect` call takes one source's precompiled-include entries. A creation
 * entry that has a source resolves that source's includes up to its "until" header and stores them
 * by PCH path in `creation`. Every other entry is queued in `usage` under its PCH path. `finish`
 * reads both maps, so every `collect` call must come before it. For each PCH with resolved
 * headers, `finish` points each user's settings model at the last header and returns the full
 * header list per compiler key.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.SmartList
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.preprocessor.OCPreprocessingLexer
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.symbols.cpp.OCIncludeSymbol
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey
import com.jetbrains.cidr.lang.workspace.compiler.PrecompiledInclude

import gnu.trove.THashMap

import java.util.Collections

import kotlin.jvm.internal.Ref

class PrecompiledIncludeMapper(private val config: OCResolveConfiguration, private val filePointers: OCWorkspaceFilePointers) {

  /**
   * One consumer of a PCH: the settings model to update, its compiler key, and the normalized name
   * of the header it uses the PCH up to.
   */
  private data class PCHUsageRecord(
    val settingsModel: OCResolveConfigurationImpl.CompilerSettingsModifiableModel,
    val compilerKey: CompilerSettingsKey,
    val usePCHUntilHeaderName: String
  )

  /**
   * Maps a PCH path name to the header pointers resolved while creating it; a second creation with
   * the same path replaces the first list.
   */
  private val creation = THashMap<String, List<VirtualFilePointer>>()
  /**
   * Maps a PCH path name to all records that use it; one path can have any number of users.
   */
  private val usage = MultiMap<String, PCHUsageRecord>()

  fun collect(
    settingsModel: OCResolveConfigurationImpl.CompilerSettingsModifiableModel,
    lang: OCLanguageKind,
    sourcePointer: VirtualFilePointer?,
    key: CompilerSettingsKey,
    includes: List<PrecompiledInclude>
  ) {
    for ((pchPathName, untilHeaderName, isPCHCreation) in includes) {
      val normalizedUntilHeaderName = normalizeIncludeName(untilHeaderName)
      // A creation entry whose source pointer is null falls into the usage branch instead.
      if (isPCHCreation && sourcePointer != null) {
        val sourceFile = sourcePointer.file
        val precompiledIncludes = if (sourceFile != null) {
          // Runs under a read action because `collectPrecompiledIncludes` asserts read access and
          // reads PSI.
          ReadAction.compute<List<VirtualFilePointer>, RuntimeException?> {
            collectPrecompiledIncludes(config, lang, sourceFile, normalizedUntilHeaderName)
              .map { filePointers.createFor(it, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES) }
          }
        } else {
          // A pointer whose file no longer resolves stores an empty list, and `finish` skips empty
          // lists.
          emptyList()
        }
        creation[pchPathName] = precompiledIncludes
      } else {
        usage.putValue(pchPathName, PCHUsageRecord(settingsModel, key, normalizedUntilHeaderName))
      }
    }
  }

  /**
   * Lexes the file until an include whose normalized path equals `collectUntilHeaderName`, and
   * returns the resolved headers seen so far in order, including the matching one. It returns
   * empty if no include matches or the file is not an `OCFile`.
   */
  private fun collectPrecompiledIncludes(config: OCResolveConfiguration,
                                         lang: OCLanguageKind,
                                         file: VirtualFile,
                                         collectUntilHeaderName: String): List<VirtualFile> {
    ApplicationManager.getApplication().assertReadAccessAllowed()

    val project = config.project
    val psiFile: PsiFile? = PsiManager.getInstance(project).findFile(file)

    if (psiFile is OCFile) {
      val isFinished = Ref.BooleanRef()
      isFinished.element = false
      val precompiledIncludes: MutableList<VirtualFile> = SmartList()

      val inclusionContext = OCInclusionContext.sourceParsingContext(config, lang, psiFile)

      // Unresolved includes are ignored, and once the target header has been added `isFinished`
      // blocks any further additions.
      inclusionContext.setResolvePathListener { path: OCIncludeSymbol.IncludePath, _, resolvedHeader: VirtualFile? ->
        if (resolvedHeader != null && !isFinished.element) {
          precompiledIncludes.add(resolvedHeader)
          isFinished.element = collectUntilHeaderName == normalizeIncludeName(path.path)
        }
      }

      val lexer = OCPreprocessingLexer(inclusionContext, file, OCPreprocessingLexer.IncludePreprocessingMode.SKIP)
      lexer.start(psiFile.text)
      // Stops as soon as the target header is found, or when the token stream ends.
      while (lexer.tokenType != null && !isFinished.element) {
        lexer.advance()
      }
      // Example: includes `a.h`, `b.h`, `pch.h` with target `pch.h` give `[a.h, b.h, pch.h]`; if
      // `pch.h` never resolves, the result is empty.
      return if (isFinished.element) precompiledIncludes else emptyList()
    }

    return emptyList()
  }

  fun finish(): Map<CompilerSettingsKey, List<VirtualFilePointer>> {
    val allProcessedIncludes = THashMap<CompilerSettingsKey, List<VirtualFilePointer>>()
    for ((pchPath, processedIncludes) in creation) {
      if (processedIncludes.isNotEmpty()) {
        for ((settingsModel, compilerKey, usePCHUntilHeaderName) in usage.get(pchPath)) {
          // Only the last pointer is mapped, which is the resolved "until" header itself.
          settingsModel.setMappedIncludePointers(mapOf(usePCHUntilHeaderName to processedIncludes.last()))
          // If two usages share a compiler key, the later one overwrites the earlier entry.
          allProcessedIncludes[compilerKey] = Collections.unmodifiableList(processedIncludes)
        }
      }
    }
    return allProcessedIncludes
  }
}
