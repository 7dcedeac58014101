/*
 * Element types for strings files: the file root type and the LOCALIZED_STRING node type, both
 * tied to the shared OCStringsLanguage instance.
 */
package com.jetbrains.cidr.strings;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;

public final class OCStringsFileElementTypes {

    private OCStringsFileElementTypes() {
    }

    public static final IFileElementType STRINGS_FILE = new IFileElementType(OCStringsLanguage.getInstance());

    public static final IElementType LOCALIZED_STRING = new IElementType("LOCALIZED_STRING", OCStringsLanguage.getInstance());
}
