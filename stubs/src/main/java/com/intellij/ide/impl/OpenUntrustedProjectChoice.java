// Stand-in for the host platform's OpenUntrustedProjectChoice: the user's answer when a project that is not trusted is opened.
package com.intellij.ide.impl;

public enum OpenUntrustedProjectChoice {
  IMPORT, OPEN_WITHOUT_IMPORTING, CANCEL
}
