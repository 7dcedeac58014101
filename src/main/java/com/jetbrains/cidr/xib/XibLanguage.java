/*
 * An XML dialect registered under the id XIB, with plain XML as its base language.
 */
package com.jetbrains.cidr.xib;

import com.intellij.lang.xml.XMLLanguage;

public final class XibLanguage extends XMLLanguage {
  public static final XibLanguage INSTANCE = new XibLanguage();

  private XibLanguage() {
    super(XMLLanguage.INSTANCE, "XIB");
  }
}
