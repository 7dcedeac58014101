/*
 * Warns at file level when a file has no loaded resolve configurations but does have unloaded
 * resolve contexts, and belongs to Xcode build configurations whose deployment target is newer
 * than their base SDK version. annotate builds one Mismatch for each such configuration and picks
 * the greatest, ordered by deployment target and then by SDK. The warning text names that target
 * and SDK. It attaches a fix that lowers the target to the SDK version for every configuration
 * sharing that pair, plus a fix that opens the project settings for the greatest configuration.
 */
package com.jetbrains.cidr.lang.daemon

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.codeInsight.daemon.impl.quickfix.QuickFixAction
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.lang.intentions.XCFixDeploymentTargetIntentionAction
import com.jetbrains.cidr.lang.intentions.XCOpenProjectSettingsIntentionAction
import com.jetbrains.cidr.lang.workspace.OCUnloadedResolveContextsManager
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.xcode.frameworks.AppleSdk
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration
import com.jetbrains.cidr.xcode.model.XCBuildSettings
import com.jetbrains.cidr.xcode.model.XcodeMetaData

class OCAppCodeDeploymentTargetHighlighter : FileWideHighlighter {
    override fun annotate(project: Project, file: PsiFile, progress: ProgressIndicator): HighlightInfo? {
        val virtualFile = file.virtualFile
        // Only valid files that carry an ID are checked; any other file gets no warning.
        if (!virtualFile.isValid || virtualFile !is VirtualFileWithId) {
            return null
        }

        // Only files without loaded configurations but with unloaded resolve contexts are checked
        val configurationsForFile = OCWorkspace.getInstance(project).getConfigurationsForFile(virtualFile)
        if (configurationsForFile.isNotEmpty() || OCUnloadedResolveContextsManager.getAllUnloadedContextsForFile(project, virtualFile).isEmpty()) {
            return null
        }

        // If the Xcode metadata is not initialized yet, no result is returned rather than a
        // partial check.
        val xcode = XcodeMetaData.getInstance(project).takeIf { it.isInitialized } ?: return null

        // A configuration that lacks either a base SDK or a deployment target is skipped by
        // mapNotNull.
        val mismatches = xcode.getBuildsConfigurationsForFile(virtualFile).mapNotNull {
            val buildSettings = XCBuildSettings.getRawBuildSettings(it)
            val sdk = buildSettings.baseSdk ?: return@mapNotNull null
            val deploymentTarget = buildSettings.deploymentTarget ?: return@mapNotNull null
            // A mismatch means the SDK version sorts below the target. For example, SDK "13.0"
            // against target "14.2" compares below zero and is recorded, while equal versions are
            // not.
            if (StringUtil.compareVersionNumbers(sdk.fullVersion, deploymentTarget) < 0) {
                Mismatch(deploymentTarget, it, sdk)
            } else {
                null
            }
        }

        // With no mismatches there is nothing to report.
        val maxMismatch = mismatches.maxOrNull() ?: return null
        val highlightInfo = HighlightInfo.newHighlightInfo(HighlightInfoType.WARNING)
            .range(file.textRange)
            .fileLevelAnnotation()
            .descriptionAndTooltip(getUnsupportedDeploymentTargetMessage(maxMismatch.deploymentTarget, maxMismatch.sdk.displayName))
            .create() ?: return null

        // Gathers every configuration whose SDK and target equal those of the greatest mismatch,
        // with the target compared case-insensitively. One fix then reduces all of them together.
        val configsToFix = mismatches.mapNotNull {
            if (it.sdk == maxMismatch.sdk && it.deploymentTarget.equals(maxMismatch.deploymentTarget, ignoreCase = true)) {
                it.config
            } else {
                null
            }
        }
        if (configsToFix.isNotEmpty()) {
            QuickFixAction.registerQuickFixAction(
                highlightInfo,
                XCFixDeploymentTargetIntentionAction.Reduce(maxMismatch.sdk.versionString, configsToFix)
            )
        }

        val maxConfiguredMismatch = mismatches.maxOrNull() ?: return null
        QuickFixAction.registerQuickFixAction(highlightInfo, XCOpenProjectSettingsIntentionAction(maxConfiguredMismatch.config))
        return highlightInfo
    }

    /**
     * Ordered first by deployment target version, so "14.0" ranks above "13.2". Equal targets fall
     * back to the SDK's own ordering, which is what maxOrNull relies on.
     */
    private data class Mismatch(val deploymentTarget: String, val config: XCBuildConfiguration, val sdk: AppleSdk) : Comparable<Mismatch> {
        override fun compareTo(other: Mismatch): Int {
            val compareVersionNumbers = StringUtil.compareVersionNumbers(this.deploymentTarget, other.deploymentTarget)
            return if (compareVersionNumbers != 0) compareVersionNumbers else this.sdk.compareTo(other.sdk)
        }
    }

    companion object {
        @JvmStatic
        @NlsContexts.DetailedDescription
        fun getUnsupportedDeploymentTargetMessage(deploymentTarget: String, sdkName: String): String =
            AppCodeBundle.message("inspections.fileChecks.unsupportedDeploymentTarget", deploymentTarget, sdkName)
    }
}
