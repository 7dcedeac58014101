/*
 * Registers the NIB file type for the nib extension and reuses the XIB icon; the private
 * constructor leaves INSTANCE as the only instance.
 */
package com.jetbrains.cidr.xib;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.NlsSafe;
import com.jetbrains.cidr.fileTypes.XcodeNativeFileType;

public class NibFileType extends XcodeNativeFileType {
  public static final FileType INSTANCE = new NibFileType();

  @NlsSafe
  private static final String NAME = "NIB";

  private NibFileType() {
    super(NAME, NAME, "nib", XibFileType.ICON);
  }
}
