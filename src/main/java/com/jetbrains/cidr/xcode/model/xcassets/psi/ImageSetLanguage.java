/*
 * One shared language instance, returned by every image set element and created under the name
 * "Xcode Asset Catalog".
 */
package com.jetbrains.cidr.xcode.model.xcassets.psi;

import com.intellij.lang.Language;

public final class ImageSetLanguage extends Language {
    public static final ImageSetLanguage INSTANCE = new ImageSetLanguage();

    private ImageSetLanguage() {
        super("Xcode Asset Catalog");
    }
}
