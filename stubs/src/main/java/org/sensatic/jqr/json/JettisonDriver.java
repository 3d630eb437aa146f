// Stand-in for outside code that isn't served: an XStream driver that reads and writes JSON. It hands
// every call on to XStream's own Jettison driver.
package org.sensatic.jqr.json;

import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class JettisonDriver implements HierarchicalStreamDriver {
    private final JettisonMappedXmlDriver driver = new JettisonMappedXmlDriver();

    public HierarchicalStreamReader createReader(Reader in) {
        return driver.createReader(in);
    }

    public HierarchicalStreamReader createReader(InputStream in) {
        return driver.createReader(in);
    }

    public HierarchicalStreamWriter createWriter(Writer out) {
        return driver.createWriter(out);
    }

    public HierarchicalStreamWriter createWriter(OutputStream out) {
        return driver.createWriter(out);
    }
}
