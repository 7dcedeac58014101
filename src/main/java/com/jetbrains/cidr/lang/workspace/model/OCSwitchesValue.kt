/*
 * Holds a list of switch strings; equality compares the lists element by element, in order.
 */
package com.jetbrains.cidr.lang.workspace.model

data class OCSwitchesValue(val switches: List<String>)
