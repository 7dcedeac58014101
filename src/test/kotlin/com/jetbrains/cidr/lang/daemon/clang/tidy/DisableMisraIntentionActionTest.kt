/*
 * Drives the MISRA disable actions against a real application and project: a check action and a
 * group action edit the checks strings of the MisraInspection held in the project's current
 * inspection profile. The check action is offered once such an inspection is in the profile, and
 * the group action for a name without a rule number is not offered.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.codeInspection.ex.InspectionToolWrapper
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.inspections.MisraInspection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Path

class DisableMisraIntentionActionTest {
  @Test
  fun checkAndGroupActionsSwitchOffTheirChecksInTheProfilesMisraInspection(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // Every call on this element returns null; the actions only pass it through.
    val element = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiElement::class.java)) { _, _, _ -> null } as PsiElement
    val cppCheck = DisableMisraCheckIntentionAction("clion-misra-cpp2008-5-0-4")
    // nothing to change while the profile has no MISRA inspection
    assertFalse(cppCheck.isAvailable(project, null, element))

    val misra = MisraInspection()
    InspectionProjectProfileManager.getInstance(project).currentProfile.addTool(InspectionToolWrapper<MisraInspection, Any>(misra))
    assertTrue(cppCheck.isAvailable(project, null, element))
    cppCheck.invoke(project, null, element)
    // Invoking twice still leaves a single disabled entry for the check.
    cppCheck.invoke(project, null, element)
    assertEquals("clion-misra-cpp2008-*,-clion-misra-cpp2008-5-0-4", misra.myMisraCPPChecks)
    assertEquals("clion-misra-c2012-*", misra.myMisraCChecks)

    val cGroup = DisableMisraGroupIntentionAction("clion-misra-c2012-17-3")
    // The group pattern is the check name with its rule number replaced by *.
    assertEquals("Disable all checks \"clion-misra-c2012-*\"", cGroup.text)
    cGroup.invoke(project, null, element)
    // Disabling the group replaces the whole C string, the enabled wildcard included, with its
    // negation.
    assertEquals("-clion-misra-c2012-*", misra.myMisraCChecks)
    // The combined string puts the C checks first and the C++ checks after them, joined by a
    // comma.
    assertEquals("-clion-misra-c2012-*,clion-misra-cpp2008-*,-clion-misra-cpp2008-5-0-4", misra.getAllMisraChecks())

    // a name with no rule number gives no group to switch off
    assertFalse(DisableMisraGroupIntentionAction("clion-misra").isAvailable(project, null, element))
  }
}
