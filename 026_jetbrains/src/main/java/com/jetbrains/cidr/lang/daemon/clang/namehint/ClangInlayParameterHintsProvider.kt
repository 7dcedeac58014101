/*
 * Supplies Clang-based parameter-name inlay hints for C-family files and hands the actual hint
 * computation to one of two inner providers. Both hint entry points first check that hints are
 * enabled for the configured language, that the element is a PSI leaf and that the file is an
 * OCPsiFile. Only then do they pick a provider by a registry flag on every call. The four Option
 * fields are exposed as user toggles, and the wildcard blacklist seeds the default exclusions. The
 * companion's instance recovers this provider from the extension point registered for the
 * configured language.
 */
package com.jetbrains.cidr.lang.daemon.clang.namehint

import com.intellij.codeInsight.hints.HintInfo
import com.intellij.codeInsight.hints.InlayInfo
import com.intellij.codeInsight.hints.InlayParameterHintsExtension
import com.intellij.codeInsight.hints.InlayParameterHintsProvider
import com.intellij.codeInsight.hints.Option
import com.intellij.codeInsight.hints.isParameterHintsEnabledForLanguage
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.impl.source.tree.LeafElement
import com.jetbrains.cidr.lang.OCBundle
import com.jetbrains.cidr.lang.OCLanguageUtils
import com.jetbrains.cidr.lang.psi.OCPsiFile

class ClangInlayParameterHintsProvider : InlayParameterHintsProvider {

  val isShowHintsForEnumConstants: Option =
    Option(
      "oc.clangd.namehints.enums",
      OCBundle.messagePointer("oc.inlay.hints.show.hints.for.enum.constants"),
      true
    )
  val isShowHintsForConstructorExpressions: Option =
    Option(
      "oc.clangd.namehints.construct.expr",
      OCBundle.messagePointer("oc.inlay.hints.show.hints.for.constructors"),
      true
    )
  val isShowHintsForMacroExpressions: Option =
    Option(
      "oc.clangd.namehints.macro.expr",
      OCBundle.messagePointer("oc.inlay.hints.show.hints.for.macros"),
      true
    )
  val isShowHintsForNonConstReferences: Option =
    Option(
      "oc.clangd.namehints.non.const.references",
      OCBundle.messagePointer("oc.inlay.hints.show.amp.nonconst.references"),
      true
    )

  /**
   * Patterns use * for any name prefix or any single argument, so "*strcmp(*, *)" covers
   * two-argument calls whose name ends in strcmp; this set is returned as-is by
   * getDefaultBlackList.
   */
  private val defaultBlacklist: Set<String> = setOf(
    "assert(*)",
    "std::forward(*)",
    "std::min(*, *)",
    "std::max(*, *)",
    "*strcmp(*, *)",
    "*strncmp(*, *, *)",
    "*wcscmp(*, *)",
    "std::vector::push_back(*)",
    "std::array::array(*)"
  )

  // Hints are always allowed in unit test mode, regardless of the language setting
  val isEnabled: Boolean
    get() {
      // The language is read from the current configuration on each access, so a settings change
      // applies to the next hint request.
      val lang = OCLanguageUtils.getConfigLanguage()
      if (!isParameterHintsEnabledForLanguage(lang) &&
        !ApplicationManager.getApplication().isUnitTestMode
      ) return false
      return true
    }

  override fun getParameterHints(element: PsiElement, file: PsiFile): List<InlayInfo> {
    // Only leaf elements get hints, which keeps one call from producing hints for the same
    // arguments at several tree levels; non-OC files yield an empty list.
    if (!isEnabled || !isLeafElem(element)) return emptyList()
    val ocFile = file as? OCPsiFile ?: return emptyList()
    return findProvider().getParameterHints(element, ocFile)
  }

  override fun getHintInfo(element: PsiElement, file: PsiFile): HintInfo? {
    val ocFile = file as? OCPsiFile ?: return null
    // The element is mapped through the OC file before the enabled and leaf checks, so those
    // checks apply to the mapped element, not the one passed in.
    val elem = ocFile.asElementFromOCFile(element)
    if (!isEnabled || !isLeafElem(elem)) return null
    return findProvider().getHintInfo(elem, ocFile)
  }

  override fun getSupportedOptions(): List<Option> {
    return listOf(
      isShowHintsForEnumConstants,
      isShowHintsForConstructorExpressions,
      isShowHintsForMacroExpressions,
      isShowHintsForNonConstReferences
    )
  }

  override fun canShowHintsWhenDisabled(): Boolean {
    return false
  }

  override fun getDefaultBlackList(): Set<String> {
    return defaultBlacklist
  }

  /**
   * Traversal starts from the element the OC file maps root to, matching the mapping done in
   * getHintInfo.
   */
  override fun createTraversal(root: PsiElement): SyntaxTraverser<PsiElement> {
    return super.createTraversal(OCPsiFile.tryGetElementFromOCFile(root))
  }

  override fun getBlacklistExplanationHTML(): String {
    return OCBundle.message("oc.inlay.hints.blacklist.pattern.explanation")
  }

  private fun isLeafElem(elem: PsiElement?): Boolean = elem is LeafElement

  private fun findProvider(): InlayHintsProvider {
    // The flag is read and a fresh provider is built on every request, so flipping the registry
    // key switches between basic and advanced hints without a restart.
    return if (Registry.`is`("clang.default.inlay.hints")) {
      ClangBasicInlayParameterHintsProvider()
    } else {
      ClangAdvancedInlayParameterHintsProvider()
    }
  }

  companion object {

    /**
     * The cast throws if the extension registered for the configured language is absent or of
     * another type.
     */
    val instance: ClangInlayParameterHintsProvider
      get() = InlayParameterHintsExtension.forLanguage(OCLanguageUtils.getConfigLanguage())
        as ClangInlayParameterHintsProvider
  }
}
