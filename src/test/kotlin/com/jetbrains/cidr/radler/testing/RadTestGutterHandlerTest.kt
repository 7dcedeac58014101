package com.jetbrains.cidr.radler.testing

import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.execution.TestStateStorage
import com.intellij.icons.AllIcons
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.execution.testing.CidrHighlighterNotifierService
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rider.model.CppTestElement
import com.jetbrains.rider.model.CppTestFramework
import com.jetbrains.rider.model.CppUnitTestHighlighter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Path

class RadTestGutterHandlerTest {
  /**
   * Each interface method is answered by its name through answer, so a test can return a value for
   * just the methods it needs, such as getEditorKind.
   */
  private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

  @Test
  fun `a test highlighter of the backend gets a run marker that shows the test's last result`(@TempDir dir: Path) {
    val project = ProjectImpl(dir, PluginDescriptorLoader.loaded())
    val handler = RadTestGutterHandler(project, proxy<PsiFile> { null })
    val test = CppTestElement(CppTestFramework.GTest, listOf("Math"), "Adds", null)
    // 5L is the id and 3L the document version, as the move check below confirms; 4 and 9 are the
    // range start and end.
    val model = CppUnitTestHighlighter(test, 1, true, 3L, true, true, true, "Adds", null, 5L, emptyMap(), 4, 9)
    assertTrue(handler.accept(model))
    assertFalse(handler.accept(HighlighterModel(1, true, 3L, false, false, false, null, null, 6L, emptyMap(), 4, 9)))

    val created = ArrayList<Pair<String, TextRange>>()
    project.messageBus.connect().subscribe(CidrHighlighterNotifierService.TOPIC,
                                           CidrHighlighterNotifierService.Listener { path, range -> created += path to range })
    val highlighter = RangeHighlighter(DocumentImpl("TEST(Math, Adds) {}"), 4, 9)
    handler.initialize(model, highlighter)

    // The path joins suite and test with a slash, so Math and Adds give Math/Adds, paired with the
    // model's 4 to 9 range.
    assertEquals(listOf("Math/Adds" to TextRange(4, 9)), created)
    val renderer = highlighter.gutterIconRenderer as LineMarkerInfo.LineMarkerGutterIconRenderer<*>
    val element = renderer.lineMarkerInfo.element as RadTestPsiElement
    assertSame(test, element.test)
    assertEquals(TextRange(4, 9), element.textRange)
    assertEquals(2, renderer.lineMarkerInfo.actions.size, "run and debug")
    assertSame(AllIcons.RunConfigurations.TestState.Run, renderer.icon, "not run yet")
    TestStateStorage.getInstance(project).writeState("gtest://Math/Adds", TestStateStorage.Record(TestStateStorage.Magnitude.FAILED))
    assertSame(AllIcons.RunConfigurations.TestState.Red2, renderer.icon)
    assertFalse(highlighter.editorFilter.isAvailableIn(proxy<Editor> { if (it == "getEditorKind") EditorKind.DIFF else null }))
    assertTrue(handler.compare(model, highlighter))

    val moved = handler.move(10, 15, model) as CppUnitTestHighlighter
    assertSame(test, moved.test)
    assertEquals(listOf(10, 15), listOf(moved.start, moved.end))
    assertEquals(listOf(5L, 3L), listOf(moved.id, moved.documentVersion))
    assertFalse(moved.isGreedyToLeft || moved.isGreedyToRight || moved.isPersistent)
  }
}
