/*
 * Finds the counterpart files of one source file, header to source or the reverse, in three passes
 * inside a non-blocking read action that waits for smart mode. The first pass takes the last used
 * target from the project's recent cache. The second takes same-named files in the same directory.
 * The third takes files declaring or defining the same symbols, limited to files the source
 * directly includes or is included by. Every candidate goes through addIfNeeded, which drops
 * duplicates and reports new ones to the listener. notifyTargetChosen writes the choice back to
 * the cache that the first pass reads.
 */
package com.jetbrains.cidr.lang.actions.switchHeaderSource

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.SyntaxTraverser
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.cidr.lang.preprocessor.OCImportGraph
import com.jetbrains.cidr.lang.psi.OCClassDeclaration
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition
import com.jetbrains.cidr.lang.psi.OCIncludeDirective
import com.jetbrains.cidr.lang.psi.visitors.OCRecursiveVisitor
import com.jetbrains.cidr.lang.symbols.OCSymbol
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName
import com.jetbrains.cidr.lang.symbols.cpp.OCTemplateSymbol
import java.util.concurrent.CompletableFuture

class OCSwitchHSHandlerImpl(val source: VirtualFile, val project: Project) : OCSwitchHSHandler {
  /**
   * Shared by all three passes, so a file found by the cache is not reported again by the name or
   * symbol pass.
   */
  private val items = mutableSetOf<VirtualFile>()
  private val indicator = EmptyProgressIndicator()
  private val future = CompletableFuture<Unit>()

  /**
   * Returns at once; the listener is called from the background read action, and cancel stops it
   * through the indicator wrapped here.
   */
  fun invoke(listener: OCSwitchHSListener) {
    ReadAction
      .nonBlocking { process(listener) }
      .inSmartMode(project)
      .wrapProgress(indicator)
      .finishOnUiThread(ModalityState.defaultModalityState()) { future.complete(Unit) }
      .submit(AppExecutorUtil.getAppExecutorService())
  }

  override fun future() = future

  override fun cancel() {
    indicator.cancel()
  }

  override fun notifyTargetChosen(target: VirtualFile) {
    getRecentCache().putTarget(source, target)
  }

  private fun process(listener: OCSwitchHSListener) {
    listener.onComputationStarted()

    handleCached(listener)
    // Checked between passes so a cancelled run stops before starting the next, more expensive
    // pass.
    ProgressManager.checkCanceled()

    handleFileBased(listener)
    ProgressManager.checkCanceled()

    handleSameDefinitions(listener)
    ProgressManager.checkCanceled()

    // Completing an already completed CompletableFuture has no effect, so the later completion on
    // the UI thread changes nothing.
    future.complete(Unit)
    listener.onComputationFinished()
  }

  private fun handleCached(listener: OCSwitchHSListener) {
    addIfNeeded(listener, getRecentCache().getLastUsedTargetIfExists(source))
  }

  private fun handleFileBased(listener: OCSwitchHSListener) {
    // The directory listing includes the source itself, which canBeTarget rejects. The name match
    // ignores case, so Foo.h and foo.cpp pair up.
    source.parent?.children?.asSequence()
      ?.filter {
        StringUtil.equalsIgnoreCase(source.nameWithoutExtension, it.nameWithoutExtension) && canBeTarget(source, it)
      }
      ?.forEach { addIfNeeded(listener, it) }
  }

  internal fun canBeTarget(source: VirtualFile, target: VirtualFile): Boolean {
    // Examples: a.h to a.cpp is allowed because the source is a header. a.cpp to b.cpp is
    // rejected. a.h to a.hpp is allowed because the target is a header.
    return when {
      source == target -> false
      target.isSourceFile() -> source.isHeaderFile()
      else -> target.isHeaderFile()
    }
  }

