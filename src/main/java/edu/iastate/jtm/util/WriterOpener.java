/*
 * Opens a Writer on a named file, either plain or gzip-compressed, using the platform default
 * charset; the File overload delegates through its path.
 */
package edu.iastate.jtm.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

/**
 * Opening a compressed or uncompressed file for writing.
 */
public class WriterOpener {

    public static Writer open(String name, boolean compress)
	throws IOException {
	if ( compress ) {
	    // Appends .gz unless the name already ends in .gz or .GZ; e.g. "out.txt" becomes
	    // "out.txt.gz".
	    if ( !name.endsWith(".gz") && !name.endsWith(".GZ") ) {
		name = name + ".gz";
	    }
	    OutputStream os = new GZIPOutputStream(new FileOutputStream(name));
	    return new OutputStreamWriter(os);
	}
	else return new FileWriter(name);
    }

    public static Writer open(File file, boolean compress)
	throws IOException {
	return open(file.getPath(), compress);
    }
}
