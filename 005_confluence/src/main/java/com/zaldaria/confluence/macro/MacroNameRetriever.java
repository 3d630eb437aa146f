/*
 * At Spring initialisation, reads the plugin descriptor from the class path, parses it as XML, and
 * maps each xhtml-macro element's simple class name to its name attribute; getMacroNames exposes
 * that map. If the resource is missing, the error is logged at debug level and the previous map,
 * initially empty, stays in place. A parse failure stores whatever was collected before it. The
 * map and the descriptor file name are static and shared by every instance, so
 * setPluginDescriptorFileName affects loading only if it is called before afterPropertiesSet runs.
 */
package com.zaldaria.confluence.macro;

import com.atlassian.core.util.ClassLoaderUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Component
public class MacroNameRetriever implements InitializingBean {

    private static final Logger LOG = LoggerFactory.getLogger(MacroNameRetriever.class);

    /**
     * Replaced as a whole by setMacroNames and returned as is, so callers see the live map rather
     * than a copy.
     */
    private static Map<String, String> MACRO_NAMES = new HashMap<>();

    private static String PLUGIN_DESCRIPTOR_FILE_NAME = "atlassian-plugin.xml";

    @Override
    public void afterPropertiesSet() {
        initialiseMacroNames();
    }

    private void initialiseMacroNames() {
        try {
            setMacroNames(extractMacroNames(getResourceContent(PLUGIN_DESCRIPTOR_FILE_NAME)));
        } catch (final IOException e) {
            LOG.debug("Zaldaria Analytics unable to retrieve macro names from " + "atlassian-plugin.xml" +
                    ", analytic data on macro usage will not be recorded.", e);
        }
    }

    private Map<String, String> extractMacroNames(final String resourceContent) {
        final Map<String, String> macroNamesToReturn = new HashMap<>();
        final DocumentBuilderFactory documentBuilderFactory = getDocumentBuilderFactory();
        try {
            final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            final InputSource inputSource = new InputSource(new StringReader(resourceContent));
            final Document document = documentBuilder.parse(inputSource);
            // The root element's direct children are the descriptor entries.
            final NodeList childNodes = document.getDocumentElement().getChildNodes();

            for (int i = 0; i < childNodes.getLength(); i++) {
                // Text and comment nodes between elements have a null local name, so the null
                // check must come before equals.
                if (childNodes.item(i).getLocalName() != null && childNodes.item(i).getLocalName().equals("xhtml-macro")) {
                    final NamedNodeMap attributes = childNodes.item(i).getAttributes();
                    // Both variables start as the attribute names themselves and serve as "not
                    // found yet" markers until the real values replace them.
                    String macroClassNameAttribute = "class";
                    String macroNameAttribute = "name";

                    for (int j = 0; j < attributes.getLength(); j++) {
                        if (attributes.item(j).getLocalName().equals(macroClassNameAttribute)) {
                            macroClassNameAttribute = attributes.item(j).getNodeValue();
                            // Keeps the text after the last dot, e.g. com.x.MyMacro becomes
                            // MyMacro; with no dot, lastIndexOf gives -1, so the whole value is
                            // kept.
                            macroClassNameAttribute = macroClassNameAttribute.substring(macroClassNameAttribute.lastIndexOf(".") + 1);
                        }
                        if (attributes.item(j).getLocalName().equals(macroNameAttribute)) {
                            macroNameAttribute = attributes.item(j).getNodeValue();
                        }

                        // Records the pair once both are found, e.g. MyMacro to my-macro; an
                        // element lacking either attribute adds nothing, and a repeated simple
                        // class name overwrites the earlier entry.
                        if (!macroClassNameAttribute.equals("class") && !macroNameAttribute.equals("name")) {
                            macroNamesToReturn.put(macroClassNameAttribute, macroNameAttribute);
                            break;
                        }
                    }
                }
            }
        } catch (final ParserConfigurationException | SAXException | IOException e) {
            // Returns the entries collected before the failure, which is an empty map if parsing
            // itself failed.
            LOG.debug("Zaldaria Analytics unable to parse " + PLUGIN_DESCRIPTOR_FILE_NAME + ", analytic data for macro viewed will not be recorded.", e);
        }

        return macroNamesToReturn;
    }

    private DocumentBuilderFactory getDocumentBuilderFactory() {
        final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getLocalName to return element and attribute names,
        // which the extraction compares against.
        documentBuilderFactory.setNamespaceAware(true);
        documentBuilderFactory.setValidating(true);
        documentBuilderFactory.setXIncludeAware(true);
        // Do not resolve external entities
        try {
            // If the parser rejects these features, the failure is only logged and parsing goes
            // ahead with the parser's defaults.
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (final ParserConfigurationException e) {
            LOG.debug("XML parser does not support disabling external entities", e);
        }
        return documentBuilderFactory;
    }

    private String getResourceContent(final String resource) throws IOException {
        final InputStream inputStream = ClassLoaderUtils.getResourceAsStream(resource, null);
        // A missing resource becomes an IOException, so initialiseMacroNames logs it and skips
        // loading.
        if (inputStream == null) {
            throw new IOException(resource + " not found on the class path");
        }
        final StringWriter stringWriter = new StringWriter();
        try {
            // Decodes with the platform default charset; the finally block closes the stream even
            // if copying fails.
            IOUtils.copy(inputStream, stringWriter, Charset.defaultCharset());
        } finally {
            inputStream.close();
        }
        return stringWriter.toString();
    }

    private static void setMacroNames(final Map<String, String> macroNames) {
        MACRO_NAMES = macroNames;
    }

    public static Map<String, String> getMacroNames() {
        return MACRO_NAMES;
    }

    public static void setPluginDescriptorFileName(String pluginDescriptorFileName) {
        PLUGIN_DESCRIPTOR_FILE_NAME = pluginDescriptorFileName;
    }

    public static String getPluginDescriptorFileName() {
        return PLUGIN_DESCRIPTOR_FILE_NAME;
    }
}
