// Stand-in for the Mongo JS language engine's statement parser: the words a show statement accepts.
package com.intellij.sql.dialects.mongo.js

object StatementParser {
  @JvmField val SHOW_COMMANDS: Set<String> = emptySet()
}
