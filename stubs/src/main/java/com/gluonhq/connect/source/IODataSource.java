/*
 * Stand-in for the com.gluonhq.connect library, which is not fetched.
 */
package com.gluonhq.connect.source;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IODataSource {

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;
}
