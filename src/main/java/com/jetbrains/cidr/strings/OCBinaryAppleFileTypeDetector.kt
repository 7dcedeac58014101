/*
 * Files with the text type's default extension are sorted into the binary or the text type by
 * whether their first bytes match the binary property list prefix. Any other extension gets null,
 * so other detectors can decide.
 */
package com.jetbrains.cidr.strings

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry.FileTypeDetector
import com.intellij.openapi.util.io.ByteSequence
import com.intellij.openapi.vfs.VirtualFile

import java.util.Arrays

abstract class OCBinaryAppleFileTypeDetector internal constructor(private val textFileType: FileType,
                                                                  private val binaryFileType: FileType) : FileTypeDetector {
  override fun detect(file: VirtualFile, firstBytes: ByteSequence, firstCharsIfText: CharSequence?): FileType? {
    if (file.getExtension() == textFileType.getDefaultExtension()) {
      return if (firstBytes.isBinary()) binaryFileType else textFileType
    }

    return null
  }

  override fun getDesiredContentPrefixLength(): Int {
    // Asks for exactly as many leading bytes as the prefix holds, since that is all isBinary
    // compares.
    return magic.size
  }

  override fun getDetectedFileTypes(): List<FileType> {
    return listOf(textFileType, binaryFileType)
  }

  companion object {
    // Binary property lists start with "bplist"
    private val magic: ByteArray = byteArrayOf('b'.code.toByte(), 'p'.code.toByte(), 'l'.code.toByte(), 'i'.code.toByte(), 's'.code.toByte(),
                                               't'.code.toByte())

    private fun ByteSequence.isBinary(): Boolean {
      // The length check runs first, so content shorter than six bytes, such as an empty file, is
      // treated as text.
      return length() >= magic.size &&
             Arrays.equals(magic, subSequence(0, magic.size).toBytes())
    }
  }
}
