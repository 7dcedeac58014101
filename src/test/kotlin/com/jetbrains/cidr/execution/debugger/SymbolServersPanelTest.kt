/*
 * Builds the symbol servers panel inside a UI DSL panel and checks the flow of reset, editing, the
 * Microsoft server link and apply. Controls are found by walking the whole component tree and
 * matching the bundle text of their labels. The panel is compared with the settings object through
 * `isModified` before and after apply.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.ui.dsl.builder.panel
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import javax.swing.JButton
import javax.swing.JCheckBox

class SymbolServersPanelTest {
  /**
   * Unlike a walk that keeps only check boxes, this walk includes the component itself and every
   * descendant at any depth.
   */
  private fun Component.tree(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.tree() } ?: emptyList())

  private inline fun <reified C : Component> Component.all(): List<C> = tree().filterIsInstance<C>()

  @Test
  fun serversAreEditedAppliedAndTheMicrosoftServerAddedOnce() {
    val settings = CidrDebuggerSettings()
    val srv = settings.ntSymbolSettings
    srv.servers = mutableListOf(NtSymbolPathEntry("https://symbols.example.org", true))
    // `ServersPanel(...)` yields a function that is applied to the DSL panel being built.
    val dialogPanel = panel { ServersPanel(srv, CidrDebuggerSettingsSymbolServersConfigurable(settings))(this) }
    // `reset` loads the settings into the controls, so nothing counts as modified yet.
    dialogPanel.reset()
    assertFalse(dialogPanel.isModified())

    val useServers = dialogPanel.all<JCheckBox>().single { it.text == CidrDebuggerBundle.message("debug.settings.symbolServers.checkbox") }
    val addMicrosoft = dialogPanel.all<JButton>().single { it.text == CidrDebuggerBundle.message("debug.settings.addMicrosoftSymbolServer.action.label") }
    useServers.isSelected = true

    // Two clicks still leave the Microsoft URL in the applied list only once.
    addMicrosoft.doClick()
    addMicrosoft.doClick()
    assertTrue(dialogPanel.isModified())
    // `apply` writes the enabled flag and the server list back into the settings.
    dialogPanel.apply()
    assertTrue(srv.isEnabled)
    assertEquals(listOf("https://symbols.example.org", NtSymbolSettings.MICROSOFT_SYMBOL_SERVER_URL), srv.servers.map { it.url })
    assertFalse(dialogPanel.isModified())
    // Once the server is in the table the link is off.
    assertFalse(addMicrosoft.isEnabled)
  }
}
