package com.jetbrains.cmake.documentation

import com.jetbrains.cmake.psi.CMakeArgument

/**
 * Whether the argument names a property: it follows a PROPERTY keyword (set_property, get_property),
 * or it stands at a name position after a PROPERTIES keyword, where names and values alternate
 * (set_target_properties(<targets> PROPERTIES <name> <value> ...)).
 */
fun CMakeArgument.isProperty(): Boolean {
  val previous = previousArgument ?: return false
  if (previous.textMatches("PROPERTY")) return true
  var distance = 1
  var argument: CMakeArgument? = previous
  while (argument != null) {
    if (argument.textMatches("PROPERTIES")) return distance % 2 == 1
    distance++
    argument = argument.previousArgument
  }
  return false
}
