/*
 * Two static entry points share one bundle instance: message looks a key up and fills in its
 * parameters at once, while messagePointer defers that work to a Supplier for texts read after the
 * call.
 */
package com.jetbrains.swift;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Localized message bundle for Swift language support texts, backed by the
 * messages.SwiftLanguageBundle properties.
 */
public final class SwiftLanguageBundle extends DynamicBundle {
    @NonNls
    private static final String BUNDLE = "messages.SwiftLanguageBundle";
    /**
     * The single instance both static methods delegate to; the private constructor keeps it the
     * only one.
     */
    private static final SwiftLanguageBundle INSTANCE = new SwiftLanguageBundle();

    private SwiftLanguageBundle() {
        super(BUNDLE);
    }

    /**
     * The PropertyKey annotation ties key to the BUNDLE properties, so IDE checks can flag a key
     * that is not defined there.
     */
    public static @NotNull @Nls String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
        return INSTANCE.getMessage(key, params);
    }

    public static @NotNull Supplier<@Nls String> messagePointer(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key,
                                                                Object @NotNull ... params) {
        return INSTANCE.getLazyMessage(key, params);
    }
}
