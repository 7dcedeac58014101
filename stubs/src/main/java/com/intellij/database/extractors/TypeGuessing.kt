// Stand-in for the host database tool's value type guessing: the JDBC type of a plain Java value.
@file:JvmName("TypeGuessing")
package com.intellij.database.extractors

import java.sql.Types

fun guessType(value: Any?): Int = when (value) {
  null -> Types.NULL
  is String -> Types.VARCHAR
  is Int -> Types.INTEGER
  is Boolean -> Types.BOOLEAN
  is Long -> Types.BIGINT
  is Double -> Types.DOUBLE
  is java.util.Date -> Types.DATE
  is Collection<*>, is Array<*> -> Types.ARRAY
  else -> Types.OTHER
}
