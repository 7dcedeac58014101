/*
 * Sets up the C++ code style settings pages: the language, the indent editor, a preview sample for
 * each tab and the custom options each tab shows. customizeSettings maps each tab type to one or
 * more page names. The processCustomOptions extension then scans RadCodeStyleSettings by
 * reflection for fields whose annotation names that page. Fields with an enum annotation take
 * their choices from a nested class of RadCodeStyleSettings that holds static "values" and
 * "presentations" arrays.
 */
package com.jetbrains.cidr.radler.settings

import com.intellij.application.options.IndentOptionsEditor
import com.intellij.lang.Language
import com.intellij.psi.codeStyle.CodeStyleSettingsCustomizable
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider
import com.jetbrains.cidr.lang.settings.CidrCodeStylePreview
import com.jetbrains.rider.cpp.fileType.CppLanguage

class RadLangCodeStyleSettingsProvider : LanguageCodeStyleSettingsProvider() {

    /**
     * Left empty, so the platform's common defaults and indent options stay as they are.
     */
    override fun customizeDefaults(commonSettings: CommonCodeStyleSettings, indentOptions: CommonCodeStyleSettings.IndentOptions) {
    }

    /**
     * Returns a fresh standard IndentOptionsEditor on each call.
     */
    override fun getIndentOptionsEditor(): IndentOptionsEditor? {
        return IndentOptionsEditor()
    }

    override fun getLanguage(): Language {
        return CppLanguage
    }

    /**
     * The shared preview picks the sample file name for the tab type, and the sample is loaded as
     * a "cpp" sample.
     */
    override fun getCodeSample(settingsType: SettingsType): String? {
        val codeSampleFileName = CidrCodeStylePreview.getCodeSampleFileName(settingsType)
        return CidrCodeStylePreview.getCodeSample(codeSampleFileName, "cpp")
    }

    /**
     * The wrapping tab shows two option pages, while the spacing and blank-lines tabs show one
     * each. The indent tab returns without adding custom options, and any other type adds nothing.
     */
    override fun customizeSettings(c: CodeStyleSettingsCustomizable, settingsType: SettingsType) {
        if (settingsType == SettingsType.WRAPPING_AND_BRACES_SETTINGS) {
            c.processCustomOptions(RadCodeStyleSettings::class.java, "Braces")
            c.processCustomOptions(RadCodeStyleSettings::class.java, "LineBreaksAndWrapping")
            return
        }

        if (settingsType == SettingsType.SPACING_SETTINGS) {
            c.processCustomOptions(RadCodeStyleSettings::class.java, "Space")
            return
        }

        if (settingsType == SettingsType.INDENT_SETTINGS) {
            return
        }

        if (settingsType == SettingsType.BLANK_LINES_SETTINGS) {
            c.processCustomOptions(RadCodeStyleSettings::class.java, "BlankLines")
        }
    }
}

/**
 * Shows the fields of [javaClass] annotated for [page] as custom options; enum-like options take their
 * presentations and values from the nested class named by the annotation's type.
 */
fun CodeStyleSettingsCustomizable.processCustomOptions(javaClass: Class<RadCodeStyleSettings>, page: String) {
    // Every nested class of the settings class must declare static fields named "values" and
    // "presentations". Otherwise getDeclaredField throws, or get(null) fails on an instance field.
    // The map is keyed by the class's simple name, which is what RadEnumSettingEntry.type refers
    // to.
    val classToValues = mutableMapOf<Any, Pair<Array<String>, IntArray>>()
    for (declaredClass in javaClass.declaredClasses) {
        val values = declaredClass.getDeclaredField("values").get(null) as IntArray
        val presentations = declaredClass.getDeclaredField("presentations").get(null) as Array<String>
        classToValues[declaredClass.simpleName] = Pair(presentations, values)
    }

    // getAnnotationsByType also returns repeated annotations. A field marked for several groups on
    // the same page therefore gets one showCustomOption call per matching annotation.
    for (field in javaClass.declaredFields) {
        for (annotation in field.getAnnotationsByType(RadSettingEntry::class.java)) {
            if (annotation.page == page) {
                showCustomOption(javaClass, field.name, annotation.name, annotation.group)
            }
        }
        for (annotation in field.getAnnotationsByType(RadEnumSettingEntry::class.java)) {
            if (annotation.page == page) {
                // If no nested class has the simple name given in annotation.type, values is null.
                // The option is then shown with null presentations and values.
                val values = classToValues[annotation.type]
                showCustomOption(javaClass, field.name, annotation.name, annotation.group,
                        values?.first, values?.second)
            }
        }
    }
}
