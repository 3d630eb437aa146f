package com.zaldaria.confluence.builder;

import com.thoughtworks.xstream.alias.ClassMapper;
import com.thoughtworks.xstream.converters.ErrorWriter;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Reflection converter that reads objects stored by other versions of the builder. An element
 * naming a field the class does not have (a field removed or renamed since) is skipped instead of
 * failing the whole read, so that field keeps the value the class gives it.
 */
public class BestGuessReflectionConverter extends ReflectionConverter {
    private static final Logger log = Logger.getLogger(BestGuessReflectionConverter.class);

    public BestGuessReflectionConverter(ClassMapper classMapper, ReflectionProvider reflectionProvider) {
        super(classMapper, reflectionProvider);
    }

    public Object doUnmarshal(Object result, HierarchicalStreamReader reader, UnmarshallingContext context) {
        return super.doUnmarshal(result, new KnownFieldsReader(reader, result.getClass()), context);
    }

    /**
     * Whether an element of this name can be read into the class: a field of that (aliased) name
     * or an implicit collection.
     */
    private boolean isKnown(Class type, String nodeName) {
        return mapper.getImplicitCollectionDefForFieldName(type, nodeName) != null
                || reflectionProvider.fieldDefinedInClass(mapper.realMember(type, nodeName), type);
    }

    /**
     * Hands on the reader, but hides the unknown child elements of the object being read. To find
     * them it looks ahead: hasMoreChildren moves down into the next known child, and the following
     * moveDown just takes that step as done.
     */
    private class KnownFieldsReader implements HierarchicalStreamReader {
        private final HierarchicalStreamReader reader;
        private final Class type;
        private int depth = 0;
        private boolean peeked = false;

        KnownFieldsReader(HierarchicalStreamReader reader, Class type) {
            this.reader = reader;
            this.type = type;
        }

        public boolean hasMoreChildren() {
            if (depth != 0) {
                return reader.hasMoreChildren();
            }
            if (peeked) {
                return true;
            }
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                if (isKnown(type, reader.getNodeName())) {
                    peeked = true;
                    return true;
                }
                log.debug("Skipping element '" + reader.getNodeName() + "': no such field in " + type.getName());
                reader.moveUp();
            }
            return false;
        }

        public void moveDown() {
            if (depth == 0 && peeked) {
                peeked = false;
            } else {
                reader.moveDown();
            }
            depth++;
        }

        public void moveUp() {
            reader.moveUp();
            depth--;
        }

        public String getNodeName() {
            return reader.getNodeName();
        }

        public String getValue() {
            return reader.getValue();
        }

        public String getAttribute(String name) {
            return reader.getAttribute(name);
        }

        public String getAttribute(int index) {
            return reader.getAttribute(index);
        }

        public int getAttributeCount() {
            return reader.getAttributeCount();
        }

        public String getAttributeName(int index) {
            return reader.getAttributeName(index);
        }

        public Iterator getAttributeNames() {
            return reader.getAttributeNames();
        }

        public void appendErrors(ErrorWriter errorWriter) {
            reader.appendErrors(errorWriter);
        }

        public void close() {
            reader.close();
        }

        public HierarchicalStreamReader underlyingReader() {
            return reader.underlyingReader();
        }
    }
}
