package com.zaldaria.confluence.forums.model.datatypes;

import java.util.Set;

/**
 * Formats are addressed as "formatterName:formatId", and each formatter's template resource as
 * "pluginKey:formatterName-resource".
 */
public interface DataTypeFormatter {

	/**
	 * First argument is the plugin key, second the formatter name.
	 */
	public static final String RESOURCE_KEY = "%s:%s-resource";
	/**
	 * First argument is the formatter name, second the format id.
	 */
	public static final String FORMAT_FULL_PATH = "%s:%s";

	String getFormatterName();

	String getDefaultFormatId();

	Set<PredefinedFormat> getPredefinedFormats();

	boolean hasPredefinedFormat(String formatId);

	boolean hasPredefinedFormat(PredefinedFormat format);

	/**
	 * Get the default format name or format id for given formatter name
	 * @return e.g. "FormatterName:PredefinedOption"
	 */
	String getDefaultFormat();

	/**
	 * Get format name or format id for given formatter name
	 *
	 * @param formatId pre-defined constant format id
	 * @return e.g. "FormatterName:PredefinedOption"
	 */
	String getFormatFor(String formatId);

	/**
	 * Get format name or format id for given formatter name
	 *
	 * @param format pre-defined constant format
	 * @return e.g. "FormatterName:PredefinedOption"
	 */
	String getFormatFor(PredefinedFormat format);

	/**
	 * Get the soy template resource to load to render this formatter with given name e.g.
	 *
	 * @return e.g. "PluginName:name-resource"
	 */
	String getResourceKey();
}
