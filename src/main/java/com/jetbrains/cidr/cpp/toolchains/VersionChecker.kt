/*
 * Checks the version of a selected tool and shows the result in a label as an icon plus small HTML
 * text. Subclasses supply the selected item and the version reading. check handles the empty case
 * before delegating, and render maps the resulting CheckedVersion, or null, to one state: not
 * specified, disabled, not found, unknown, warning or OK. The same label is reused, so each call
 * to render sets its text again.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBLabel
import com.intellij.util.text.nullize
import com.jetbrains.cidr.cpp.ToolchainsBundle
import com.jetbrains.cidr.cpp.ui.ERROR_ICON
import com.jetbrains.cidr.cpp.ui.NO_ICON
import com.jetbrains.cidr.cpp.ui.OK_ICON
import com.jetbrains.cidr.cpp.ui.WARNING_ICON

import javax.swing.Icon

abstract class VersionChecker<ItemT>(
    private val requireNonEmpty: Boolean,
    internal val name: @NlsSafe String
) {
    abstract fun getSelectedItem(): ItemT
    abstract fun readAndCheckVersion(selectedToolSet: CPPToolSet, selectedItem: ItemT): CheckedVersion?

    fun check(selectedToolSet: CPPToolSet, selectedItem: ItemT): CheckedVersion? {
        // When requireNonEmpty is set, a null item returns null without any reading, and render
        // then shows it as not specified.
        if (selectedItem == null && requireNonEmpty) {
            return null
        }
        return readAndCheckVersion(selectedToolSet, selectedItem)
    }
    fun render(version: CheckedVersion?, label: JBLabel) {
        val errorAttributes = smallerTextAttributes(SimpleTextAttributes.ERROR_ATTRIBUTES)
        val regularAttributes = smallerTextAttributes(SimpleTextAttributes.REGULAR_ATTRIBUTES)

        val text: HtmlBuilder = HtmlBuilder()
        // An empty raw string becomes null, so the tooltip is removed rather than set to an empty
        // string.
        val rawVersion = version?.rawVersion.nullize()

        // Branch order matters: disabled is tested before a missing version, and unknown before
        // the plain warning case, so each result lands in the first state that fits.
        when {
            version == null -> {
                label.icon = ERROR_ICON
                text.append(ToolchainsBundle.message("cpp.toolchains.not.specified"), errorAttributes)
            }

            // A disabled version gets no icon and no text, so the label text ends up empty.
            version.isDisabled -> {
                label.icon = NO_ICON
            }

            version.version == null -> {
                label.icon = ERROR_ICON
                version
                    .run { getNotFoundMessage(isBundled, version.isFromToolSet) }
                    .let { text.append(it, errorAttributes) }
            }

            version.isUnknown -> {
                if (version.showUnknownVersionWarning) {
                    setVersion(label, text, regularAttributes, version.version, WARNING_ICON)
                }

                val warning = version.warning
                if (warning != null) {
                    label.icon = WARNING_ICON
                    // The "; " separator is added only when the version text was appended first,
                    // so a warning that stands alone has no leading separator.
                    text.append("${if (version.showUnknownVersionWarning) "; " else ""}$warning", regularAttributes)
                }
                label.toolTipText = rawVersion
            }

            version.warning != null -> {
                setVersion(label, text, regularAttributes, version.version, WARNING_ICON)
                text.append("; ${version.warning}", regularAttributes)
                label.toolTipText = rawVersion
            }

            else -> {
                setVersion(label, text, regularAttributes, version.version, OK_ICON)
                label.toolTipText = rawVersion
            }
        }

        // An empty builder clears the label; otherwise the text is wrapped in html so the label
        // renders the styled chunks.
        label.text = when {
            text.isEmpty -> ""
            else -> {
                text.wrapWith(HtmlChunk.html()).toString()
            }
        }
    }

    /**
     * Sets the icon and appends the localized version line; callers append any warning after it.
     */
    private fun setVersion(label: JBLabel, text: HtmlBuilder, regularAttributes: SimpleTextAttributes, version: String?, icon: Icon) {
        label.icon = icon
        text.append(ToolchainsBundle.message("cpp.toolchains.version", version), regularAttributes)
    }
}
