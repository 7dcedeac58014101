/*
 * Sorts header and framework search roots into one immutable list grouped as user, library and
 * builtin headers, then frameworks, and keeps two boundary indices so each category view is a
 * subList of that list. Instances come from create, which reuses EMPTY for empty input; equality
 * and hashing compare only the ordered roots.
 */
package com.jetbrains.cidr.lang.workspace.headerRoots

import com.google.common.collect.ImmutableList

class HeadersSearchRoots private constructor(roots: List<HeadersSearchRoot>) {
  companion object {
    @JvmField
    val EMPTY = HeadersSearchRoots(emptyList<HeadersSearchRoot>())

    @JvmStatic
    fun create(roots: List<HeadersSearchRoot>): HeadersSearchRoots {
      return if (roots.isEmpty()) EMPTY else HeadersSearchRoots(roots)
    }
  }

  // Ordered as: user headers, library headers, builtin headers, frameworks
  private val roots: ImmutableList<HeadersSearchRoot>
  private val userHeadersEnd: Int
  /**
   * One past the last builtin header: with 2 user, 3 library and 1 builtin roots, userHeadersEnd
   * is 2 and this is 6, so frameworks start at index 6.
   */
  private val builtinHeadersEnd: Int

  init {
    val userHeaders = ArrayList<HeadersSearchRoot>()
    val libraryHeaders = ArrayList<HeadersSearchRoot>()
    val builtinHeaders = ArrayList<HeadersSearchRoot>()
    val frameworks = ArrayList<HeadersSearchRoot>()

    for (root in roots) {
      // SYSTEM and unlisted kinds go to the library group; any other root type throws
      // AssertionError.
      when (root) {
        is HeadersRoot -> when (root.kind) {
          HeadersSearchPath.Kind.USER -> userHeaders.add(root)
          HeadersSearchPath.Kind.SYSTEM -> libraryHeaders.add(root)
          HeadersSearchPath.Kind.BUILTIN -> builtinHeaders.add(root)
          else -> libraryHeaders.add(root)
        }
        is FrameworksRoot -> frameworks.add(root)
        else -> throw AssertionError()
      }
    }

    userHeadersEnd = userHeaders.size
    builtinHeadersEnd = userHeadersEnd + libraryHeaders.size + builtinHeaders.size

    this.roots = ImmutableList.builderWithExpectedSize<HeadersSearchRoot>(builtinHeadersEnd + frameworks.size)
      .addAll(userHeaders)
      .addAll(libraryHeaders)
      .addAll(builtinHeaders)
      .addAll(frameworks)
      .build()
  }

  val allRoots: List<HeadersSearchRoot>
    get() = roots

  val userHeaderRoots: List<HeadersRoot>
    get() = slice(to = userHeadersEnd)

  val headerRoots: List<HeadersRoot>
    get() = slice(to = builtinHeadersEnd)

  val libraryRoots: List<HeadersSearchRoot>
    get() = slice(from = userHeadersEnd)

  val frameworksRoots: List<FrameworksRoot>
    get() = slice(from = builtinHeadersEnd)

  private fun <E : HeadersSearchRoot> slice(from: Int = 0, to: Int = roots.size): List<E> {
    // Unchecked cast: only the grouping in init keeps each slice holding the declared subtype.
    @Suppress("UNCHECKED_CAST")
    return roots.subList(from, to) as List<E>
  }

  override fun equals(other: Any?): Boolean {
    return this === other || (other is HeadersSearchRoots && allRoots == other.allRoots)
  }

  override fun hashCode(): Int {
    return allRoots.hashCode()
  }
}
