// Stand-in for the Swift language engine's SwiftObjcSymbolsConverterFactory: the application service that makes the converter
// importing a file's Objective-C symbols into Swift.
package com.jetbrains.swift.symbols.impl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.symbols.SwiftObjcSymbolsConverter

abstract class SwiftObjcSymbolsConverterFactory {
  abstract fun createSymbolConverter(project: Project, file: PsiFile, configuration: OCResolveConfiguration?): SwiftObjcSymbolsConverter

  companion object {
    @JvmStatic
    fun getInstance(): SwiftObjcSymbolsConverterFactory =
      ApplicationManager.getApplication().getService(SwiftObjcSymbolsConverterFactory::class.java)
  }
}
