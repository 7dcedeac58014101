// Stand-in for the host database tool's DDL producers: a producer that alters an element into its new form, and the statements producers write.
package com.intellij.database.dialects.base.generator.producers

import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.sql.psi.SqlFile

open class AlterProducer<T : Any>(val context: ScriptingContext, val element: T, val to: T)

/** Writes an element's statements. */
interface ElementProducer {
  fun produceCreate(orReplace: Boolean)

  fun produceCommentIfSupported(ifExists: Boolean, comment: String?)
}

/** Replaces the element by its new form with CREATE OR REPLACE. */
fun orReplaceScript(producer: AlterProducer<*>) {
  producer.context.helper.createProducer(producer.context, producer.to).produceCreate(true)
}

/**
 * Whether two texts are missing or the same; the processed (parsed) forms need the host's SQL parser,
 * so the texts are compared as they are.
 */
@Suppress("UNUSED_PARAMETER", "UnusedReceiverParameter")
fun AlterProducer<*>.equalOrMissingProcessed(text: String?, toText: String?, process: (SqlFile) -> String): Boolean =
  text == null || toText == null || text == toText
