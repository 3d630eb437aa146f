/*
 * Renders a forum column macro by looking up the data item type named by the "column" parameter,
 * resolving that type's formatter and a format id, and filling a Velocity template with the type
 * name, the resolved format and a heading. A missing or unknown column, or a format the formatter
 * does not predefine, ends in a MacroExecutionException with a localized message. The macro takes
 * no body and renders inline.
 */
package com.zaldaria.confluence.forums.view.macros.column.generic;

import com.zaldaria.confluence.forums.model.datatypes.DataItemType;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeFormatter;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeManager;
import com.zaldaria.confluence.forums.view.macros.AbstractForumMacro;
import com.zaldaria.confluence.forums.view.macros.aggregator.MacroServiceAggregator;
import com.zaldaria.confluence.forums.view.macros.velocity.builder.VelocityContextBuilder;
import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;

import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;

public class GenericColumnMacro extends AbstractForumMacro {
    private DataTypeManager dataTypeManager;

    public GenericColumnMacro(@Qualifier("licensingSupport") LicensingSupport licensingSupport,
                              MacroServiceAggregator macroServiceAggregator,
                              DataTypeManager dataTypeManager) {
        super(licensingSupport, macroServiceAggregator);
        this.dataTypeManager = dataTypeManager;
    }

    @Override
    protected String getRenderedTemplateLocation() {
        return "forum/templates/vm/rest-forum-column-macro.vm";
    }

    @Override
    public String executeInternal(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        // "column" is required and is checked before any lookup, so the data type manager is never
        // asked for a null name.
        String columnName = parameters.get("column");
        if (columnName == null) {
            throw new MacroExecutionException(getText("com.zaldaria.forums.genericcolumn.column.required"));
        }

        DataItemType dataItemType = dataTypeManager.getDataItemType(columnName);
        if (dataItemType == null) {
            throw new MacroExecutionException(getText("com.zaldaria.forums.genericcolumn.column.invalid", columnName));
        }

        // The formatter may be null; then the format stays as given (possibly null) and the check
        // below fails, which raises the invalid-formatter error.
        DataTypeFormatter formatter = dataTypeManager.getDataTypeFormatter(dataItemType.getFormatterName());
        String format = parameters.get("format");
        // Only an omitted format falls back to the formatter's default id; an explicit but unknown
        // id is kept and rejected below.
        if(format == null && formatter != null){
            format = formatter.getDefaultFormatId();
        }

        if (formatter != null && formatter.hasPredefinedFormat(format)) {

            String heading = parameters.get("heading");
            if(heading == null){
                // Without a "heading" parameter, the type's default heading is used as an i18n key
                // and translated.
                heading = getText(dataItemType.getDefaultHeading());
            }

            // When the formatter names a web resource, it is required before rendering so the page
            // loads it alongside the column.
            if(formatter.getResourceKey() != null) {
                getWebResourceManager().requireResource(formatter.getResourceKey());
            }

            VelocityContextBuilder contextBuilder = VelocityContextBuilder.contextBuilder()
                    .put("datatype", dataItemType.getName())
                    .put("format", formatter.getFormatFor(format))
                    .put("heading", heading);
            return resolveTemplate(getRenderedTemplateLocation()).withContext(contextBuilder);

        } else {
            // Reached when there is no formatter or the format id is not predefined; the message
            // receives the format id, which may be null, and the column name.
            throw new MacroExecutionException(getText("com.zaldaria.confluence.restforum.columnmacro.invalid.formatter", format, columnName));
        }
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }
}
