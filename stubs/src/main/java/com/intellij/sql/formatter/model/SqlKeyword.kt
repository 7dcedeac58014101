// Stand-in for the host SQL formatter's SqlKeyword: the block of one keyword token.
package com.intellij.sql.formatter.model

class SqlKeyword : SqlNodeBlock()
