package com.jetbrains.cidr.documentation.db.json

import com.intellij.util.containers.Convertor

private object XcodeXmlTagNameConverter : Convertor<Xcode8XmlDocDecoder.XcodeXmlTag, String> {
  /**
   * Maps a tag to its raw XML tag name, as used when looking tags up by name.
   */
  override fun convert(tag: Xcode8XmlDocDecoder.XcodeXmlTag) = tag.xcodeXmlTag
}
