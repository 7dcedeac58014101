/*
 * File-based index keyed by each file's name with its extension stripped. Lookups go through
 * processFiles, which must normalise the query the same way the indexer normalised the stored
 * keys. Neither side stores a value, so callers learn only which files match.
 */
package com.jetbrains.cidr.lang.search

import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID
import com.intellij.util.indexing.ScalarIndexExtension
import com.intellij.util.io.EnumeratorStringDescriptor
import com.intellij.util.io.KeyDescriptor
import java.util.Collections

class FileNameWithoutExtensionIndex : ScalarIndexExtension<String>() {

    override fun getName(): ID<String, Void> = NAME

    /**
     * Every file is accepted; no file type or location is filtered out.
     */
    override fun getInputFilter(): FileBasedIndex.InputFilter =
        FileBasedIndex.InputFilter { _ -> true }

    /**
     * Keys come only from the file name, so editing a file's contents doesn't change its entry.
     */
    override fun dependsOnFileContent() = false

    /**
     * Each file yields exactly one key: "Foo.H" on a case-insensitive file system is stored as
     * "foo", while on a case-sensitive one it stays "Foo".
     */
    override fun getIndexer(): DataIndexer<String, Void, FileContent> = DataIndexer { inputData ->
        Collections.singletonMap(
            adjustToCaseSensitivity(
                FileUtil.getNameWithoutExtension(inputData.fileName),
                inputData.file.isCaseSensitive
            ), null
        )
    }

    override fun getKeyDescriptor(): KeyDescriptor<String> = EnumeratorStringDescriptor.INSTANCE

    override fun getVersion() = 1

    companion object {
        private val NAME = ID.create<String, Void>("FileNameWithoutExtensionIndex")

        @JvmStatic
        fun processFiles(
            nameNoExtension: String,
            isCaseSensitive: Boolean,
            processor: FileBasedIndex.ValueProcessor<Void?>,
            scope: GlobalSearchScope
        ) {
            // Passing isCaseSensitive false turns a query for "FOO" into "foo", which matches only
            // keys stored from case-insensitive files.
            FileBasedIndex.getInstance().processValues(
                NAME, adjustToCaseSensitivity(nameNoExtension, isCaseSensitive), null, processor, scope
            )
        }

        private fun adjustToCaseSensitivity(name: String, isCaseSensitive: Boolean): String {
            // Lower-casing is skipped for case-sensitive names so that "Foo" and "foo" remain
            // distinct keys.
            return if (isCaseSensitive) name else StringUtil.toLowerCase(name)
        }
    }
}
