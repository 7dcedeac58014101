/*
 * Exposes one shared bundle instance through two static lookups: message formats a text at once
 * with its parameters, while messagePointer returns a supplier that formats it each time it is
 * called.
 */
package com.jetbrains.swift;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Localized message bundle for Swift support texts, backed by the messages.SwiftBundle properties.
 */
public final class SwiftBundle extends DynamicBundle {
    @NonNls
    private static final String BUNDLE = "messages.SwiftBundle";
    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static final SwiftBundle INSTANCE = new SwiftBundle();

    private SwiftBundle() {
        super(BUNDLE);
    }

    /**
     * The PropertyKey annotation lets the IDE check that the key exists in the BUNDLE properties.
     */
    public static @NotNull @Nls String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
        return INSTANCE.getMessage(key, params);
    }

    public static @NotNull Supplier<@Nls String> messagePointer(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key,
                                                                Object @NotNull ... params) {
        return INSTANCE.getLazyMessage(key, params);
    }
}
