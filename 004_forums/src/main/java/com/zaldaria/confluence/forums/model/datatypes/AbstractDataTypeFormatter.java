package com.zaldaria.confluence.forums.model.datatypes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Provides basic implementation for DataTypeFormatter.
 *
 * An inheritor provides the formatter name, a default format and zero or more pre-defined formats;
 * resource key and format paths are derived from these.
 */
public abstract class AbstractDataTypeFormatter implements DataTypeFormatter {

	private final String resourceKey;
	private final PredefinedFormat defaultFormat;
	private final String defaultFormatFullPath;
	private final Map<String, PredefinedFormat> predefinedFormats;

	/**
	 * getFormatterName() is called here, before subclass fields are set, so it must not read
	 * subclass instance state. It must also return a constant, as the key and path are cached.
	 * defaultFormat must be non-null. It is not added to the predefined map unless it is also
	 * passed in predefinedFormats.
	 */
	protected AbstractDataTypeFormatter(final PredefinedFormat defaultFormat, final PredefinedFormat... predefinedFormats) {
		this.resourceKey = getFormatterResourceKey();
		this.defaultFormat = defaultFormat;
		this.defaultFormatFullPath = getFormatFullPath(defaultFormat.getId());
		this.predefinedFormats = toMap(predefinedFormats);
	}

	@Override
	public String getDefaultFormatId() {
		return defaultFormat.getId();
	}

	@Override
	public Set<PredefinedFormat> getPredefinedFormats() {
		// Returns a new set each call; changes to it do not reach this formatter.
		return new HashSet<>(predefinedFormats.values());
	}

	@Override
	public boolean hasPredefinedFormat(final String formatId) {
		return predefinedFormats.containsKey(formatId);
	}

	@Override
	public boolean hasPredefinedFormat(final PredefinedFormat format) {
		return format != null && predefinedFormats.containsKey(format.getId());
	}

	/**
	 * Get the default format name or format id for given formatter name
	 * @return e.g. "FormatterName:PredefinedOption"
	 */
	@Override
	public String getDefaultFormat() {
		return defaultFormatFullPath;
	}

	/**
	 * Get format name or format id for given formatter name
	 *
	 * @param formatId pre-defined constant format id
	 * @return e.g. "FormatterName:PredefinedOption"
	 */
	@Override
	public String getFormatFor(final String formatId) {
		// A null id yields null, not a path. Other ids are not checked against the predefined
		// formats.
		return formatId == null ? null : getFormatFullPath(formatId);
	}

	/**
	 * Get format name or format id for given formatter name
	 *
	 * @param format pre-defined constant format
	 * @return e.g. "FormatterName:PredefinedOption"
	 */
	@Override
	public String getFormatFor(final PredefinedFormat format) {
		return  format == null ? null : getFormatFullPath(format.getId());
	}

	/**
	 * Get the soy template resource to load to render this formatter with given name e.g.
	 *
	 * @return e.g. "PluginName:name-resource"
	 */
	@Override
	public String getResourceKey() {
		return resourceKey;
	}

	private String getFormatFullPath(final String formatId) {
		// With formatter name "FormatterName" and id "friendly" this gives
		// "FormatterName:friendly".
		return String.format(FORMAT_FULL_PATH, getFormatterName(), formatId);
	}

	private String getFormatterResourceKey() {
		// This gives "com.zaldaria.confluence.forums:FormatterName-resource".
		return String.format(RESOURCE_KEY, "com.zaldaria.confluence.forums", getFormatterName());
	}

	/**
	 * Keyed by id; if two formats share an id, the later one wins.
	 */
	private Map<String, PredefinedFormat> toMap(final PredefinedFormat... predefinedFormats) {
		Map<String, PredefinedFormat> formatMap = new HashMap<>(predefinedFormats.length);
		for (PredefinedFormat format : predefinedFormats) {
			formatMap.put(format.getId(), format);
		}
		return formatMap;
	}
}
