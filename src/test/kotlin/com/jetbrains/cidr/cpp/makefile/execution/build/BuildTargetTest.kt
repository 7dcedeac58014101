/*
 * Checks BuildTarget, the stored form of a MakefileBuildTarget, and the ordering given by
 * MakefileBuildTarget.COMPARATOR. A target converted with fromMake and turned back with asMake
 * must equal the original, including the category. Sorting goes first by the category of the
 * default configuration, in the order PHONY, REGULAR, IMPLICIT, and then by name, with runs of
 * digits compared by their value.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.project.impl.ProjectImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Path

class BuildTargetTest {
  @Test
  fun `stored build target turns back into the same make target, category included`() {
    // asMake takes a project; this one is built without being opened, and its name is the one
    // given to the target below.
    val project = ProjectImpl(Path.of("demo"), PluginDescriptorLoader.loaded())
    val target = MakefileBuildTarget(project.name, "all", listOf(MakefileBuildConfiguration(listOf("all", "docs"), "Default", MakefileBuildConfiguration.Category.PHONY)))
    val stored = BuildTarget.fromMake(target)
    assertEquals("all", stored.name)
    assertEquals(listOf("all", "docs"), stored.configurations.single().makeTargets)
    assertEquals(target, stored.asMake(project))
  }

  @Test
  fun `targets sort by category of their default configuration, then naturally by name`() {
    fun target(name: String, category: MakefileBuildConfiguration.Category) =
      MakefileBuildTarget("p", name, listOf(MakefileBuildConfiguration(listOf(name), category = category)))
    val targets = listOf(
      target("main.o", MakefileBuildConfiguration.Category.IMPLICIT),
      target("build10", MakefileBuildConfiguration.Category.REGULAR),
      MakefileBuildTarget("p", "empty", emptyList()),
      target("build2", MakefileBuildConfiguration.Category.REGULAR),
      target("clean", MakefileBuildConfiguration.Category.PHONY),
    )
    // build2 comes before build10 because their numbers compare by value; empty has no
    // configuration, so it has no category and sorts last.
    assertEquals(listOf("clean", "build2", "build10", "main.o", "empty"), targets.sortedWith(MakefileBuildTarget.COMPARATOR).map { it.getName() })
  }
}
