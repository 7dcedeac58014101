// Stand-in for the host grammar checker's Typo: the categories of grammar problems.
package com.intellij.grazie.grammar

class Typo {
  enum class Category { SPELLING, GRAMMAR, PUNCTUATION, TYPOGRAPHY, STYLE, CASING, OTHER }
}
