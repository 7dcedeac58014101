/*
 * Builds one settings group of four checkboxes, each bound to a boolean field of the shared
 * OCGotoDefinitionSettings instance.
 */
package com.jetbrains.cidr.lang.ui

import com.intellij.openapi.options.UiDslUnnamedConfigurable
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindSelected
import com.jetbrains.cidr.lang.OCBundle
import com.jetbrains.cidr.lang.settings.OCGotoDefinitionSettings

class OCGotoDefinitionSettingsPanel : UiDslUnnamedConfigurable.Simple() {
  override fun Panel.createContent() {
    // Fetched once and captured by every binding below, so all rows read and write the same
    // object.
    val settings = OCGotoDefinitionSettings.getInstance()

    group(OCBundle.message("goto.definition.settings.title")) {
      row {
        // The property reference supplies the current value when the panel resets, and the lambda
        // writes the checked state back when it is applied; the other rows follow the same
        // pattern.
        checkBox(OCBundle.message("goto.definition.use_smart_lookup"))
          .bindSelected(settings::USE_SMART_LOOKUP) { checked ->
            settings.USE_SMART_LOOKUP = checked
          }
      }
      row {
        checkBox(OCBundle.message("goto.definition.consider_imports"))
          .bindSelected(settings::CONSIDER_IMPORTS) { checked ->
            settings.CONSIDER_IMPORTS = checked
          }
      }
      row {
        checkBox(OCBundle.message("goto.definition.consider_qualifiers"))
          .bindSelected(settings::CONSIDER_QUALIFIERS) { checked ->
            settings.CONSIDER_QUALIFIERS = checked
          }
      }
      row {
        checkBox(OCBundle.message("goto.definition.consider_declaration"))
          .bindSelected(settings::CONSIDER_DECLARATION) { checked ->
            settings.CONSIDER_DECLARATION = checked
          }
      }
    }
  }
}
