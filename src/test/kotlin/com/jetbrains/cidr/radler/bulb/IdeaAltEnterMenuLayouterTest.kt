/*
 * Checks IdeaAltEnterMenuLayouter.createLayouter. When a point is given, it returns a
 * FixedPositionLayouterSource at that point. When no point is given, it returns a
 * HackLayouterSource whose data context holds the project and the editor.
 */
package com.jetbrains.cidr.radler.bulb

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rider.services.popups.nova.layouter.FixedPositionLayouterSource
import com.jetbrains.rider.services.popups.nova.layouter.HackLayouterSource
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.awt.Point
import java.lang.reflect.Proxy

class IdeaAltEnterMenuLayouterTest {
  @Test
  fun `a given point fixes the popup, otherwise it is placed from the project and the editor`() {
    // A bare ProjectImpl, with no application started, is enough, since the layouter only passes
    // it on.
    val project = ProjectImpl(null, PluginDescriptorLoader.loaded())
    // An editor proxy whose every method returns null; it only has to be returned by identity.
    val editor = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(EditorEx::class.java)) { _, _, _ -> null } as EditorEx
    val point = RelativePoint(null, Point(3, 4))

    // The given point is kept as the same instance.
    val fixed = IdeaAltEnterMenuLayouter().createLayouter(project, editor, point) as FixedPositionLayouterSource
    assertSame(point, fixed.point)

    // The editor is served under both EDITOR and EDITOR_EVEN_IF_INACTIVE.
    val context = (IdeaAltEnterMenuLayouter().createLayouter(project, editor, null) as HackLayouterSource).dataContext
    assertSame(project, CommonDataKeys.PROJECT.getData(context))
    assertSame(editor, CommonDataKeys.EDITOR.getData(context))
    assertSame(editor, CommonDataKeys.EDITOR_EVEN_IF_INACTIVE.getData(context))
  }
}
