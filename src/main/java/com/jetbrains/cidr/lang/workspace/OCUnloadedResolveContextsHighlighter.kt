/*
 * Puts a file-level warning on a file that the workspace gives no resolve configuration but that
 * has unloaded resolve contexts. The annotate method skips invalid files, files without an id and
 * files that already have configurations. It then takes the first unloaded context in priority
 * order. The context supplies the warning text, its load actions and an optional settings page.
 * The helper turns these into a warning with quick fixes, adding an open-settings fix when a
 * settings page is given.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.codeInsight.daemon.impl.quickfix.QuickFixAction
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.OCBundle
import com.jetbrains.cidr.lang.daemon.FileWideHighlighter

class OCUnloadedResolveContextsHighlighter : FileWideHighlighter {
  override fun annotate(project: Project, file: PsiFile, progress: ProgressIndicator): HighlightInfo? {
    val virtualFile = file.virtualFile
    // Invalid files and files without a persistent id get no warning.
    if (!virtualFile.isValid || virtualFile !is VirtualFileWithId) return null
    // Any loaded configuration means the file resolves normally, so a single configuration is
    // enough to suppress the warning.
    if (!OCWorkspace.getInstance(project).getConfigurationsForFile(virtualFile).isEmpty()) return null

    // No warning while no manager is ready, or when the file has no unloaded
    // context; otherwise the context sorting first by priority is the one shown.
    val unloadedContext = OCUnloadedResolveContextsManager.getAllUnloadedContextsForFile(project, virtualFile)
      .sortedBy { it.getPriority() }.firstOrNull() ?: return null
    // The warning spans the whole file text. When the context gives no description, a generic
    // bundle message about all contexts being unloaded is shown instead.
    return createHighlightInfo(file.textRange, unloadedContext.getUnloadedDescription(project)
                                               ?: OCBundle.message("inspections.fileChecks.allContextsUnloaded"),
                               unloadedContext.getLoadIntentionActions(project), unloadedContext.getConfigurableToSelect())
  }

  /**
   * Returns null when the builder creates no info, in which case no quick fixes are attached.
   * Otherwise the context's load actions are registered as fixes, each with no fix range.
   */
  private fun createHighlightInfo(textRange: TextRange, @NlsContexts.DetailedDescription entityDescription: String,
                                  intentionActions: Collection<IntentionAction>,
                                  configurableClass: Class<out Configurable>?): HighlightInfo? {
    return HighlightInfo.newHighlightInfo(HighlightInfoType.WARNING).range(textRange).fileLevelAnnotation()
      .descriptionAndTooltip(entityDescription).create()?.also {
        QuickFixAction.registerQuickFixActions(it, null, intentionActions)
        configurableClass?.let { configurable ->
          // Opens the settings page of the given configurable
          QuickFixAction.registerQuickFixAction(it, object : IntentionAction {
            override fun getText(): String = "Open settings"
            // The family name reuses the display text, so both read the same.
            override fun getFamilyName(): String = text
            override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = true
            override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
              ShowSettingsUtil.getInstance().showSettingsDialog(project, configurable)
            }
            // Runs outside a write action because it only opens the settings dialog and changes no
            // document.
            override fun startInWriteAction(): Boolean = false
          })
        }
      }
  }
}
