// Stand-in for the host platform's RML data-flow engine: a titled list of name/value rows shown by its dev tools.
package com.intellij.rml.dfa.utils

data class MetaInfo(val title: String, val rows: List<Pair<String?, String?>>)
