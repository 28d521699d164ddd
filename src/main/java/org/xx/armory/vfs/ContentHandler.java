package org.xx.armory.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Receives the content of a file to read, or supplies it to write; a handler overrides the one it
 * is used for, and the other does nothing.
 */
public interface ContentHandler {

    default void read(InputStream stream) throws IOException {
    }

    default void write(OutputStream stream) throws IOException {
    }
}
