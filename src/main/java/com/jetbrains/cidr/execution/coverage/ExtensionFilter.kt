/*
 * Matches a path whose string form ends with the given text, with no dot added.
 */
package com.jetbrains.cidr.execution.coverage

import java.nio.file.Path
import java.util.function.Predicate

private class ExtensionFilter(private val extension: String) : Predicate<Path> {
  override fun test(path: Path) = path.toString().endsWith(extension)
}
