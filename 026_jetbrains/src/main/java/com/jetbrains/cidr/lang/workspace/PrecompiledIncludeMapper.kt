/*
 * Links each precompiled header's creation to its consumers across compiler settings. collect()
 * files every include either as a creation, storing pointers to headers gathered from the creating
 * source, or as a usage record. finish() joins the two maps by PCH path. All collect() calls must
 * come before finish(), because a usage only gets a mapping if its creation has been recorded by
 * then. Each matched usage maps its until-header name to the last collected header, and its
 * compiler key receives the full list.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurationImpl.CompilerSettingsModifiableModel
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey
import com.jetbrains.cidr.lang.workspace.compiler.PrecompiledInclude
import java.util.Collections

internal class PrecompiledIncludeMapper internal constructor(private val config: OCResolveConfiguration, private val filePointers: OCWorkspaceFilePointers) {

  private data class PCHUsageRecord(val settingsModel: CompilerSettingsModifiableModel, val compilerKey: CompilerSettingsKey, val usePCHUntilHeaderName: String)

  private val creation = HashMap<String, List<VirtualFilePointer>>()
  private val usage = MultiMap<String, PCHUsageRecord>()

  fun collect(settingsModel: CompilerSettingsModifiableModel,
              lang: OCLanguageKind,
              sourcePointer: VirtualFilePointer?,
              key: CompilerSettingsKey,
              includes: List<PrecompiledInclude>) {
    for ((pchPathName, untilHeaderName, isPCHCreation) in includes) {
      // Both branches store the lowercase, forward-slash form of the until-header name.
      val normalizedUntilHeaderName = normalizeIncludeName(untilHeaderName)
      // A creation entry without a source pointer falls through and is recorded as a usage.
      if (isPCHCreation && sourcePointer != null) {
        val sourceFile = sourcePointer.file
        val precompiledIncludes = sourceFile?.let {
          // Extension collection runs in a read action; a missing file yields an empty list.
          ReadAction.compute<List<VirtualFilePointer>, RuntimeException> {
            collectPrecompiledIncludes(config, lang, sourceFile, normalizedUntilHeaderName)
              .map { filePointers.createFor(it, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES) }
          }
        } ?: emptyList()


        // A later creation for the same PCH path replaces the earlier list.
        creation[pchPathName] = precompiledIncludes
      }
      else {
        usage.putValue(pchPathName, PCHUsageRecord(settingsModel, key, normalizedUntilHeaderName))
      }
    }
  }

  private fun collectPrecompiledIncludes(config: OCResolveConfiguration, lang: OCLanguageKind, file: VirtualFile, collectUntilHeaderName: String)
    : List<VirtualFile> {

    // Results from every registered extension are concatenated in extension order.
    return OCMsvcPchHelper.EP_NAME.extensionList.flatMap {
      it.collectPrecompiledIncludes(config, lang, file, collectUntilHeaderName)
    }
  }

  fun finish(): Map<CompilerSettingsKey, List<VirtualFilePointer>> {
    val allProcessedIncludes = HashMap<CompilerSettingsKey, List<VirtualFilePointer>>()

    for ((pchPath, processedIncludes) in creation) {
      // Empty creation lists are skipped, so their users get no mapping.
      if (!processedIncludes.isEmpty()) {
        for ((settingsModel, compilerKey, usePCHUntilHeaderName) in usage[pchPath]) {
          // For collected headers [a.h, stdafx.h], the until-header name maps to the stdafx.h
          // pointer.
          settingsModel.setMappedIncludePointers(mapOf(usePCHUntilHeaderName to processedIncludes.last()))

          // If a compiler key uses several PCH paths, whichever is visited last wins; HashMap
          // order is unspecified.
          allProcessedIncludes[compilerKey] = Collections.unmodifiableList(processedIncludes)
        }
      }
    }
    return allProcessedIncludes
  }
}

/**
 * For example, "Inc\\StdAfx.H" becomes "inc/stdafx.h".
 */
fun normalizeIncludeName(includePath: String): String = FileUtil.toSystemIndependentName(includePath).toLowerCase()
