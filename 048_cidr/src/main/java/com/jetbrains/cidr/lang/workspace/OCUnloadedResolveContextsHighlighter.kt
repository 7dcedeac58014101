/*
 * Reports a single file-level warning for a file that the workspace has no configurations for but
 * that has unloaded resolve contexts. annotate sorts those contexts with AnnotateComparator and
 * reports only the first one. createHighlightInfo attaches that context's load actions and, if it
 * names a settings page, an action that opens it.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.CommonBundle
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.codeInsight.daemon.impl.quickfix.QuickFixAction
import com.intellij.codeInsight.intention.AbstractIntentionAction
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
    if (!virtualFile.isValid || virtualFile !is VirtualFileWithId) return null
    val workspace = OCWorkspace.getInstance(project)
    // If the workspace has any configuration for the file, no warning is produced.
    if (!workspace.getConfigurationsForFile(virtualFile).isEmpty()) return null
    // The body returns on its first pass, so only the first context in sorted order is reported;
    // an empty list falls through to null.
    for (context in OCUnloadedResolveContextsManager.getAllUnloadedContextsForFile(project, virtualFile)
      .sortedWith(AnnotateComparator())) {

      // A context without its own description falls back to a generic message.
      @NlsContexts.DetailedDescription val entityDescription = context.getUnloadedDescription(project)
                                                               ?: OCBundle.message("inspections.fileChecks.allContextsUnloaded")

      return createHighlightInfo(
        file.textRange,
        entityDescription,
        context.getLoadIntentionActions(project),
        context.configurableToSelect
      )
    }
    return null
  }

  private fun createHighlightInfo(
    textRange: TextRange,
    @NlsContexts.DetailedDescription entityDescription: String,
    intentionActions: Collection<IntentionAction>,
    configurableClass: Class<out Configurable>?
  ): HighlightInfo? {
    // If create() yields null, no actions are registered and null is returned.
    return HighlightInfo.newHighlightInfo(HighlightInfoType.WARNING)
      .range(textRange)
      .fileLevelAnnotation()
      .descriptionAndTooltip(entityDescription)
      .create()
      ?.also {
        QuickFixAction.registerQuickFixActions(
          it,
          null,
          intentionActions
        )
        // The settings action is added after the load actions and opens the dialog for the
        // context's configurable class.
        if (configurableClass != null) {
          QuickFixAction.registerQuickFixAction(
            it,
            object : AbstractIntentionAction() {
              override fun getText(): String = CommonBundle.settingsAction()
              override fun invoke(project: Project, editor: Editor, file: PsiFile) {
                ShowSettingsUtil.getInstance().showSettingsDialog(project, configurableClass)
              }
            })
        }
      }
  }
}
