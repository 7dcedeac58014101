/*
 * Builds a display record of the compiler settings one configuration resolves for one file and
 * language kind, turning each value into strings or string lists.
 */
package com.jetbrains.cidr.lang.workspace

import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches

internal fun collectCompilerInfo(context: ShowCompilerInfoForFile.Context): ShowCompilerInfoForFile.CompilerInfoForFileData {
  val compilerSettings = context.configuration.getCompilerSettings(context.kind, context.file)

  // An absent compiler kind becomes the text "null", while an absent executable or switch list
  // stays null; a header root with no virtual file is shown as "(missing)" followed by the root's
  // own text.
  return ShowCompilerInfoForFile.CompilerInfoForFileData(
    fileName = context.file.name,
    resolveConfigurationName = context.configuration.displayName,
    languageKind = context.kind.toString(),
    compilerKind = (compilerSettings.compilerKind?.id).toString(),
    compiler = compilerSettings.compilerExecutable?.toString(),
    rawSwitches = compilerSettings.compilerSwitches?.getList(CidrCompilerSwitches.Format.RAW),
    definitions = compilerSettings.preprocessorDefines.toList(),
    features = compilerSettings.compilerFeatures.entries.associate { (k, v) -> k.toString() to v.toString() },
    implicitIncludes = compilerSettings.implicitIncludes.map { it.path },
    headerSearchPaths = compilerSettings.headersSearchRoots.allRoots.map { searchRoot ->
      ShowCompilerInfoForFile.HeaderSearchPath(
        type = searchRoot::class.java.simpleName,
        user = searchRoot.kind.isUser,
        path = searchRoot.virtualFile?.toString()
               ?: "(missing) $searchRoot"
      )
    }
  )
}
