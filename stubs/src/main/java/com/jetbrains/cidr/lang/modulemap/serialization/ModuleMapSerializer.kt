// Stand-in for the C/C++ language engine's ModuleMapSerializer: the Kryo serializer module-map caches are written with; the
// engine's own module-map classes are not here, so it registers none of its own.
package com.jetbrains.cidr.lang.modulemap.serialization

import com.jetbrains.cidr.lang.symbols.symtable.serialization.OCSerializer

open class ModuleMapSerializer : OCSerializer()
