/*
 * Makes the Swift-to-Objective-C symbol converter an AppCodeSwiftObjcSymbolsConverterImpl, passing
 * the project, the file and the possibly null configuration through unchanged.
 */
package com.jetbrains.swift.symbols

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.symbols.impl.SwiftObjcSymbolsConverterFactory

class AppCodeSwiftObjcSymbolsConverterFactory: SwiftObjcSymbolsConverterFactory() {

  override fun createSymbolConverter(project: Project, file: PsiFile, configuration: OCResolveConfiguration?)
          : SwiftObjcSymbolsConverter = AppCodeSwiftObjcSymbolsConverterImpl(project, file, configuration)

}
