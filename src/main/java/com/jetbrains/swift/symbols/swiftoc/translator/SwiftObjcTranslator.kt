/*
 * Translates an Objective-C file, or chosen elements of it, into a Swift code fragment.
 * Construction first runs the symbol converter over the whole file with an accept-all processor.
 * It then sets up the symbol mapping, an empty TopLevel tree and the name and type converters.
 * translate walks PSI with a PrimaryVisitor that fills the tree, then renders the tree through a
 * CodeBuilder.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.TokenType
import com.intellij.util.CommonProcessors
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.codeinsight.resolve.SwiftObjcSymbolMapping
import com.jetbrains.swift.psi.impl.SwiftCodeFragment
import com.jetbrains.swift.psi.impl.SwiftCodeFragmentImpl
import com.jetbrains.swift.symbols.swiftoc.SwiftObjcNameConverter
import com.jetbrains.swift.symbols.swiftoc.SwiftObjcSymbolsConverterImpl
import com.jetbrains.swift.symbols.swiftoc.SwiftObjcTypeConverter
import com.jetbrains.swift.symbols.swiftoc.translator.visitors.PrimaryVisitor

class SwiftObjcTranslator(private val myOCFile: OCFile,
                          private val myProject: Project,
                          myContext: OCInclusionContext,
                          myConfiguration: OCResolveConfiguration) {
  private val myMapping: SwiftObjcSymbolMapping
  private val myTree : TopLevel
  private val myNameConverter: SwiftObjcNameConverter
  private val myTypeConverter: SwiftObjcTypeConverter

  init {
    // Process all symbols of the file before translating
    SwiftObjcSymbolsConverterImpl(myProject, myOCFile, myConfiguration).processSymbols(myContext, CommonProcessors.alwaysTrue())

    myMapping = SwiftObjcSymbolMapping.getInstance(myProject)
    // Created once per translator and handed to every visitor, so each translate call works on
    // this same tree.
    myTree = TopLevel()
    myNameConverter = SwiftObjcNameConverter.create(myOCFile)
    myTypeConverter = SwiftObjcTypeConverter(myOCFile.virtualFile, myProject, myNameConverter, OCResolveContext.forPsi(myOCFile))
  }

  /**
   * An empty list means the whole file is visited; otherwise only the given elements are. The
   * built text is wrapped as a code fragment named fragment.swift.
   */
  fun translate(elements: List<PsiElement> = emptyList()): SwiftCodeFragment {
    val visitor = PrimaryVisitor(myProject, myMapping, myTypeConverter, myNameConverter, myTree)
    if (elements.isEmpty()) {
      visitor.buildTree(myOCFile)
    } else {
      visitor.buildTree(elements)
    }
    val codeBuilder = CodeBuilder()
    myTree.addCodeTo(codeBuilder)
    return SwiftCodeFragmentImpl(myProject, "fragment.swift", codeBuilder.resultCode, false, TokenType.CODE_FRAGMENT)
  }
}
