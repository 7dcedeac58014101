package com.jetbrains.cidr.cpp.makefile.ui

import com.intellij.ui.components.fields.ExpandableTextField
import com.intellij.util.Function
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MkMultilineExpandableTextFieldTest {
  @Suppress("UNCHECKED_CAST")
  @Test
  fun joinerGivesTheLinesBackAsTextAndNoLinesAsEmptyText() {
    // the joiner the popup calls when it collapses, with the lines of its text
    val joiner = ExpandableTextField::class.java.getDeclaredField("myJoiner").apply { isAccessible = true }
      .get(MkMultilineExpandableTextField()) as Function<List<String>, String>

    assertEquals("a\nb", joiner.`fun`(listOf("a", "b")))
    assertEquals("", joiner.`fun`(emptyList()))
  }
}
