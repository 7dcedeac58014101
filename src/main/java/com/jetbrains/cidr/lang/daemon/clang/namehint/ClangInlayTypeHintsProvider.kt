/*
 * Supplies type inlay hints for OC files by reusing the clangd lookup inherited from
 * ClangInlayHintsProviderBase. Its settings are stored under a fixed key and edited through five
 * checkboxes bound directly to properties of the settings object. getCollectorFor returns a
 * collector only for OC files while clangd is on. That collector visits leaf elements and looks up
 * each one's text offset in the type-hint map. For each match it adds an inline inlay with a
 * background and a click menu that turns the provider off. A per-collector set of offsets keeps a
 * second hint from being added at an offset already handled.
 */
package com.jetbrains.cidr.lang.daemon.clang.namehint

import com.intellij.codeInsight.hints.ImmediateConfigurable
import com.intellij.codeInsight.hints.InlayGroup
import com.intellij.codeInsight.hints.InlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.InlayProviderDisablingAction
import com.intellij.codeInsight.hints.FactoryInlayHintsCollector
import com.intellij.codeInsight.hints.ChangeListener
import com.intellij.codeInsight.hints.SettingsKey
import com.intellij.codeInsight.hints.presentation.MenuOnClickPresentation
import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.LeafElement
import com.jetbrains.cidr.lang.OCBundle
import com.jetbrains.cidr.lang.OCLanguage
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.psi.OCPsiFile
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * This class provide type hints according to our settings
 */
class ClangInlayTypeHintsProvider : ClangInlayHintsProviderBase(), InlayHintsProvider<ClionClangTypeHintSettings> {
    public companion object {
        /**
         * The base class reads stored settings through a fresh provider instance's key, so both
         * sides resolve to this same key.
         */
        private val KEY: SettingsKey<ClionClangTypeHintSettings> = SettingsKey("oc.type.hints")
        /**
         * Passed to the disabling action so that turning hints off applies to this language.
         */
        internal val LANGUAGE: Language = OCLanguage.getInstance()
    }

    override val key: SettingsKey<ClionClangTypeHintSettings>
        get() = KEY
    override val name: String
        get() = getProperty("oc.inlay.hints.type.name")
    override val previewText: String?
        get() = null
    override val group: InlayGroup
        get() = InlayGroup.TYPES_GROUP
    override val description: String?
        get() = null

    override fun isLanguageSupported(language: Language): Boolean =
        language is OCLanguage

    fun getProperty(key: String): String =
        OCBundle.message(key)

    override fun createConfigurable(settings: ClionClangTypeHintSettings): ImmediateConfigurable {
        return object : ImmediateConfigurable {
            /**
             * Each Case binds a bundle label to a mutable settings property, so toggling a
             * checkbox writes straight into the settings object given to createConfigurable; the
             * second argument is the case id.
             */
            override val cases: List<ImmediateConfigurable.Case>
                get() {
                    val s = getProperty("oc.inlay.hints.type.for.variables")
                    val s1 = getProperty("oc.inlay.hints.type.for.lambdas")
                    val s2 = getProperty("oc.inlay.hints.type.deduced.return.types")
                    val s3 = getProperty("oc.inlay.hints.type.deduced.parameter.types")
                    val s4 = getProperty("oc.inlay.hints.type.obvious.types")
                    return listOf(
                        ImmediateConfigurable.Case(s, "variables", settings::variables),
                        ImmediateConfigurable.Case(s1, "lambdas", settings::lambdas),
                        ImmediateConfigurable.Case(s2, "return.types", settings::returnTypes),
                        ImmediateConfigurable.Case(s3, "parameter.types", settings::parameterTypes),
                        ImmediateConfigurable.Case(s4, "obvious.types", settings::obviousTypes)
                    )
                }
            override val mainCheckboxText: String
                get() = getProperty("oc.inlay.hints.type.main.checkbox")

            /**
             * The panel is empty because every option is exposed through cases.
             */
            override fun createComponent(listener: ChangeListener): JComponent {
                return JPanel()
            }
        }
    }

    /**
     * Default settings, also used by the base class when nothing is stored under the key.
     */
    override fun createSettings(): ClionClangTypeHintSettings = ClionClangTypeHintSettings()

    override fun getCollectorFor(file: PsiFile, editor: Editor, settings: ClionClangTypeHintSettings, sink: InlayHintsSink): InlayHintsCollector? {
        val project = file.project

        // Any other file type, or clangd being off, yields null, so no collector runs.
        if (file is OCPsiFile && ClangUtils.isClangdOn(project)) {
            // A fresh set for each new collector, so offsets from an earlier or concurrent pass do
            // not suppress hints in this one.
            val hintsMap = HashSet<Int>()

            return object : FactoryInlayHintsCollector(editor) {
                override fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean {
                    // Returning true keeps the traversal going; only leaf elements are matched
                    // against hint offsets.
                    if (element !is LeafElement)
                        return true
                    val elementOffset = element.getTextOffset()
                    if (hintsMap.contains(elementOffset))
                        return true

                    // Each call goes back through getInlayHints, so hints are requested again with
                    // the current settings for every leaf not yet handled; leaves without a hint
                    // at their offset are skipped.
                    val hints = getTypeHints(file, settings)
                    val hint = hints[elementOffset] ?: return true
                    val inlayHint = hint
                    // Only offsets that actually produced a hint are recorded.
                    hintsMap.add(elementOffset)

                    val hintPresentation = typeHint(this.factory, inlayHint, file, project)
                    // The click menu offers a single action, which disables this provider for
                    // LANGUAGE under KEY.
                    val onClickPresentation = MenuOnClickPresentation(
                        hintPresentation,
                        project
                    ) {
                        listOf(InlayProviderDisablingAction(this@ClangInlayTypeHintsProvider.name, LANGUAGE, project, KEY))
                    }

                    val finalPresentation = this.factory.roundWithBackground(onClickPresentation)

                    // The inlay is placed inline at the element's offset; it is not tied to the
                    // preceding text and is not placed at the end of the line.
                    sink.addInlineElement(elementOffset, false, finalPresentation, false)

                    return true
                }
           }
        }
        // Returning null means no type hints are collected for this file.
        return null
    }
}
