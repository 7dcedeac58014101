// Stand-in for the host SQL formatter's formatting context: the SQL code style and spacing helpers.
package com.intellij.sql.formatter.model

import com.intellij.formatting.Spacing

class SqlFormattingContext {
  class SqlSettings {
    @JvmField var ROUTINE_PG_L_QUOTE_WRAP_BEFORE = false
    @JvmField var ROUTINE_PG_L_QUOTE_WRAP_AFTER = false
    @JvmField var ROUTINE_PG_R_QUOTE_WRAP_BEFORE = false
    @JvmField var ROUTINE_AS_WRAP = false
  }

  val sql = SqlSettings()

  fun makeSafeSpacing(): Spacing? = null
}
