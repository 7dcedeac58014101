package com.jetbrains.cidr.lang.preprocessor

import java.util.Collections

class OCProtectedIncludeStack {

  /*
  * `#import` handling: process up to the MAX_SELF_INCLUSION_NUMBER times, otherwise it's a cyclic dependency.
  */
  class IncludeInfo {
    var numOfEnters = 0
    var numOfExits = 0
  }

  private val MAX_SELF_INCLUSION_NUMBER = 64

  private val includeStack = ArrayList<String>()
  private val file2IncludeInfo = HashMap<String, IncludeInfo>()

  fun push(path: String): Boolean =
    file2IncludeInfo
      .computeIfAbsent(path) { IncludeInfo() }
      .let { includeInfo ->
        if (MAX_SELF_INCLUSION_NUMBER <= includeInfo.numOfEnters) {
          // Refuses once the path has 64 unmatched entries, leaving the stack unchanged.
          return false
        }

        includeStack.add(path)
        return true.also { includeInfo.numOfEnters++ }
      }

  /**
   * Pops the topmost file and discards it. It's safe to use only with a non-empty [OCProtectedIncludeStack].
   */
  fun pop() {
    val path = includeStack.removeLast()
    // Every stacked path still has a record, because records are removed only when their last push
    // is popped.
    val includeInfo = file2IncludeInfo.get(path)!!
    includeInfo.numOfExits++

    if (includeInfo.numOfExits == includeInfo.numOfEnters) {
      // Dropping the record resets the count, so includes that enter and exit one after another
      // are never limited.
      file2IncludeInfo.remove(path)
    }
  }

  /**
   * @return True if include stack is empty
   */
  fun isEmpty(): Boolean = includeStack.isEmpty()

  /**
   * Returns actual include stack. Please, don't modify, treat it like an unmodifiable list.
   */
  fun getIncludeStack(): List<String> = Collections.unmodifiableList(includeStack)
}
