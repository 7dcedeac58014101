package com.jetbrains.cidr.lang.modulemap.symbols.impl
