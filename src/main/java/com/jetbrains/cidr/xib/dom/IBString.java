package com.jetbrains.cidr.xib.dom;

/*
<string key="label">&lt;property name</string>
<string key="objectName">barView</string>
<array key="objectRecords">
            [...]
</array>
*/
public abstract class IBString extends IBObject {
}
