/*
 * Intention actions that set the deployment target of the given Xcode build configurations to one
 * version string. Invoking one walks every configuration and compares its raw deployment target
 * setting with the new version. Only settings whose comparison result equals the subclass's
 * expected order are rewritten and stored back. If anything changed, the Xcode project trackers
 * are told the build settings changed and symbol tables are rebuilt. Increase expects 1 and Reduce
 * expects -1.
 */
package com.jetbrains.cidr.lang.intentions

import com.intellij.codeInsight.intention.AbstractIntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.lang.symbols.symtable.OCSymbolTablesBuildingActivity
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration
import com.jetbrains.cidr.xcode.model.XCBuildSettings
import com.jetbrains.cidr.xcode.model.XcodeProjectEvent
import com.jetbrains.cidr.xcode.model.XcodeProjectTrackers
import org.jetbrains.annotations.Nls

abstract class XCFixDeploymentTargetIntentionAction
  /**
   * The private constructor leaves the nested Increase and Reduce as the only subclasses.
   */
  private constructor(private val versionStringToSet: String, private val configs: List<XCBuildConfiguration>) : AbstractIntentionAction() {

  // The comparison result of the new version against the current setting that allows a
  // configuration to be rewritten.
  protected abstract fun getExpectedDeploymentTargetOrder(): Int

  override fun getText(): @Nls String {
    return AppCodeBundle.message("intentions.change.deployment.target.to.0", versionStringToSet)
  }

  override fun invoke(project: Project, editor: Editor, file: PsiFile) {
    var changedSettings = false
    for (config in configs) {
      val rawBuildSettings = XCBuildSettings.getRawBuildSettings(config)

      val deploymentTargetSetting = rawBuildSettings.deploymentTargetSetting
      // Configurations without a deployment target setting are skipped.
      if (deploymentTargetSetting != null) {
        // For example, setting "12.0" over a current "11.4" compares positive, so Increase may
        // apply and Reduce skips it; equal versions compare 0 and match neither subclass.
        if (StringUtil.compareVersionNumbers(versionStringToSet, deploymentTargetSetting.string) == getExpectedDeploymentTargetOrder()) {
          deploymentTargetSetting.setUnresolvedString(versionStringToSet)
          config.setBuildSetting(deploymentTargetSetting, false)
          changedSettings = true
        }
      }
    }

    // Notification and the symbol rebuild happen once per invocation, and only when at least one
    // configuration was rewritten.
    if (changedSettings) {
      XcodeProjectTrackers.getInstance(project).workspaceChanged(XcodeProjectEvent.BUILD_SETTINGS_CHANGED)

      OCSymbolTablesBuildingActivity.getInstance(project).rebuildSymbols()
    }
  }

  // Runs in a write action because invoke modifies build settings.
  override fun startInWriteAction() = true

  class Increase(versionStringToSet: String, configs: List<XCBuildConfiguration>) :
    XCFixDeploymentTargetIntentionAction(versionStringToSet, configs) {
    override fun getExpectedDeploymentTargetOrder() = 1
  }

  class Reduce(versionStringToSet: String, configs: List<XCBuildConfiguration>) :
    XCFixDeploymentTargetIntentionAction(versionStringToSet, configs) {
    override fun getExpectedDeploymentTargetOrder() = -1
  }

}
