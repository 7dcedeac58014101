package com.jetbrains.cidr.execution.debugger.evaluation.renderers

import com.github.benmanes.caffeine.cache.Caffeine

/**
 * Parsed C++ names by their text. [parse] gives CxxNameNode.Invalid for a text it cannot read, which is cached like any
 * other result, so a bad string is parsed only once; [parseNode] answers null for it. Subclasses build their own caches
 * on the same [caffeine] settings.
 */
open class ParseCache(parse: (String) -> CxxNameNode) {
  protected val caffeine: Caffeine<Any, Any> = Caffeine.newBuilder().maximumSize(MAX_SIZE)

  private val parseCache = caffeine.build<String, CxxNameNode> { parse(it) }

  fun parseNode(s: String): CxxNameNode? = parseCache.get(s).takeIf { it !is CxxNameNode.Invalid }

  private companion object {
    const val MAX_SIZE = 1000L
  }
}
