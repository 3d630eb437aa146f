package com.zaldaria.confluence.forums.view.macros;

import com.zaldaria.confluence.forums.ForumConstants;
import com.zaldaria.confluence.forums.view.macros.aggregator.MacroServiceAggregator;
import com.zaldaria.confluence.forums.view.macros.velocity.builder.VelocityContextBuilder;
import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Show a summary of all topics in a forum or space.
 * 
 */
public class RestTopicSummaryMacro extends AbstractSummaryMacro {

	/**
	 * These names are public and double as Velocity context keys. StatusColumnMacro declares its
	 * own copy of "activityIndicatorThreshold", so renaming the parameter means changing both.
	 */
	public static final String PARAM_SHOW_FORUM = "showForum";
	public static final String PARAM_SHOW_STATUS = "showStatus";
	public static final String PARAM_STICKY_ON_TOP = "sortStickyOnTop";
	public static final String PARAM_ACTIVITY_THRESHOLD = "activityIndicatorThreshold";
	public static final String PARAM_PAGE_SIZE = "pageSize";

	private static final String TOPIC_SUMMARY_MACRO_TEMPLATE = "forum/templates/vm/rest-topic-summary.vm";

	/**
	 * Constructor to initialise dependency
	 * 
	 * @param licensingSupport
	 * @param macroServiceAggregator
	 * @param xhtmlContent
	 */
	public RestTopicSummaryMacro(@Qualifier("licensingSupport") LicensingSupport licensingSupport, MacroServiceAggregator macroServiceAggregator,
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
		return TOPIC_SUMMARY_MACRO_TEMPLATE;
	}

	/**
	 * Get the extra parameters from the macro call and add to the dispatch context
	 * 
	 * @param parameters
	 *            The name-value pairs passed at the macro call
	 * @param builder
	 *            The Velocity context builder
	 */

	@Override
	protected void addSpecificParams(Map<String, String> parameters, VelocityContextBuilder builder) {
		// Get data from user entered values
		String defaultHeading = getText("com.zaldaria.confluence.resttopicsummary.first.column.default.header");
		String tableHeading = getParam("tableHeading", parameters, defaultHeading);
		// Without a pageSize parameter, 20 topics are used per page.
		int pageSize = getIntParam(PARAM_PAGE_SIZE, parameters, 20);
		// recurse, showAuthor, showStatus and sortStickyOnTop default to true, and only showForum
		// defaults to false.
		boolean bRecurse = getBooleanParam("recurse", parameters, true);
		boolean bShowForum = getBooleanParam(PARAM_SHOW_FORUM, parameters, false);
		boolean bShowAuthor = getBooleanParam("showAuthor", parameters, true);
		boolean bShowStatus = getBooleanParam(PARAM_SHOW_STATUS, parameters, true);
		boolean bSortStickyOnTop = getBooleanParam(PARAM_STICKY_ON_TOP, parameters, true);
		// The default comes from ForumConstants.Value.FIFTY, the same constant StatusColumnMacro
		// uses, so both macros agree when the parameter is omitted.
		int iActivityThreshold = getIntParam(PARAM_ACTIVITY_THRESHOLD, parameters, ForumConstants.Value.FIFTY);
		// Where a parameter constant exists it is reused as the context key, so the template sees
		// the same name the macro call uses.
		builder.put("recurse", bRecurse).put(PARAM_PAGE_SIZE, pageSize).put("tableHeading", tableHeading)
				.put("showAuthor", bShowAuthor).put(PARAM_SHOW_FORUM, bShowForum).put(PARAM_SHOW_STATUS, bShowStatus)
				.put(PARAM_STICKY_ON_TOP, bSortStickyOnTop).put(PARAM_ACTIVITY_THRESHOLD, iActivityThreshold);
	}

	/**
	 * Default mode for this macro
	 */
	@Override
	protected String getDefaultMode() {
		// Topics default to "space" mode, unlike the forum summary's "page".
		return "space";
	}

}
