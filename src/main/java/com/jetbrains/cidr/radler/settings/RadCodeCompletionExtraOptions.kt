/*
 * Adds four C++ completion options to the completion settings page: an import-items checkbox, an
 * import-behaviour combo box, a free-functions checkbox and a show-signatures checkbox.
 * createComponent builds them and keeps each control in a nullable field; isModified, apply and
 * reset then compare, write or reload them against three stores. Signatures live in the shared
 * completion settings, import items in OCCodeInsightSettings, and behaviour and free functions in
 * RadCodeCompletionExtraSettings. Each method calls the base class first so that the base class's
 * own options are handled as well.
 */
package com.jetbrains.cidr.radler.settings

import com.jetbrains.cidr.lang.settings.OCCodeInsightSettings
import com.jetbrains.cidr.radler.RadBundle
import com.jetbrains.rider.completion.RiderCodeCompletionExtraOptionsBase
import com.jetbrains.rider.completion.RiderCodeCompletionExtraSettings
import java.awt.BorderLayout
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel

class RadCodeCompletionExtraOptions() : RiderCodeCompletionExtraOptionsBase() {
  /**
   * Null until createComponent runs; the local variable of the same name there holds the row
   * panel, and its setter callback stores the checkbox itself here.
   */
  private var showSignaturesCheckBox: JCheckBox? = null
  companion object {
    /**
     * Labels come from the bundle once, when the class is first loaded.
     */
    val showSignaturesText: String = RadBundle.message("settings.completion.show.signatures")
    val showImportItemsInBasicCompletionText: String = RadBundle.message("settings.completion.show.import.items")
    val importBehaviorCompletionText: String = RadBundle.message("settings.completion.importBehaviour")
    val showFreeFunctionInMemberCompletionText: String = RadBundle.message("settings.completion.show.free.items")
  }

  private var importItemsCheckBox: JCheckBox? = null
  private var freeFunctionsCheckBox: JCheckBox? = null
  private var importBehaviorComboBox: JComboBox<RadImportCompletionItemBehavior>? = null

  override fun createComponent(): JComponent {
    // Rows are added to the panel the base class builds, after its own components.
    val panel = super.createComponent() as JPanel
    // Each control starts from the stored value, so an unchanged page matches the settings and
    // isModified reports false.
    val userSettings = RiderCodeCompletionExtraSettings.getInstance()
    // 1. Create "Show signature" checkbox
    val showSignaturesCheckBox = createPanelWithCheckBox(showSignaturesText, userSettings.showSignatures, setter = {
      this.showSignaturesCheckBox = it
    })
    // 2. Create "Show import items" checkbox
    val importItemsInBasicCompletionPanel = createPanelWithCheckBox(showImportItemsInBasicCompletionText, OCCodeInsightSettings.getInstance().ALLOW_IMPORT_IN_COMPLETION, setter = {
      importItemsCheckBox = it
    })
    // 3. Create "Import behaviour" combo box
    val importBehaviorPanel = JPanel(BorderLayout())
    // The combo box offers every RadImportCompletionItemBehavior value and starts on the stored
    // one.
    importBehaviorPanel.add(createComboBoxWithLabel(importBehaviorCompletionText, RadCodeCompletionExtraSettings.getInstance().behaviorOfImportItems, RadImportCompletionItemBehavior.values(), setter = {
        importBehaviorComboBox = it
    }), BorderLayout.WEST)
    // 4. Create "Show free functions" checkbox
    val freeItemsInBasicCompletionPanel = createPanelWithCheckBox(showFreeFunctionInMemberCompletionText, RadCodeCompletionExtraSettings.getInstance().showFreeFunctionsInMemberCompletion, setter = {
      freeFunctionsCheckBox = it
    })
    // 5. Add items rows
    importItemsInBasicCompletionPanel.border = getEmptyBorderWithVerticalGap()
    // Rows appear in a different order from the one they were created in: import items, import
    // behaviour, free functions, then signatures.
    panel.add(importItemsInBasicCompletionPanel)
    importBehaviorPanel.border = getEmptyBorderWithVerticalGap()
    panel.add(importBehaviorPanel)
    freeItemsInBasicCompletionPanel.border = getEmptyBorderWithVerticalGap()
    panel.add(freeItemsInBasicCompletionPanel)
    showSignaturesCheckBox.border = getEmptyBorderWithVerticalGap()
    panel.add(showSignaturesCheckBox)
    return panel
  }

  override fun isModified(): Boolean {
    if (super.isModified()) return true
    // If any control is still null, for example before createComponent, the page reports
    // unmodified; otherwise one differing value is enough.
    val importBehavior = importBehaviorComboBox?.selectedItem as? RadImportCompletionItemBehavior ?: return false
    val importItemsInBasic = importItemsCheckBox?.isSelected ?: return false
    val freeFunctions = freeFunctionsCheckBox?.isSelected ?: return false
    val showSignature = showSignaturesCheckBox?.isSelected ?: return false
    return importBehavior != RadCodeCompletionExtraSettings.getInstance().behaviorOfImportItems
            || freeFunctions != RadCodeCompletionExtraSettings.getInstance().showFreeFunctionsInMemberCompletion
            || importItemsInBasic != OCCodeInsightSettings.getInstance().ALLOW_IMPORT_IN_COMPLETION
            || showSignature != RiderCodeCompletionExtraSettings.getInstance().showSignatures
  }

  override fun apply() {
    super.apply()
    val userSettings = RiderCodeCompletionExtraSettings.getInstance()
    // Writes go in the order behaviour, free functions, import items, signatures, and each one
    // returns from the method if its control is null.
    val importBehavior = importBehaviorComboBox?.selectedItem as? RadImportCompletionItemBehavior ?: return
    RadCodeCompletionExtraSettings.getInstance().behaviorOfImportItems = importBehavior
    val freeFunctions = freeFunctionsCheckBox?.isSelected ?: return
    RadCodeCompletionExtraSettings.getInstance().showFreeFunctionsInMemberCompletion = freeFunctions
    val importItemsInBasic = importItemsCheckBox?.isSelected ?: return
    OCCodeInsightSettings.getInstance().ALLOW_IMPORT_IN_COMPLETION = importItemsInBasic
    userSettings.showSignatures = showSignaturesCheckBox?.isSelected ?: return
  }

  override fun reset() {
    super.reset()
    val userSettings = RiderCodeCompletionExtraSettings.getInstance()

    // The ?. calls do nothing while the controls are not yet built.
    importBehaviorComboBox?.selectedItem = RadCodeCompletionExtraSettings.getInstance().behaviorOfImportItems
    freeFunctionsCheckBox?.isSelected = RadCodeCompletionExtraSettings.getInstance().showFreeFunctionsInMemberCompletion
    importItemsCheckBox?.isSelected = OCCodeInsightSettings.getInstance().ALLOW_IMPORT_IN_COMPLETION
    showSignaturesCheckBox?.isSelected = userSettings.showSignatures
  }
}
