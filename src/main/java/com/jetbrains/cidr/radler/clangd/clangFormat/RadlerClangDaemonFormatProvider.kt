/*
 * Connects clang-format support in the front end to the backend formatter.
 * convertCodeStyleToClangFormat asks the backend's formatter model to export clang-format text.
 * syncClangFormatSettings keeps two enabled flags in agreement: the Rider custom settings and the
 * ClangFormatSettings, both held in one CodeStyleSettings. changeFromWidget picks which side wins.
 * applyCollectedSettings always returns false and leaves the transient settings untouched.
 */
package com.jetbrains.cidr.radler.clangd.clangFormat

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CodeStyleSettingsManager
import com.intellij.psi.codeStyle.modifier.TransientCodeStyleSettings
import com.jetbrains.cidr.lang.daemon.clang.format.ClangDaemonFormatProvider
import com.jetbrains.cidr.radler.util.callSomehow
import com.jetbrains.clangFormat.settings.ClangFormatSettings
import com.jetbrains.rd.ide.model.BooleanValue
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rider.model.formatterModel
import com.jetbrains.rider.protocol.protocol
import com.jetbrains.rider.settings.RiderCustomCodeStyleSettings
import com.jetbrains.rider.settings.key

class RadlerClangDaemonFormatProvider : ClangDaemonFormatProvider() {

  /**
   * This minimal LLVM-based config is returned when there is no project or the backend export
   * comes back null or empty.
   */
  private val defaultFormat = "# Empty CLion C/C++ Code Style settings\nBasedOnStyle: LLVM"

  override fun applyCollectedSettings(settings: TransientCodeStyleSettings,
                                      codeFile: PsiFile,
                                      formattingOptionValue: Map<String, Any>): Boolean {
    return false
  }

  override fun convertCodeStyleToClangFormat(project: Project?, style: CodeStyleSettings): String {
    if (project == null) {
      return defaultFormat
    }

    val unused = Unit

    // The export request goes through the backend solution's formatter model over the project
    // protocol; `unused` is just the Unit argument the call needs.
    val res = IdeBackend.getInstance(project).solution.formatterModel.exportClangFormat.callSomehow(unused, project.protocol)
    if (res.isNullOrEmpty()) {
      return defaultFormat
    }
    return res
  }

  override fun syncClangFormatSettings(project: Project, settings: CodeStyleSettings, changeFromWidget: Boolean) {
    LOG.debug("syncClangFormatSettings: $changeFromWidget")
    val riderCS = settings.getCustomSettings(RiderCustomCodeStyleSettings::class.java)
    val cfCS = settings.getCustomSettings(ClangFormatSettings::class.java)
    val keyEnableClangFormatSupport = key("CodeStyle/CodeFormatting/CppClangFormat/EnableClangFormatSupport")
    // A missing entry, or any value that is not a BooleanValue, counts as disabled.
    val cfEnabledInRider =
      when (val el = riderCS.data[keyEnableClangFormatSupport]) {
        is BooleanValue -> el.value
        else -> false
      }
    // Example: the widget turned clang-format on (ENABLED true) and the Rider key is missing, so
    // cfEnabledInRider is false and isModified is true. If changeFromWidget is true, Rider gets
    // BooleanValue(true); otherwise ENABLED is reset to false.
    val isModified = cfCS.ENABLED != cfEnabledInRider
    if (isModified) {
      if (changeFromWidget) {
        LOG.debug(">Rider: ${cfCS.ENABLED}")
        riderCS.data[keyEnableClangFormatSupport] = BooleanValue(cfCS.ENABLED)
      }
      else {
        LOG.debug(">CF   : $cfEnabledInRider")
        cfCS.ENABLED = cfEnabledInRider
      }
    }
    // Listeners are notified only when the ClangFormatSettings flag was overwritten; a
    // widget-driven change writes only to the Rider side.
    if (isModified && !changeFromWidget)
      CodeStyleSettingsManager.getInstance(project).notifyCodeStyleSettingsChanged()
  }

  companion object {
    private val LOG = Logger.getInstance(RadlerClangDaemonFormatProvider::class.java);
  }
}
