// Stand-in for the host database tool's ExaSourceAware: an Exasol model object with source text and a comment.
package com.intellij.database.dialects.exasol.model

import com.intellij.database.model.basic.BasicSourceAware

interface ExaSourceAware : BasicSourceAware {
  val comment: String?
}
