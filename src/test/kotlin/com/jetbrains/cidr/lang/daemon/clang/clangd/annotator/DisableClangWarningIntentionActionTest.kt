/*
 * Checks the intention that turns off one clang warning in the project's ClangdSettings. It also
 * checks that the settings publish a change of the show-errors flag on the message bus only when
 * the value actually changes.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettingsListener
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Path

class DisableClangWarningIntentionActionTest {
  @Test
  fun disablingAWarningReplacesItsSwitchOnceAndTellsListeners(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val settings = ClangdSettings.getInstance(project)
    val shown = mutableListOf<Boolean>()
    project.messageBus.connect().subscribe(ClangdSettingsListener.TOPIC, object : ClangdSettingsListener {
      override fun onClangdShowErrorsChanged(value: Boolean) {
        shown += value
      }
    })
    // Setting the flag to false and then clearing the record makes the following true a real
    // change, whatever the default was.
    settings.isClangdShowErrors = false
    shown.clear()
    settings.isClangdShowErrors = true
    settings.isClangdShowErrors = true
    // The spaces in this list are gone from the result below, where -Wfoo is removed and -Wno-foo
    // is appended only once although invoke runs twice.
    settings.clangWarnings = " -Wfoo, -Wall"
    val element = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiElement::class.java)) { _, _, _ -> null } as PsiElement

    val action = DisableClangWarningIntentionAction("foo")
    assertEquals("Disable foo", action.text)
    assertTrue(action.isAvailable(project, null, element))
    action.invoke(project, null, element)
    action.invoke(project, null, element)
    assertEquals("-Wall,-Wno-foo", settings.clangWarnings)

    settings.isClangdShowErrors = false
    // Availability follows the show-errors flag.
    assertFalse(action.isAvailable(project, null, element))
    // only changes are told
    assertEquals(listOf(true, false), shown)
  }
}
