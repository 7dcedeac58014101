/*
 * Revalidates the given validator, serving as the consumer for an Optional validator lookup.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.openapi.ui.ComponentValidator

import java.util.function.Consumer

object ComponentValidatorRevalidator : Consumer<ComponentValidator> {
    override fun accept(componentValidator: ComponentValidator) {
        componentValidator.revalidate()
    }
}
