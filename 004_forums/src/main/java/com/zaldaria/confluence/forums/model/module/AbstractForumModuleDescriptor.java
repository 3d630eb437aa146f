package com.zaldaria.confluence.forums.model.module;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.Element;
import com.atlassian.plugin.module.ModuleFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

/**
 * Base support for creation and handling of forum module descriptors.
 */
abstract public class AbstractForumModuleDescriptor extends AbstractModuleDescriptor<Void> {

	/**
	 * This attribute name holds the module key on the descriptor element and on its child elements
	 * alike.
	 */
	private static final String KEY = "key";

	/**
	 * Constructor.
	 *
	 * @param moduleFactory module factory
	 */
	public AbstractForumModuleDescriptor(ModuleFactory moduleFactory) {
		super(moduleFactory);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void init(@Nonnull Plugin plugin, @Nonnull Element element) throws PluginParseException {
		super.init(plugin, element);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public Void getModule() {
		// Descriptors of this kind only read their configuration from XML in init, so there is no
		// module object to hand out.
		return null;
	}

	/**
	 * @param element element
	 * @throws PluginParseException throws plugin parser exception when key for this module element not specified
	 */
	protected void assertKeyPresent(Element element) {
		// A missing key and an empty key fail alike. A whitespace-only key passes this check.
		if (StringUtils.isEmpty(getElementKey(element)))
			throw new PluginParseException("Module key must be specified for '" + getElementTag(element) + "'!");
	}

	/**
	 * @param parent parent element from which the child element is extracted
	 * @param childName name of child element
	 * @throws PluginParseException throws plugin parser exception when child with given name is missing
	 */
	protected void assertChildElementPresent(Element parent, String childName) {
		// Only proves that at least one child with this name exists. The children's contents are
		// checked separately.
		if (getChildElement(parent, childName) == null)
			throw new PluginParseException("Child element '" + childName + "' missing for module key '" + getElementKey(parent) + "'!");
	}

	/**
	 * @param element element on which the attribute check is done
	 * @param attrName attribute name
	 * @throws PluginParseException throws plugin parser exception when attribute with given name is missing
	 */
	protected void assertAttributePresent(Element element, String attrName) {
		// A missing or empty attribute fails. A whitespace-only value passes this check.
		if (StringUtils.isEmpty(getAttribute(element, attrName)))
			throw new PluginParseException("'" + attrName + "' missing for module key '" + getElementKey(element) + "'!");
	}

	/**
	 * @param element element
	 * @return module key for this module element (the value of the KEY constant)
	 */
	protected String getElementKey(Element element) {
		return getAttribute(element, KEY);
	}

	/**
	 * @param element element to get the attribute value from
	 * @param attrName attribute name
	 * @return value of attribute stored on given element with the name {@code attrName}
	 */
	protected String getAttribute(Element element, String attrName) {
		// A null element yields null, so the assert methods report a missing value instead of
		// throwing NullPointerException.
		return element != null ? element.attributeValue(attrName) : null;
	}

	/**
	 * @param element element to get the attribute value from
	 * @param attrName attribute name
	 * @param defaultValue default value returned if the attribute is not set in {@code element}
	 * @return value of attribute stored on given element with the name {@code attrName} as an boolean
	 */
	protected boolean getBooleanAttribute(Element element, String attrName, boolean defaultValue) {
		String value = getAttribute(element, attrName);
		// A blank or missing value gives the default. Any other text except "true" (in any case)
		// gives false, so "yes" becomes false.
		return (StringUtils.isBlank(value)) ? defaultValue : Boolean.valueOf(value);
	}

	/**
	 * @param element element to get the attribute value from
	 * @param attrName attribute name
	 * @return value of attribute stored on given element with the name {@code attrName} as an list of Strings
	 */
	protected List<String> getListAttribute(Element element, String attrName) {
		String values = getAttribute(element, attrName);
		if (StringUtils.isNotBlank(values)) {
			// Splits on a comma or semicolon and trims spaces around each separator. For example,
			// "a, b;c" gives [a, b, c]. Trailing empty entries are dropped, and the returned list
			// has a fixed size.
			return Arrays.asList(values.split("\\s*[,;]\\s*"));
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * @param element element to get the tag from
	 * @return element tag.
	 */
	protected String getElementTag(Element element) {
		return element != null ? element.getName() : null;
	}

	/**
	 * @param parent parent element from which the child element is extracted
	 * @param name name of the searched child element
	 * @return child element with name {@code name}
	 */
	protected Element getChildElement(Element parent, String name) {
		return parent != null ? parent.element(name) : null;
	}

	/**
	 * @param parent parent element from which the child elements are extracted
	 * @param name name of the searched child elements
	 * @return child elements with name {@code name}
	 */
	protected List<Element> getChildElements(Element parent, String name) {
		// A null parent gives an empty list, so callers can loop over the result without a null
		// check.
		return parent != null ? parent.elements(name) : Collections.emptyList();
	}

}
