/*
 * Holds the toolset description as external-system entity data and gives it custom Java
 * serialization. writeObject puts SERIALIZATION_VERSION in front of the fields, and readObject
 * refuses any stream whose prefix differs.
 */
package com.jetbrains.cidr.cpp.compdb.project

import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.project.AbstractExternalEntityData
import com.intellij.serialization.PropertyMapping
import com.jetbrains.cidr.cpp.compdb.ID
import com.jetbrains.cidr.external.system.model.ExternalModule
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

data class CompDBStateData @PropertyMapping("toolsetDescription") constructor(
        val toolsetDescription: String?
) : AbstractExternalEntityData(ID) {

    companion object {
        /**
         * The processing weight is one above the OC module key's, which orders this data after
         * that module data.
         */
        @JvmStatic
        val COMPDB_STATE_DATA_KEY: Key<CompDBStateData> =
                Key.create(CompDBStateData::class.java, ExternalModule.OC_MODULE_KEY.processingWeight + 1)
        /**
         * Changing this value makes streams written with the old value fail to read.
         */
        const val SERIALIZATION_VERSION = 1L
    }

    // Serialized form is prefixed with a format version that is checked on read.
    @Suppress("unused")
    @Throws(IOException::class)
    private fun writeObject(out: ObjectOutputStream) {
        out.writeLong(SERIALIZATION_VERSION)
        out.defaultWriteObject()
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    private fun readObject(`in`: ObjectInputStream) {
        val version = `in`.readLong()
        // For example, a stream that starts with 2 fails here before any field is read.
        if (version != SERIALIZATION_VERSION)
            throw IOException("Cannot deserialize CompDBStateData - invalid serialization version. Expected: ${SERIALIZATION_VERSION}, actual: ${version}")
        `in`.defaultReadObject()
    }
}
