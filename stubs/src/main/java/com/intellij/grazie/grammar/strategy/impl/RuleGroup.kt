// Stand-in for the host grammar checker's RuleGroup: a named set of grammar rules.
package com.intellij.grazie.grammar.strategy.impl

class RuleGroup(val rules: Set<String>) {
  constructor(vararg rules: String) : this(rules.toSet())

  companion object {
    val LITERALS = RuleGroup("UPPERCASE_SENTENCE_START", "PUNCTUATION_PARAGRAPH_END")
  }
}
