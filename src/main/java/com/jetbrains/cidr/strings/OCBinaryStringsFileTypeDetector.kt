/*
 * Binds the prefix check to the text and binary strings file types.
 */
package com.jetbrains.cidr.strings

internal class OCBinaryStringsFileTypeDetector : OCBinaryAppleFileTypeDetector(OCStringsFileType.INSTANCE, OCStringsBinaryFileType)
