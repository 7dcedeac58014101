// Stand-in for the host's generated C++ unit-test model of the backend protocol: the tests the backend finds, its cache state and its test highlighters.
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.OptProperty

enum class CppTestFramework {
  GTest
}

/** Where a test is: the backend's id of its file and its range there. */
class CppTestLocation(val file: Int, val range: RdTextRange)

class CppTestElement(
  val framework: CppTestFramework,
  val suites: List<String>?,
  val test: String?,
  val locations: List<CppTestLocation>?
)

/** A test query: by file, or by suites and test name; the flags are passed on to the backend as they are. */
class FindTestParams(
  val framework: CppTestFramework,
  val file: Int?,
  val suites: Array<String>? = null,
  val test: String? = null,
  val withSuites: Boolean = false,
  val withTests: Boolean = false
)

class CppUnitTests {
  val findTests: RdCall<FindTestParams, List<CppTestElement>> = RdCall()
  /** Counts the backend's changes of its test list. */
  val modificationCount: IOptProperty<Long> = OptProperty()
}

val Solution.cppUnitTests: CppUnitTests
  get() = getOrCreateExtension("cppUnitTests") { CppUnitTests() }

class CppCacheState {
  val isIdle: IOptProperty<Boolean> = OptProperty()
}

val Solution.cppCacheState: CppCacheState
  get() = getOrCreateExtension("cppCacheState") { CppCacheState() }

/** The backend's highlighter of a test: where its gutter marker goes. */
class CppUnitTestHighlighter(
  val test: CppTestElement?,
  layer: Int,
  isExactRange: Boolean,
  documentVersion: Long,
  isGreedyToLeft: Boolean,
  isGreedyToRight: Boolean,
  isPersistent: Boolean,
  textToHighlight: String?,
  textAttributesKey: String?,
  id: Long,
  properties: Map<String, String>,
  start: Int,
  end: Int
) : HighlighterModel(layer, isExactRange, documentVersion, isGreedyToLeft, isGreedyToRight, isPersistent, textToHighlight,
                     textAttributesKey, id, properties, start, end)
