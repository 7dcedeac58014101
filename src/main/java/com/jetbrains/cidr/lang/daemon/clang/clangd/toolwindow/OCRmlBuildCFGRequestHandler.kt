/*
 * Turns the DFA provider's relations into a control flow graph. The graph is rendered to SVG and
 * opened in an editor tab.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.psi.PsiFile
import com.intellij.testFramework.BinaryLightVirtualFile
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.retrieveLocation
import com.jetbrains.sourceglider.ManagerInstancesProvider
import com.jetbrains.sourceglider.contextSensitive.DFATuple
import com.jetbrains.sourceglider.picasso.cfg.ControlFlowGraphBuilder
import com.jetbrains.sourceglider.picasso.dot.DotCLI

class OCRmlBuildCFGRequestHandler : OCRMLRequestHandler() {
  override fun handle(file: PsiFile, provider: ManagerInstancesProvider) {
    // Unlike the tokens panel, this starts the language service if needed; if none is available,
    // it logs an error and draws nothing.
    val urlConverter = ClangLanguageServiceProvider.getOrStart(file.project)?.urlConverter ?: return ClangUtils.LOG.error("No ClangLanguageService")
    // Each tuple attribute that resolves to a source location is replaced by the text of the PSI
    // element at the location's start offset; other attributes are kept as they are.
    val dotGraph = ControlFlowGraphBuilder(
      provider.allTuples.mapValues { (relName, tuples) ->
        tuples.map { tuple ->
          DFATuple(relName, tuple.attributes.map { attr ->
            attr.retrieveLocation(file.project, urlConverter)?.let { file.findElementAt(it.offset1)?.text } ?: attr
          })
        }
      }
    ).addBasicInfo().build().toDot()

    // The SVG bytes live in an in-memory file named cfg.svg, and true moves focus to the opened
    // editor.
    FileEditorManager.getInstance(file.project).openFile(
      BinaryLightVirtualFile("cfg.svg",
                             DotCLI.run(dotGraph, "svg"))
      ,
      true)
  }
}
