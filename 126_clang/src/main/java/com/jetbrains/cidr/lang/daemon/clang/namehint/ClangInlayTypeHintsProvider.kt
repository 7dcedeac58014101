/*
 * Supplies Clang-based type inlay hints for OC-language files, with separate switches for
 * variables, lambdas, deduced return types and obvious types. The platform builds settings through
 * createSettings and createConfigurable, then asks getCollectorFor for a collector per file and
 * editor. A ClangTypeHintsCollector is returned only for an OCPsiFile when clangd is on for the
 * project. The collector receives this provider, so hintsMap is state shared with it and is
 * emptied before each new collector is created.
 */
package com.jetbrains.cidr.lang.daemon.clang.namehint

import com.intellij.codeInsight.hints.ChangeListener
import com.intellij.codeInsight.hints.ImmediateConfigurable
import com.intellij.codeInsight.hints.InlayGroup
import com.intellij.codeInsight.hints.InlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.SettingsKey
import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.OCBundle
import com.jetbrains.cidr.lang.OCLanguage
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.psi.OCPsiFile
import javax.swing.JComponent
import javax.swing.JPanel

class ClangInlayTypeHintsProvider : ClangInlayHintsProviderBase(), InlayHintsProvider<ClionClangTypeHintSettings> {

  /**
   * Plain, unsynchronized set reachable by collectors through the provider, cleared at the start
   * of every getCollectorFor call.
   */
  internal val hintsMap: HashSet<Int> = HashSet()
  override val key: SettingsKey<ClionClangTypeHintSettings>
    get() = KEY

  override val name: String
    get() = OCBundle.message("oc.inlay.hints.type.name")

  override fun isLanguageSupported(language: Language): Boolean = language is OCLanguage
  override val previewText: String?
    get() = null

  override val group: InlayGroup
    get() {
      return InlayGroup.TYPES_GROUP
    }
  override val description: String?
    get() {
      return null
    }

  override fun getProperty(key: String): String {
    return OCBundle.message(key);
  }

  override fun createConfigurable(settings: ClionClangTypeHintSettings): ImmediateConfigurable {
    return object : ImmediateConfigurable {


      override val cases: List<ImmediateConfigurable.Case>
        get() {
          // Each case pairs a localized label and an id with a property reference on the settings
          // object, so toggling a checkbox writes straight into that property.
          return listOf(
            ImmediateConfigurable.Case(OCBundle.message("oc.inlay.hints.type.for.variables"), "variables", settings::showForVariables),
            ImmediateConfigurable.Case(OCBundle.message("oc.inlay.hints.type.for.lambdas"), "lambdas", settings::showForLambdas),
            ImmediateConfigurable.Case(OCBundle.message("oc.inlay.hints.type.deduced.return.types"), "return.types", settings::showForReturnTypes),
            ImmediateConfigurable.Case(OCBundle.message("oc.inlay.hints.type.obvious.types"), "obvious.types", settings::showForObviousTypes)
          );
        }

      /**
       * Empty panel, because every option is exposed through the cases and the main checkbox.
       */
      override fun createComponent(listener: ChangeListener): JComponent {
        return JPanel()
      }

      override val mainCheckboxText: String
        get() {
          return OCBundle.message("oc.inlay.hints.type.main.checkbox");
        }
    }
  }

  override fun createSettings(): ClionClangTypeHintSettings {
    return ClionClangTypeHintSettings()
  }


  override fun getCollectorFor(file: PsiFile, editor: Editor, settings: ClionClangTypeHintSettings, sink: InlayHintsSink): InlayHintsCollector? {
    val p: Project = file.getProject()
    // Returning null means no hints are collected, for example for a non-OC file or when clangd is
    // off.
    if (file !is OCPsiFile || !ClangUtils.isClangdOn(p)) return null
    // Drops entries left by the previous collector before the new one starts.
    hintsMap.clear()
    return ClangTypeHintsCollector(this, file, settings, p, editor, editor)
  }

  companion object {
    /**
     * Settings key under which these hint settings are stored and looked up.
     */
    private val KEY = SettingsKey<ClionClangTypeHintSettings>("oc.type.hints")
    val LANGUAGE: Language = OCLanguage.getInstance()
  }
}
