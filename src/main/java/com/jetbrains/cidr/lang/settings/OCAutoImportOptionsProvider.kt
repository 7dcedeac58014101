/*
 * Contributes a group, titled with the configured language's display name, to the auto-import
 * settings panel.
 */
package com.jetbrains.cidr.lang.settings

import com.intellij.application.options.editor.AutoImportOptionsProvider
import com.intellij.openapi.options.UiDslUnnamedConfigurable.Simple
import com.intellij.ui.dsl.builder.Panel
import com.jetbrains.cidr.lang.OCLanguageUtils

class OCAutoImportOptionsProvider : Simple(), AutoImportOptionsProvider {
	override fun Panel.createContent() {
		val settings = OCCodeInsightSettings.getInstance()
		group(OCLanguageUtils.getConfigLanguage().displayName) {
		}
	}
}
