/*
 * Connects the clangd-based language service to the C/C++ IDE layer. It registers highlighting
 * passes, classifies files by extension, reads project and hint settings, filters diagnostics,
 * builds suppression quick fixes and creates per-kind facades. Almost every method hands off to a
 * settings object or helper class, and the class keeps no state of its own. Diagnostic filtering
 * depends on how much is known about the file's compilation command.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd

import com.intellij.application.options.CodeStyle
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar
import com.intellij.codeInsight.hints.InlayHintsSettings
import com.intellij.codeInsight.hints.isParameterHintsEnabledForLanguage
import com.intellij.codeInsight.hints.setShowParameterHintsForLanguage
import com.intellij.codeInspection.SuppressIntentionAction
import com.intellij.lang.Language
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.OCLanguage
import com.jetbrains.cidr.lang.OCLanguageUtils
import com.jetbrains.cidr.lang.OCSupportedFileHelper
import com.jetbrains.cidr.lang.daemon.OCSuppressionGroup
import com.jetbrains.cidr.lang.daemon.clang.ClangDiagnosticUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangErrorsAnnotatorPassFactory
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangSyntaxHighlightingPassFactory
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.OurClangTidyInspectionsViaClangdAnnotatorPassFactory
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.AdvancedClangIdeFacadeImpl
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIdeFacade
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIndexerIdeFacadeImpl
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Obfuscator
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ObfuscatorImpl
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Trustworthiness
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import com.jetbrains.cidr.lang.inspections.ClazyInspection
import com.jetbrains.cidr.lang.inspections.OCInspectionBase
import com.jetbrains.cidr.lang.inspections.OCUnusedIncludeDirectiveInspection
import com.jetbrains.cidr.lang.quickfixes.OCSuppressClangForCallable
import com.jetbrains.cidr.lang.quickfixes.OCSuppressClangForFile
import com.jetbrains.cidr.lang.quickfixes.OCSuppressClangForStatement
import com.jetbrains.cidr.lang.search.scopes.OCSearchScope
import com.jetbrains.cidr.lang.settings.FileExtensionPair
import com.jetbrains.cidr.lang.settings.OCFileExtensionsSettings

class ClangdBridgeImpl : ClangdBridgeInterface {
  /**
   * This bridge never runs clangd as the only engine, and it accepts every service kind.
   */
  override val isClangdOnlyMode: Boolean
    get() = false
  override fun isClangdKindSupported(kind: ClangLanguageService.Kind): Boolean = true

  /**
   * The created factories are not kept; each one is given the registrar and the reparsing pass id
   * when it is constructed.
   */
  override fun registerAnnotatorPassFactories(registrar: TextEditorHighlightingPassRegistrar, reparsingPassId: Int) {
    ClangSyntaxHighlightingPassFactory(registrar, reparsingPassId)
    ClangErrorsAnnotatorPassFactory(registrar, reparsingPassId)
    OurClangTidyInspectionsViaClangdAnnotatorPassFactory(registrar, reparsingPassId)
  }

  override fun getFileExtensions(project: Project): List<FileExtensionPair> {
    val settings = CodeStyle.getSettings(project)
    // Extension pairs come from the project's code style settings, in their stored order.
    return settings.getCustomSettings(OCFileExtensionsSettings::class.java).FILE_EXTENSION_PAIRS_ORDERED
  }

  override fun isSupported(vf: VirtualFile): Boolean = OCSupportedFileHelper.isSupportedFile(vf)

  /**
   * The result is false both when there is no ClangdSettings instance and when the flag is null,
   * because of the == true comparison.
   */
  override fun isClangdShowErrors(project: Project, vf: VirtualFile?) = ClangdSettings.getInstance(project)?.isClangdShowErrors == true

  /**
   * If the compilation command is missing or guessed, each ERROR-severity diagnostic is reported
   * as suppressed and removed, while the other severities pass through. For example, with a
   * guessed command, [error, warning] becomes [warning]. If the command is known, the list comes
   * back unchanged.
   */
  override fun filterDiagnostics(file: PsiFile, trustworthiness: Trustworthiness, diags: List<ClangDiagnostic>) =
    if (trustworthiness.hasNoCompilationCommand() || trustworthiness.isCompilationCommandGuessed) {
      diags.filter { diag ->
        if (diag.severity == HighlightSeverity.ERROR) {
          ClangDiagnosticUtils.reportSuppressed(file, diag)
          false
        }
        else {
          true
        }
      }
    }
    else diags

  /**
   * Directories are never source files; for anything else the extension must be in the source
   * extension set.
   */
  override fun isSourceFile(vf: VirtualFile): Boolean = !vf.isDirectory && OCFileTypeHelpers.sourceExtensions().contains(vf.extension)

  /**
   * A non-directory with no extension counts as a header.
   */
  override fun isHeaderFile(vf: VirtualFile): Boolean = !vf.isDirectory && (vf.extension == null || OCFileTypeHelpers.headerExtensions().contains(vf.extension))

  override fun getParameterHints(project: Project): Boolean {
    val configLanguage: Language = OCLanguage.getInstance()

    // Hints count as on when either the deprecated per-language switch or the InlayHintsSettings
    // flag is set.
    @Suppress("DEPRECATION") val overrideDeprecated = isParameterHintsEnabledForLanguage(configLanguage)
    return overrideDeprecated || InlayHintsSettings.instance().hintsEnabled(configLanguage)
  }

  override fun setParameterHints(project: Project, enabled: Boolean) {
    val configLanguage: Language = OCLanguage.getInstance()

    // Both settings are written so that getParameterHints, which ORs them, returns the value just
    // set.
    @Suppress("DEPRECATION")
    setShowParameterHintsForLanguage(enabled, configLanguage)
    InlayHintsSettings.instance().setHintsEnabledForLanguage(configLanguage, enabled)
  }

  override fun getClazyInspection(): Class<out OCInspectionBase> = ClazyInspection::class.java

  override fun getUnusedIncludesInspection(): Class<out OCInspectionBase>? {
    return OCUnusedIncludeDirectiveInspection::class.java
  }

  override fun isInProjectSourcesOrLibraries(project: Project, vf: VirtualFile): Boolean {
    return OCSearchScope.isInProjectSourcesOrLibraries(project, vf)
  }

  /**
   * The suppression group pairs "clang" with the warning name. A file that is not an OC file gets
   * an empty list. Otherwise the three actions are listed at file, callable and statement scope,
   * in that order.
   */
  override fun createSuppressActions(file: PsiFile, range: TextRange, warningName: String): List<SuppressIntentionAction> {
    val suppressionGroup = OCSuppressionGroup("clang", warningName)
    val ocFile = OCLanguageUtils.asOCFile(file)
    if (ocFile == null) return emptyList()
    return listOf(OCSuppressClangForFile(ocFile, range, suppressionGroup),
                  OCSuppressClangForCallable(ocFile, range, suppressionGroup),
                  OCSuppressClangForStatement(ocFile, range, suppressionGroup))
  }

  override fun createClangIdeFacade(descriptor: String, forKind: ClangLanguageService.Kind): ClangIdeFacade {
    // Only the Indexer kind gets the indexer facade; every other kind gets the advanced facade.
    return if (forKind == ClangLanguageService.Kind.Indexer) ClangIndexerIdeFacadeImpl(descriptor) else AdvancedClangIdeFacadeImpl(descriptor)
  }

  /**
   * Each call builds a new instance instead of sharing one.
   */
  override fun createObfuscator(): Obfuscator {
    return ObfuscatorImpl()
  }
}
