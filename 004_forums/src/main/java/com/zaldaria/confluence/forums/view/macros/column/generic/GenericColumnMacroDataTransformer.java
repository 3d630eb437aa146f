/*
 * Injects column metadata into JavaScript as it is served: in each transformed resource, every
 * quoted literal matching MARKER is replaced with JSON describing all data item types the
 * DataTypeManager returns. Each type becomes a Column keyed by its name, with a localized display
 * name, its translated default heading, and a map from each predefined format id to a localized
 * format name. The URL builder adds no query parameters, and the columns are rebuilt on every
 * transform call. If serialization fails, the resource text is returned unchanged and the error is
 * logged.
 */
package com.zaldaria.confluence.forums.view.macros.column.generic;

import com.zaldaria.confluence.forums.model.datatypes.DataItemType;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeFormatter;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeManager;
import com.zaldaria.confluence.forums.model.datatypes.PredefinedFormat;
import com.zaldaria.confluence.forums.view.macros.column.generic.model.Column;
import com.zaldaria.confluence.forums.view.macros.column.generic.model.Columns;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.transformer.CharSequenceDownloadableResource;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.webresource.api.transformer.TransformerParameters;
import com.atlassian.webresource.spi.transformer.TransformerUrlBuilder;
import com.atlassian.webresource.spi.transformer.UrlReadingWebResourceTransformer;
import com.atlassian.webresource.spi.transformer.WebResourceTransformerFactory;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericColumnMacroDataTransformer implements WebResourceTransformerFactory {
    /**
     * The pattern includes the surrounding single or double quotes, so the whole string literal is
     * swapped for a JSON object rather than landing inside quotes.
     */
    public final static String MARKER = "['\"]com.adaptavist.forums:column.data['\"]";
    /**
     * Prefixes for i18n keys; a type name or format id is appended to form the full key.
     */
    private final static String COLUMN_NAME = "com.zaldaria.forum.generic.columnname.";
    private final static String FORMATTER_NAME = "com.zaldaria.forum.generic.formattername.";
    private final Logger log = LoggerFactory.getLogger(getClass());

    private final DataTypeManager dataTypeManager;
    private final I18nResolver i18nResolver;
    
    public GenericColumnMacroDataTransformer(DataTypeManager dataTypeManager, @ComponentImport I18nResolver i18nResolver) {
        this.dataTypeManager = dataTypeManager;
        this.i18nResolver = i18nResolver;
    }

    /**
     * Looks up prefix plus name; when the result still begins with the prefix, as an untranslated
     * key echoed back does, the raw name is used instead, so a format id "short" with no
     * translation is shown as "short".
     */
    private String getText(String prefix, String name){
        String columnName = i18nResolver.getText(prefix + name);
        if(columnName.startsWith(prefix)){
            columnName = name;
        }
        return columnName;
    }

    private Map<String, String> getFormatterMap(DataTypeFormatter formatter){
        Map<String, String> fomatterMap = new HashMap<>();
        // A null formatter gives an empty map, so the column still serializes with an empty
        // formatters object.
        if(formatter == null){
            return fomatterMap;
        }
        for(PredefinedFormat predefinedFormat: formatter.getPredefinedFormats()) {
            fomatterMap.put(predefinedFormat.getId(), getText(FORMATTER_NAME, predefinedFormat.getId()));
        }

        return fomatterMap;
    }

    private Columns convertToColumns(Collection<DataItemType> dataItemTypes){
        Map<String, Column> columns = new HashMap<>();
        for(DataItemType dataItemType: dataItemTypes){

            DataTypeFormatter formatter = dataTypeManager.getDataTypeFormatter(dataItemType.getFormatterName());

            Column column = new Column(
                getText(COLUMN_NAME, dataItemType.getName()),
                i18nResolver.getText(dataItemType.getDefaultHeading()),
                getFormatterMap(formatter)
            );

            // Keyed by the raw type name; if two types share a name, the later one replaces the
            // earlier.
            columns.put(dataItemType.getName(), column);
        }

        return new Columns(columns);
    }

    @Override
    public TransformerUrlBuilder makeUrlBuilder(TransformerParameters transformerParameters) {
        // No query parameters are contributed, so nothing about the column data varies the
        // resource URL.
        return urlBuilder -> {};
    }

    @Override
    public UrlReadingWebResourceTransformer makeResourceTransformer(TransformerParameters transformerParameters) {
        return (transformableResource, queryParams) -> new CharSequenceDownloadableResource(transformableResource.nextResource()) {
            @Override
            protected CharSequence transform(CharSequence charSequence) {
                // Built fresh on each call, so the JSON reflects the data types present at
                // transform time.
                Columns columns = convertToColumns(dataTypeManager.getDataItemTypes());

                try {
                    ObjectMapper mapper = new ObjectMapper();
                    // Field visibility lets Jackson see the private fields directly, and allowing
                    // empty beans stops an object with nothing to write from failing
                    // serialization.
                    mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
                    mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
                    String jsonString = mapper.writer().writeValueAsString(columns);
                    String scriptContents = charSequence.toString();

                    // quoteReplacement is needed because JSON text can contain "$" or "\", which
                    // replaceAll would otherwise read as group references or escapes.
                    return scriptContents.replaceAll(MARKER, Matcher.quoteReplacement(jsonString));
                } catch (IOException e) {
                    // Returning the untouched input keeps the script loadable, with the marker
                    // left in place.
                    log.error("Failed to serialise server list: {},", e.getMessage(), e);
                    return charSequence;
                }
            }
        };
    }

}
