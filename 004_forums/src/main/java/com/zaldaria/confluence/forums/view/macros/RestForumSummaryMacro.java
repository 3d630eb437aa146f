package com.zaldaria.confluence.forums.view.macros;

import com.zaldaria.confluence.forums.view.macros.aggregator.MacroServiceAggregator;
import com.zaldaria.confluence.forums.view.macros.velocity.builder.VelocityContextBuilder;
import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Show a summary of all forums in a space
 * 
 */
public class RestForumSummaryMacro extends AbstractSummaryMacro {

	/**
	 * The keys put into the Velocity context in addSpecificParams are the names this template
	 * sees, so renaming a key means changing the template as well.
	 */
	private static final String FORUM_SUMMARY_MACRO_TEMPLATE = "forum/templates/vm/rest-forum-summary.vm";

	/**
	 * Constructor to initialise dependency
	 * 
	 * @param licensingSupport
	 * @param macroServiceAggregator
	 * @param xhtmlContent
	 */
	public RestForumSummaryMacro(@Qualifier("licensingSupport") LicensingSupport licensingSupport, MacroServiceAggregator macroServiceAggregator,
			XhtmlContent xhtmlContent) {
		super(licensingSupport, macroServiceAggregator, xhtmlContent);
	}

	/**
	 * Get the path to the Velocity template file for the summary
	 * 
	 * @return The path (relative to the base template folder)
	 */
	@Override
	protected String getRenderedTemplateLocation() {
		return FORUM_SUMMARY_MACRO_TEMPLATE;
	}

	/**
	 * Get the parameters from the macro call
	 * 
	 * @param parameters
	 *            The name-value pairs passed at the macro call
	 * @param contextBuilder
	 *            The Velocity context builder
	 */
	@Override
	protected void addSpecificParams(Map<String, String> parameters, VelocityContextBuilder contextBuilder) {
		// Get data from user entered values
		String defaultHeading = getText("com.zaldaria.confluence.restforumsummary.first.column.default.header");
		// When the macro call gives no tableHeading, the heading falls back to the localised
		// default text looked up just above.
		String tableHeading = getParam("tableHeading", parameters, defaultHeading);
		String sortBy = getParam("sortBy", parameters);
		// Both flags default to false here. The topic summary defaults recurse and showAuthor to
		// true, so copying parameter handling between the two changes behaviour.
		boolean recurse = getBooleanParam("recurse", parameters, false);
		boolean showAuthor = getBooleanParam("showAuthor", parameters, false);

		contextBuilder.put("recurse", recurse).put("tableHeading", tableHeading).put("showAuthor", showAuthor)
				.put("sortBy", sortBy);
	}

	/**
	 * Define the default mode of the data source
	 * 
	 * @return The default mode
	 */
	@Override
	protected String getDefaultMode() {
		// The forum summary starts in "page" mode, while the topic summary starts in "space" mode.
		return "page";
	}

}
