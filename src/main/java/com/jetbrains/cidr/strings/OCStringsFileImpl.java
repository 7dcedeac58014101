/*
 * PSI file for strings files. It reports the strings file type and exposes the localized string
 * pairs found among its children.
 */
package com.jetbrains.cidr.strings;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;
import com.jetbrains.cidr.lang.psi.OCLocalizedString;
import com.jetbrains.cidr.lang.psi.OCStringsFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCStringsFileImpl extends PsiFileBase implements OCStringsFile {
    public OCStringsFileImpl(@NotNull FileViewProvider viewProvider) {
        super(viewProvider, OCStringsLanguage.getInstance());
    }

    @Override
    @NotNull
    public FileType getFileType() {
        return OCStringsFileType.INSTANCE;
    }

    public OCLocalizedString @NotNull [] getStringPairs() {
        return findChildrenByClass(OCLocalizedString.class);
    }

    @Nullable
    @Override
    public OCLocalizedString findStringPair(String key) {
        // Each call scans the children again. The first pair whose key matches is returned, so a
        // later duplicate key is never found. A null key throws a NullPointerException.
        for (OCLocalizedString pair : findChildrenByClass(OCLocalizedString.class)) {
            if (key.equals(pair.getKey())) return pair;
        }
        return null;
    }
}
