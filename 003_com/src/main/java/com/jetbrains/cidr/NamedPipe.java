package com.jetbrains.cidr;

/**
 * A named pipe opened on a host machine, through which a started process and the IDE talk.
 */
public abstract class NamedPipe {
}
