// Stand-in for the host platform's OpenUntrustedProjectChoice: the answer to "trust and open this project?".
package com.intellij.ide.impl;

public enum OpenUntrustedProjectChoice {
  IMPORT, OPEN_WITHOUT_IMPORTING, CANCEL
}
