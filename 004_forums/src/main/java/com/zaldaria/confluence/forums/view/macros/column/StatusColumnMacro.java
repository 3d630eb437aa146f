package com.zaldaria.confluence.forums.view.macros.column;

import com.zaldaria.confluence.forums.ForumConstants;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeManager;
import com.zaldaria.confluence.forums.view.macros.aggregator.MacroServiceAggregator;
import com.zaldaria.confluence.forums.view.macros.velocity.builder.VelocityContextBuilder;
import com.zaldaria.confluence.support.LicensingSupport;

import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Macro class for the 'status' column macro. Loads a template and dispatches data.
 * 
 */
public class StatusColumnMacro extends AbstractColumnMacro {

	// Extra parameters
	public static final String PARAM_ACTIVITY_THRESHOLD = "activityIndicatorThreshold";

	/**
	 * Constructor for abstract data item column macro
	 * 
	 * @param licensingSupport
	 * @param macroServiceAggregator
	 * @param dataTypeManager
	 */
	public StatusColumnMacro(@Qualifier("licensingSupport") LicensingSupport licensingSupport, MacroServiceAggregator macroServiceAggregator,
			DataTypeManager dataTypeManager) {
		// This is the only column macro that adds an extra context value. Its
		// activityIndicatorThreshold defaults to ForumConstants.Value.FIFTY, the same default
		// RestTopicSummaryMacro uses, so a status column and a topic summary agree when the
		// parameter is omitted.
		super(licensingSupport, macroServiceAggregator, dataTypeManager);
	}

	/**
	 * Add the activity indicator threshold to the Velocity context
	 * 
	 * @param parameters
	 * @param contextBuilder
	 */
	@Override
	protected void addMoreParamsToContext(Map<String, String> parameters, VelocityContextBuilder contextBuilder) {

		// Get the activity indicator threshold
		int iActivityThreshold = getIntParam(PARAM_ACTIVITY_THRESHOLD, parameters, ForumConstants.Value.FIFTY);

		// Bind to the Velocity context
		contextBuilder.put(PARAM_ACTIVITY_THRESHOLD, iActivityThreshold);
	}

	/**
	 * Return the data item name for this class
	 */
	@Override
	protected String getDataItemName() {
		// This is the lookup key for DataTypeManager and the "datatype" context value. It must
		// name a registered data item for the formatter lookup in executeInternal to work.
		return "status";
	}
}
