/*
 * Checks how XcodeBuildErrorViewStructure builds its message tree. An element's kind rises to the
 * most severe kind among its children, through sections up to the root. A filter mode hides
 * children of other kinds. addNavigatableMessage returns a list that ends with the new element;
 * for a message under a section, the root and the section come before it. The project is a proxy
 * that answers only equals and hashCode by identity.
 */
package com.jetbrains.cidr.execution.build

import com.intellij.ide.errorTreeView.ErrorTreeElementKind
import com.intellij.openapi.project.Project
import com.intellij.util.ui.MessageCategory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

class XcodeBuildErrorViewStructureTest {
  /**
   * equals and hashCode work by identity so that comparing and hashing the project behave; every
   * other call returns null.
   */
  private val project = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Project::class.java)) { proxy, method, args ->
    when (method.name) {
      "hashCode" -> System.identityHashCode(proxy)
      "equals" -> proxy === args[0]
      else -> null
    }
  } as Project

  /**
   * Section message of type Target, keyed section-1, under which the warning and the error are
   * added.
   */
  private val section = BuildMessage(MessageCategory.INFORMATION, null, null, "Build target App", null, null, null, null, null,
                                     "section-1", BuildMessage.Type.Target, true)
  private val warning = BuildMessage(MessageCategory.WARNING, "unused variable 'x'")
  private val error = BuildMessage(MessageCategory.ERROR, "use of undeclared identifier 'y'")

  @Test
  fun messageKindsRiseToTheirSectionsAndTheRoot() {
    val structure = XcodeBuildErrorViewStructure(project)
    // Added without a parent, the section's element starts as INFO, matching its information
    // category.
    val sectionElement = structure.addNavigatableMessage(section, null, false).last()
    assertEquals(ErrorTreeElementKind.INFO, sectionElement.kind)

    val updated = structure.addNavigatableMessage(warning, section, false)
    // Adding under the section returns the root and the section ahead of the new warning element.
    assertEquals(listOf(structure.rootElement, sectionElement), updated.dropLast(1))
    assertEquals(ErrorTreeElementKind.WARNING, sectionElement.kind)
    // After the warning, two elements are counted as warnings only.
    assertEquals(2, structure.warningsOnly.size)

    structure.addNavigatableMessage(error, section, false)
    // The error raises both the section and the root to ERROR.
    assertEquals(ErrorTreeElementKind.ERROR, sectionElement.kind)
    assertEquals(ErrorTreeElementKind.ERROR, structure.rootElement.kind)
    // Once an error sits under the section, no element counts as warnings only.
    assertEquals(emptyList<Any>(), structure.warningsOnly)
    // The section element hangs directly under the root.
    assertSame(structure.rootElement, structure.getParentElement(sectionElement))
  }

  @Test
  fun filterModeHidesMessagesOfOtherKinds() {
    val structure = XcodeBuildErrorViewStructure(project)
    val sectionElement = structure.addNavigatableMessage(section, null, false).last()
    val warningElement = structure.addNavigatableMessage(warning, section, false).last()
    val errorElement = structure.addNavigatableMessage(error, section, false).last()

    // Before a filter is set, the section lists both children in the order they were added.
    assertEquals(listOf(warningElement, errorElement), structure.getChildElements(sectionElement).toList())
    structure.filterMode = XcodeBuildErrorViewStructure.FilterMode.ErrorsOnly
    // ErrorsOnly hides the warning child.
    assertEquals(listOf(errorElement), structure.getChildElements(sectionElement).toList())
    // getFirstMessage follows the filter too, so the warning is not found but the error is.
    assertNull(structure.getFirstMessage(ErrorTreeElementKind.WARNING))
    assertSame(errorElement, structure.getFirstMessage(ErrorTreeElementKind.ERROR))

    // An unknown mode name falls back to AllMessages, and a known name is looked up as written.
    assertEquals(XcodeBuildErrorViewStructure.FilterMode.AllMessages, XcodeBuildErrorViewStructure.FilterMode.getModeOrDefault(""))
    assertEquals(XcodeBuildErrorViewStructure.FilterMode.IssuesOnly, XcodeBuildErrorViewStructure.FilterMode.getModeOrDefault("IssuesOnly"))
  }

  @Test
  fun messagesGroupedByFilesRaiseTheRootByTheirChildrenAndAreFoundByKind() {
    val notes = XcodeBuildErrorViewStructure(project)
    // The last argument true is how messages grouped by file are added here.
    notes.addNavigatableMessage(BuildMessage(MessageCategory.INFORMATION, "note: in file included from a.h"), null, true)
    // A lone note gives the structure INFO messages only.
    assertTrue(notes.hasMessages(setOf(ErrorTreeElementKind.INFO)))
    assertFalse(notes.hasMessages(setOf(ErrorTreeElementKind.ERROR, ErrorTreeElementKind.WARNING)))

    val structure = XcodeBuildErrorViewStructure(project)
    val note = BuildMessage(MessageCategory.INFORMATION, "note: in file included from a.h")
    // The note carries an error as its child.
    note.addChild(BuildMessage(MessageCategory.ERROR, "unknown type name 'Foo'"))
    structure.addNavigatableMessage(note, null, true)
    structure.addNavigatableMessage(warning, null, true)
    // The root rises to ERROR from the note's child, although the note itself is informational.
    assertEquals(ErrorTreeElementKind.ERROR, structure.rootElement.kind)
    // With an error present, nothing counts as warnings only, even though a warning was added.
    assertEquals(emptyList<Any>(), structure.warningsOnly)
    assertTrue(structure.hasMessages(setOf(ErrorTreeElementKind.ERROR)))
  }
}
