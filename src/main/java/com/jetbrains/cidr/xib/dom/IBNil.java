/*
 * Adds nothing, so it acts as a plain IBObject for lookups and references.
 */
package com.jetbrains.cidr.xib.dom;

public abstract class IBNil extends IBObject {
}
