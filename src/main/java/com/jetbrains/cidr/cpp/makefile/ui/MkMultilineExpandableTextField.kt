/*
 * A single-line expandable text field that keeps newlines, so multi-line text can be edited. The
 * splitter and joiner convert text to lines and back for the expanded editor. Each document the
 * field gets has newline filtering turned off and one row-count listener attached. Pressing Enter
 * inserts a newline in place of any selection. The listener revalidates the parent when the
 * field's height no longer matches its preferred height, so the layout follows the number of
 * lines.
 */
package com.jetbrains.cidr.cpp.makefile.ui

import com.intellij.ui.components.fields.ExpandableTextField
import com.intellij.util.concurrency.annotations.RequiresEdt
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.AbstractDocument
import javax.swing.text.Document

open class MkMultilineExpandableTextField : ExpandableTextField(TEXT_SPLITTER, LINE_JOINER) {
    private companion object {
        /**
         * Document property that Swing's text field reads; setting it to false keeps pasted or
         * inserted newlines in the text.
         */
        private const val FILTER_NEWLINES_PROPERTY = "filterNewlines"

        private val TEXT_SPLITTER: (String) -> List<String> = { text -> text.split('\n') }
        private val LINE_JOINER: (List<String>) -> String = { lines ->
            buildString {
                for (line in lines) {
                    append(line).append('\n')
                }
                // Drops the newline added after the last line, so ["a", "b"] joins to "a\nb", the
                // inverse of the splitter; no lines join to empty text.
                if (isNotEmpty()) setLength(length - "\n".length) // cut last new line
            }
        }
    }

    init {
        @Suppress("LeakingThis")
        setup(document)
        // Replaces the Enter action: any selected range is removed first, then a newline goes in
        // at its start.
        addActionListener {
            val selectionStart = selectionStart
            val selectionEnd = selectionEnd

            val document = document
            if (selectionStart != selectionEnd) {
                document.remove(selectionStart, selectionEnd - selectionStart)
            }
            document.insertString(selectionStart, "\n", null)
        }
    }

    override fun setDocument(doc: Document) {
        setup(doc)
        super.setDocument(doc)
    }

    private fun setup(document: Document) {
        document.putProperty(FILTER_NEWLINES_PROPERTY, false)
        installDocumentListenerIfNecessary(document)
    }

    private fun installDocumentListenerIfNecessary(document: Document) {
        // Throws ClassCastException for documents that are not AbstractDocument, since listener
        // lookup needs that class.
        document as AbstractDocument
        val documentListeners = document.getListeners(DocumentListener::class.java).asSequence()
        if (documentListeners.filterIsInstance<MkRowCountChangeListener>().none()) {
            document.addDocumentListener(MkRowCountChangeListener())
        }
    }

    @RequiresEdt
    private fun revalidateParentIfNecessary() {
        // Revalidates only on a height change, so edits that keep the line count cause no layout
        // pass.
        if (size.height != preferredSize.height) {
            parent?.revalidate()
        }
    }

    private inner class MkRowCountChangeListener : DocumentListener {
        @RequiresEdt
        override fun insertUpdate(e: DocumentEvent) {
            revalidateParentIfNecessary()
        }

        @RequiresEdt
        override fun removeUpdate(e: DocumentEvent) {
            revalidateParentIfNecessary()
        }

        @RequiresEdt
        override fun changedUpdate(e: DocumentEvent) {
            revalidateParentIfNecessary()
        }
    }
}
