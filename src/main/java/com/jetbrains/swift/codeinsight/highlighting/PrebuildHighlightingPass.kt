/*
 * Serves as a highlighting pass only to trigger work. Collecting information looks up the cached
 * prebuild info for the file's active configuration and asks the manager to prebuild if needed.
 * Nothing is applied to the editor. Because it is DumbAware, the pass may also run while indexing
 * is in progress.
 */
package com.jetbrains.swift.codeinsight.highlighting

import com.intellij.codeHighlighting.TextEditorHighlightingPass
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.util.CachedValuesManager
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil
import com.jetbrains.swift.codeinsight.highlighting.PrebuildManager.Companion.undispatchedLaunch
import kotlinx.coroutines.GlobalScope

class PrebuildHighlightingPass(private val manager: PrebuildManager,
                               private val file: PsiFile,
                                private val editor: Editor,
                               project: Project,
                               document: Document,
                               runIntentionPassAfter: Boolean
) : TextEditorHighlightingPass(project, document, runIntentionPassAfter), DumbAware {

    override fun doCollectInformation(progress: ProgressIndicator) {
        // Files with no active configuration end the pass with no work.
        val activeConfiguration = OCInclusionContextUtil.getActiveConfiguration(file) ?: return
        // The value is cached per configuration under PrebuildManager.key and computed by
        // PrebuildInfoProvider with the configuration as parameter. A null value stops the pass.
        val value = CachedValuesManager.getManager(activeConfiguration.project).getParameterizedCachedValue(activeConfiguration, PrebuildManager.key, PrebuildManager.PrebuildInfoProvider, false, activeConfiguration) ?: return
        // The launch uses GlobalScope and not the progress indicator, so the method returns
        // without waiting for runPrebuildIfNeeded.
        GlobalScope.undispatchedLaunch {
            manager.runPrebuildIfNeeded(value)
        }

    }

    /**
     * Empty: the pass contributes no highlights.
     */
    override fun doApplyInformationToEditor() {

    }
}
