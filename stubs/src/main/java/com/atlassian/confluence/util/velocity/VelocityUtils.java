// Stand-in for the host: renders Velocity templates from the class path, and Velocity text.
package com.atlassian.confluence.util.velocity;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

public class VelocityUtils {
    private static VelocityEngine engine;

    public static synchronized VelocityEngine getEngine() {
        if (engine == null) {
            Properties props = new Properties();
            props.setProperty("resource.loader", "class");
            props.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            props.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
            props.setProperty("velocimacro.library", "host/macros.vm");
            engine = new VelocityEngine();
            try {
                engine.init(props);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return engine;
    }

    public static String getRenderedTemplate(String templateName, Map context) {
        StringWriter writer = new StringWriter();
        try {
            getEngine().mergeTemplate(templateName, "UTF-8", new VelocityContext(context), writer);
        } catch (Exception e) {
            throw new RuntimeException("Unable to render " + templateName + ": " + e.getMessage(), e);
        }
        return writer.toString();
    }

    public static String getRenderedContent(String templateContent, Map context) {
        StringWriter writer = new StringWriter();
        try {
            getEngine().evaluate(new VelocityContext(context), writer, "content", templateContent);
        } catch (Exception e) {
            throw new RuntimeException("Unable to render content: " + e.getMessage(), e);
        }
        return writer.toString();
    }
}
