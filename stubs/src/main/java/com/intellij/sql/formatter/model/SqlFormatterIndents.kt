// Stand-in for the host SQL formatter's shared indents.
@file:JvmName("SqlFormatterIndents")
package com.intellij.sql.formatter.model

import com.intellij.formatting.Indent

val NONE_INDENT: Indent = Indent.getNoneIndent()
val NORMAL_INDENT: Indent = Indent.getNormalIndent()
