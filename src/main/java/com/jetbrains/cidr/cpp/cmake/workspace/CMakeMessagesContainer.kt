/*
 * Keeps test CMake messages grouped by name; the LinkedHashMap preserves the order in which groups
 * first appear, and adding to an existing group appends to its list.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.jetbrains.cidr.cpp.cmake.model.CMakeData
import com.jetbrains.cidr.cpp.cmake.model.CMakeMessage
import org.jetbrains.annotations.TestOnly
import java.util.LinkedHashMap

@TestOnly
class CMakeMessagesContainer {
  private val groupedMessages: MutableMap<String, MutableList<CMakeMessage>> = LinkedHashMap()

  @Synchronized
  fun addAll(group: String, messages: List<CMakeMessage>) {
    groupedMessages.getOrPut(group) { ArrayList() }.addAll(messages)
  }

  @Synchronized
  fun getMessages(): CMakeData<List<CMakeMessage>> = CMakeData(groupedMessages)
}
