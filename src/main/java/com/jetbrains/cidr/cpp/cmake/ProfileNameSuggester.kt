/*
 * Derives a new profile name by passing the given name, together with the names of the existing
 * profiles, to suggestNextName.
 */
package com.jetbrains.cidr.cpp.cmake

import com.jetbrains.cidr.cpp.suggestNextName
import java.util.function.Function

internal class ProfileNameSuggester(private val renamed: Map<*, *>,
                                    private val settings: CMakeSettings) : Function<String, String> {
  override fun apply(name: String): String {
    // The name list is rebuilt on every call, so it reflects the profiles present at that moment.
    return suggestNextName(name, settings.profiles.map { profile -> profile.name }.toMutableList())
  }
}
