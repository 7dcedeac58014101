/*
 * Hooks Apple binary detection up to the plist and binary-plist file types.
 */
package com.jetbrains.cidr.xcode.plist

import com.jetbrains.cidr.strings.OCBinaryAppleFileTypeDetector

class OCBinaryPlistFileTypeDetector : OCBinaryAppleFileTypeDetector(PlistFileType.INSTANCE, PlistBinaryFileType)
