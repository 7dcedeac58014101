/*
 * Reads and edits a plist-style XML file whose first root-level dict holds key tags, each followed
 * by its value tag. findStringPair and getStringPairs walk that dict's child tags in order and
 * pair each key tag with the tag after it, using null when no tag follows. addStringPair builds a
 * template dict and splices its tags in before the closing tag of the existing dict or of the
 * root.
 */
package com.jetbrains.cidr.strings

import com.intellij.lang.ASTNode
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.FileViewProvider
import com.intellij.psi.XmlElementFactory
import com.intellij.psi.impl.source.xml.XmlFileImpl
import com.intellij.psi.tree.IElementType
import com.intellij.psi.xml.XmlChildRole
import com.intellij.psi.xml.XmlTag
import com.intellij.psi.xml.XmlText
import com.intellij.xml.util.XmlStringUtil
import com.jetbrains.cidr.lang.psi.OCLocalizedString
import com.jetbrains.cidr.lang.psi.OCStringsFile

class OCStringsDictFile(viewProvider: FileViewProvider, elementType: IElementType) : XmlFileImpl(viewProvider, elementType), OCStringsFile {
    override fun findStringPair(escapedKey: String): OCLocalizedString? {
        val dictTag = rootTag?.findFirstSubTag(DICT) ?: return null
        val keys = dictTag.subTags ?: return null
        // Turns escape sequences in the argument into real characters so it can be compared with
        // the decoded text of the key tags.
        val key = StringUtil.unescapeStringCharacters(escapedKey)

        var previousKey: XmlTag? = null
        for (keyValueTag in keys) {
            // previousKey is not reset after a value tag, but by then it has already been checked,
            // so each key is tested only once, at the tag after it.
            if (previousKey?.nodeText?.value == key) {
                return OCLocalizedStringFromDictFile(previousKey, keyValueTag)
            }

            if (keyValueTag.name == KEY) {
                previousKey = keyValueTag
            }
        }

        // A matching key with no tag after it is returned with a null value.
        return if (previousKey?.nodeText?.value == key) {
            OCLocalizedStringFromDictFile(previousKey, null)
        } else {
            null
        }
    }

    override fun addStringPair(key: String, value: String) {
        val factory = XmlElementFactory.getInstance(this.project)
        // If the file has no root tag, an empty plist root is added first, so the later insertions
        // always have a parent.
        val root: XmlTag = this.getRootTag() ?: add(factory.createTagFromText("<plist>\n</plist>")) as XmlTag
        // Unescaped and then XML-escaped, so for example a\n in the argument becomes a real line
        // break inside the tag text.
        val escapedKey = XmlStringUtil.escapeString(StringUtil.unescapeStringCharacters(key), false)
        val keyTag = factory.createTagFromText("""
            <dict>
                <key>$escapedKey</key>
                <dict>
                    <key>NSStringLocalizedFormatKey</key>
                    <string>$escapedKey</string>
                </dict>
            </dict>
        """.trimIndent())

        val existingDictTag = root.findFirstSubTag(DICT)?.node
        if (existingDictTag == null) {
            val rootNode = root.getNode()
            val dictTagNode = keyTag.getNode()
            val plistCloseTag = rootNode
            // Adding before the closing-tag node keeps the new dict inside the root; a null anchor
            // appends at the end.
            rootNode.addChild(dictTagNode, plistCloseTag.closingTag)
        } else {
            val closePlistTag: ASTNode? = existingDictTag.closingTag

            // Copies the template's key and inner dict tags, plus any text nodes, into the
            // existing dict before its closing tag.
            for (element in keyTag.children) {
                if (element is XmlTag || element is XmlText) {
                    existingDictTag.addChild(element.node, closePlistTag)
                }
            }
        }
    }

    override fun getStringPairs(): Array<OCLocalizedString> {
        val dictTag = rootTag?.findFirstSubTag(DICT) ?: return emptyArray()
        val keys = dictTag.subTags ?: return emptyArray()

        val localizations = ArrayList<OCLocalizedString>()

        var previousKey: XmlTag? = null
        for (keyValueTag in keys) {
            if (keyValueTag.name == KEY) {
                previousKey = keyValueTag
                continue
            }

            // A key followed by another key is dropped; for example key a, dict, key b, key c,
            // string yields a→dict and c→string.
            val key = previousKey?.nodeText?.value
            if (key != null && key.isNotBlank()) {
                localizations.add(OCLocalizedStringFromDictFile(previousKey, keyValueTag))
            }

            previousKey = null
        }

        // A trailing key with no value tag is still listed, with a null value.
        val lastKey = previousKey?.nodeText?.value
        if (lastKey != null && lastKey.isNotBlank()) {
            localizations.add(OCLocalizedStringFromDictFile(previousKey, null))
        }

        return localizations.toTypedArray()
    }

    /**
     * Finds the node that starts the closing tag, "</".
     */
    private val ASTNode.closingTag: ASTNode?
        get() = XmlChildRole.CLOSING_TAG_START_FINDER.findChild(this)
}
