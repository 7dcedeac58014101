/*
 * Checks which notification the compiler information builder makes from its messages. Its type
 * follows the worst message, and its content counts errors and warnings. A cancelled run or an
 * empty map gives no notification.
 */
package com.jetbrains.cidr.external.system.ui

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache.Message
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.nio.file.Path

class CompilerInfoNotificationBuilderTest {
  private val project = ProjectImpl(Path.of("demo"), PluginDescriptorLoader.loaded())

  /**
   * Puts every message under the single key "Debug", with text numbered by position, so only the
   * message types vary.
   */
  private fun messages(vararg types: Message.Type): MultiMap<String, Message> {
    val map = MultiMap<String, Message>()
    types.forEachIndexed { i, type -> map.putValue("Debug", Message(type, "message $i")) }
    return map
  }

  @Test
  fun `errors make an error notification counting errors and warnings`() {
    // Two errors and one warning give the counts 2 and 1 in the content, and the notification
    // carries one action.
    val notification = CompilerInfoNotificationBuilder(messages(Message.Type.ERROR, Message.Type.WARNING, Message.Type.ERROR), false)
      .notify(project)!!
    assertEquals(NotificationType.ERROR, notification.type)
    assertEquals("Compiler information: 2 error(s), 1 warning(s)", notification.content)
    assertEquals(1, notification.actions.size)
  }

  @Test
  fun `warnings alone make a warning notification`() {
    // Without errors, a single warning is enough for the warning type.
    val notification = CompilerInfoNotificationBuilder(messages(Message.Type.WARNING), false).notify(project)!!
    assertEquals(NotificationType.WARNING, notification.type)
  }

  @Test
  fun `a cancelled run or one without messages notifies nothing`() {
    // The second argument true marks the run as cancelled, and then there is no notification even
    // with an error present.
    assertNull(CompilerInfoNotificationBuilder(messages(Message.Type.ERROR), true).notify(project))
    assertNull(CompilerInfoNotificationBuilder(messages(), false).notify(project))
  }
}
