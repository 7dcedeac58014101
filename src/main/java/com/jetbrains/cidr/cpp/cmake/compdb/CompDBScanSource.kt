package com.jetbrains.cidr.cpp.cmake.compdb

import kotlin.coroutines.CoroutineContext

/**
 * What triggered a compilation database scan. A scan runs with its source in its coroutine context,
 * so the statistics logged during the scan can tell what started it.
 */
internal enum class CompDBScanSource : CoroutineContext.Element {
  UNKNOWN,
  RELOAD,
  BUILD;

  override val key: CoroutineContext.Key<*>
    get() = Key

  companion object Key : CoroutineContext.Key<CompDBScanSource>
}
