/*
 * Limits recursive inclusion: push adds a path to the stack and counts its entries, refusing once
 * the count reaches the limit, and pop undoes the top entry. Each pop must pair with an earlier
 * successful push.
 */
package com.jetbrains.cidr.lang.preprocessor

import java.util.Collections

class OCProtectedIncludeStack {
  private val MAX_SELF_INCLUSION_NUMBER = 64

  private val stack: MutableList<String> = ArrayList()

  private val file2IncludeInfo = HashMap<String, IncludeInfo>()
  val includeStack: List<String>
    get() = Collections.unmodifiableList(stack)

  fun push(path: String): Boolean {
    val includeInfo = file2IncludeInfo.computeIfAbsent(path) { _ -> IncludeInfo() }

    // A path already entered 64 times without matching exits is rejected, and the stack is left
    // unchanged, so no pop should follow.
    if (includeInfo.numOfEnters >= MAX_SELF_INCLUSION_NUMBER) {
      return false
    }

    stack.add(path)
    includeInfo.numOfEnters += 1
    includeInfo.numOfEnters
    return true
  }

  fun pop() {
    val path = stack.removeLast()
    val includeInfo = file2IncludeInfo[path]!!
    includeInfo.numOfExits += 1
    // The record is dropped only when every entry has been matched by an exit, so later pushes
    // start counting from zero again.
    if (includeInfo.numOfExits == includeInfo.numOfEnters) {
      file2IncludeInfo.remove(path)
    }
  }

  val isEmpty: Boolean
    get() = stack.isEmpty()

}