  private fun handleSameDefinitions(listener: OCSwitchHSListener) {
    // Limits symbol matches to files with a direct include relation to the source in either
    // direction.
    val possibleFiles = includedInSource() + includersForSource()
    psiSource()?.accept(object : OCRecursiveVisitor() {
      override fun visitFunctionDeclaration(declaration: OCFunctionDeclaration) {
        processSymbol(declaration.symbol)
        super.visitFunctionDeclaration(declaration)
      }

      override fun visitFunctionDefinition(definition: OCFunctionDefinition) {
        processSymbol(definition.symbol)
        super.visitFunctionDefinition(definition)
      }

      override fun visitClassDeclaration(dcl: OCClassDeclaration<*>) {
        processSymbol(dcl.symbol)
        super.visitClassDeclaration(dcl)
      }

      private fun processSymbol(symbol: OCSymbol?) {
        if (shouldConsiderThisSymbol(symbol)) {
          symbol?.processSameSymbols({ sameSymbolsProcessor(it, symbol) }, project)
        }
      }

      private fun sameSymbolsProcessor(symbol: OCSymbol, sourceSymbol: OCSymbol): Boolean {
        // Returning true, even for skipped symbols, keeps processSameSymbols visiting the
        // remaining matches.
        if (!shouldConsiderThisSymbol(symbol, sourceSymbol)) return true

        symbol.containingFile
          ?.takeIf { it in possibleFiles && canBeTarget(source, it) }
          ?.let { addIfNeeded(listener, it) }
        return true
      }

    })
  }

  /**
   * Called with one argument to filter symbols found in the source, then with a pair to filter
   * each matching symbol against its source symbol.
   */
  internal fun shouldConsiderThisSymbol(symbol: OCSymbol?, sourceSymbol: OCSymbol? = null): Boolean {
    if (symbol == sourceSymbol) return false
    if (symbol is OCStructSymbol && symbol.isPredeclaration) return false
    // A pair must differ in isPredeclaration, so a declaration matches only a definition and the
    // reverse.
    if (symbol != null && sourceSymbol != null && symbol.isPredeclaration == sourceSymbol.isPredeclaration) return false

    // Template specializations and static symbols are excluded whenever they appear on either
    // side.
    if ((symbol is OCTemplateSymbol && symbol.isSpecialization) || ((sourceSymbol is OCTemplateSymbol && sourceSymbol.isSpecialization))) {
      return false
    }
    if ((symbol is OCSymbolWithQualifiedName && symbol.isStatic) || ((sourceSymbol is OCSymbolWithQualifiedName && sourceSymbol.isStatic))) {
      return false
    }

    // Members whose parents are both templates are dropped if either parent is a specialization.
    if (symbol is OCSymbolWithQualifiedName && sourceSymbol is OCSymbolWithQualifiedName) {
      (symbol.parent as? OCTemplateSymbol)?.let { templateParent ->
        (sourceSymbol.parent as? OCTemplateSymbol)?.let { templateSourceParent ->
          if (templateParent.isSpecialization || templateSourceParent.isSpecialization) {
            return false
          }
        }
      }
    }
    return true
  }

  private fun includedInSource(): Set<VirtualFile> =
    SyntaxTraverser.psiTraverser().children(psiSource())
      .filter(OCIncludeDirective::class.java)
      .mapNotNull { it.includedFile?.virtualFile }
      .toHashSet()

  private fun includersForSource(): Set<VirtualFile> =
    OCImportGraph.getInstance(project).findImmediateIncludingFiles(source, true).toHashSet()

  private fun psiSource() = PsiManager.getInstance(project).findFile(source) as? OCFile

  internal fun addIfNeeded(listener: OCSwitchHSListener, target: VirtualFile?) {
    // Called on every candidate, so cancellation also stops long symbol walks between matches.
    ProgressManager.checkCanceled()
    if (target == null) return
    if (target in items) return
    items += target

    listener.onItemAdded(target)
  }

  private fun getRecentCache(): OCSwitchHSRecentCache = project.getService(OCSwitchHSRecentCache::class.java)
}
