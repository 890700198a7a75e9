package com.jalvedex.sdk;

import java.io.IOException;
import java.io.InputStream;

/**
 * Something that can open a fresh stream over its data each time it is asked.
 */
public interface InputSource {
    InputStream openInput() throws IOException;
}
