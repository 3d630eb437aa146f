package com.zaldaria.confluence.forums.view.macros.column;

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

/**
 * Provide base functionality for all column output macros
 * 
 */
public abstract class AbstractColumnMacro extends AbstractForumMacro {

	/**
	 * This is the template shared by every column macro. A subclass needing another layout
	 * overrides getRenderedTemplateLocation.
	 */
	public static final String REST_FORUM_COLUMN_MACRO_TEMPLATE = "forum/templates/vm/rest-forum-column-macro.vm";

	// Macro parameter names
	public static final String PARAM_DATATYPE = "datatype";
	public static final String PARAM_HEADING = "heading";
	public static final String PARAM_FORMAT = "format";

	private DataTypeManager dataTypeManager;

	// Cached copies
	private DataItemType dataItemType;
	/**
	 * Filled lazily by getDefaultFormat and never cleared, so an instance keeps the format id
	 * found on its first lookup.
	 */
	private String defaultFormat;
	private String defaultHeading;

	/**
	 * Constructor for abstract data item column macro
	 * 
	 * @param licensingSupport
	 * @param macroServiceAggregator
	 * @param dataTypeManager
	 */
	public AbstractColumnMacro(@Qualifier("licensingSupport") LicensingSupport licensingSupport, MacroServiceAggregator macroServiceAggregator,
			DataTypeManager dataTypeManager) {
		super(licensingSupport, macroServiceAggregator);
		this.dataTypeManager = dataTypeManager;
	}

	/**
	 * Do the work for this macro
	 * 
	 * @param parameters
	 *            The name-value pairs passed to the macro
	 * @param body
	 *            The body content of the macro
	 * @param context
	 *            The conversion context
	 * @return The macro output string
	 */
	@Override
	public String executeInternal(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
		// Get parameters
		DataItemType dataType = getDataItemType();
		// Each of these falls back to the data type's default when the call omits the parameter,
		// and the defaults need the data item type loaded first.
		String format = getFormatParam(parameters);
		String heading = getHeadingParam(parameters);

		// Check for valid formatter name
		DataTypeFormatter formatter = dataTypeManager.getDataTypeFormatter(dataType.getFormatterName());
		// Rendering stops with a MacroExecutionException naming the format and data item if no
		// formatter is registered or it has no predefined format by that name. The null test must
		// come first because the formatter is dereferenced below.
		if (formatter == null || !formatter.hasPredefinedFormat(format)) {
			throw new MacroExecutionException(getText("com.zaldaria.confluence.restforum.columnmacro.invalid.formatter", format,
					getDataItemName()));
		}

		// Add module to page if necessary
		if (formatter.getResourceKey() != null) {
			// Only formatters with a resource key pull a web resource onto the page. A null key
			// means there is nothing extra to load.
			getWebResourceManager().requireResource(formatter.getResourceKey());
		}

		// Set up the Velocity dispatch context
		VelocityContextBuilder builder = VelocityContextBuilder.contextBuilder().put(PARAM_DATATYPE, getDataItemName())
				.put(PARAM_FORMAT, formatter.getFormatFor(format)).put(PARAM_HEADING, heading);
		// The hook runs after datatype, the resolved format string and heading are in the builder.
		// Subclasses such as StatusColumnMacro use it to add their own keys.
		addMoreParamsToContext(parameters, builder);

		// Resolve the velocity template and return its output
		return resolveTemplate(getRenderedTemplateLocation()).withContext(builder);
	}

	/**
	 * Derived classes should implement this to add their own Velocity context data
	 * 
	 * @param parameters
	 * @param contextBuilder
	 */
	protected void addMoreParamsToContext(Map<String, String> parameters, VelocityContextBuilder contextBuilder) {
		// By default do nothing
	}

	/**
	 * Derived classes must supply the data item name
	 * 
	 * @return The data item name
	 */
	protected abstract String getDataItemName();

	/**
	 * Get the path to the Velocity template file for this macro
	 * 
	 * @return The path (relative to the base template folder)
	 */
	@Override
	protected String getRenderedTemplateLocation() {
		return REST_FORUM_COLUMN_MACRO_TEMPLATE;
	}

	/**
	 * Get the name of the default format for this data type (requires loaded data item type)
	 * 
	 * @return The default format id
	 */
	protected String getDefaultFormat() {
		// The first call resolves the formatter from the data item type and keeps its default
		// format id. Later calls return the cached id without asking DataTypeManager again.
		if (defaultFormat == null) {
			String FormatterName = getDataItemType().getFormatterName();
			DataTypeFormatter formatter = dataTypeManager.getDataTypeFormatter(FormatterName);
			if (formatter != null) {
				defaultFormat = formatter.getDefaultFormatId();
			}
		}
		return defaultFormat;
	}

	/**
	 * Get the name of the default heading for this column heading (requires loaded data item type)
	 * 
	 * @return The default heading text
	 */
	protected String getDefaultHeading() {
		// This is not cached. The data type supplies an i18n key, and getText resolves it on every
		// call.
		return getText(getDataItemType().getDefaultHeading());
	}

	/**
	 * Get the format string to use for this macro from the parameters
	 * 
	 * @param parameters
	 *            The macro parameters
	 * @return The format string
	 */
	protected String getFormatParam(Map<String, String> parameters) {
		// An explicit format parameter always wins. Only when hasParam reports it absent is the
		// data type default used.
		if (hasParam(PARAM_FORMAT, parameters)) {
			return getParam(PARAM_FORMAT, parameters);
		} else {
			return getDefaultFormat();
		}
	}

	/**
	 * Get the headed string to use for this macro
	 * 
	 * @param parameters
	 *            The macro parameters
	 * @return The heading string
	 */
	protected String getHeadingParam(Map<String, String> parameters) {
		// An explicit heading always wins over the localised default heading.
		if (hasParam(PARAM_HEADING, parameters)) {
			return getParam(PARAM_HEADING, parameters);
		} else {
			return getDefaultHeading();
		}
	}

	/**
	 * Get the data item type curren loaded to this instance. Caches the instance after first load.
	 * 
	 * @return Data item type
	 */
	protected DataItemType getDataItemType() {
		// Only a non-null result is kept, so a failed lookup is repeated on the next call.
		if (dataItemType == null) {
			dataItemType = dataTypeManager.getDataItemType(getDataItemName());
		}
		return dataItemType;
	}

	/**
	 * Get the body type for this macro
	 */
	public Macro.BodyType getBodyType() {
		// Column macros take no body
		return Macro.BodyType.NONE;
	}

	/**
	 * Get the output type for this macro
	 */
	public Macro.OutputType getOutputType() {
		// Column macros render inline and take no body.
		return Macro.OutputType.INLINE;
	}

}
