/*
 * Decides how editor actions are dispatched. Quick documentation, Enter and parameter info run
 * frontend-only when the current file is served via clangd. Every other case, including these
 * actions on non-clangd files, follows the parent Rider policy.
 */
package com.jetbrains.cidr.radler.clangd

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.util.application
import com.jetbrains.rd.platform.util.getProject
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rider.actions.RiderActionCallPolicy

class RadActionCallPolicy : RiderActionCallPolicy() {
    /**
     * Only these action ids can be switched to frontend-only routing; all others go straight to
     * the parent policy.
     */
    private val mayWorkViaClangdActionIds = setOf(
        "QuickJavaDoc",
        "EditorEnter",
        "ParameterInfo"
    )

    override fun getActionCallStrategy(dataContext: DataContext, frontendActionId: String): ActionCallStrategy {
        if (frontendActionId in mayWorkViaClangdActionIds) {
            val project = dataContext.getProject()
            // The PSI lookup reads document and PSI state, so it runs inside a read action.
            val psiFile = application.runReadAction(Computable { getPsiFile(dataContext) })
            // A null PSI file makes shouldSupportViaClangd return false, so such actions fall
            // through to the parent policy.
            if (project != null && psiFile.shouldSupportViaClangd()) {
                return ActionCallStrategy.FrontendOnly
            }
        }

        return super.getActionCallStrategy(dataContext, frontendActionId)
    }

    private fun getPsiFile(dataContext: DataContext): PsiFile? {
        val editor = CommonDataKeys.EDITOR.getData(dataContext)
        val project = CommonDataKeys.PROJECT.getData(dataContext)
        // An editor with a backend text control and a known project yields the PSI file of its
        // document; otherwise the data context's own PSI_FILE value is used.
        return if (editor?.getTextControlId() == null || project == null) {
            CommonDataKeys.PSI_FILE.getData(dataContext)
        } else {
            PsiDocumentManager.getInstance(project).getPsiFile(editor.document)
        }
    }
}
