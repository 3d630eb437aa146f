package com.zaldaria.confluence.forums.view.macros.column;

import com.zaldaria.confluence.forums.model.datatypes.DataTypeManager;
import com.zaldaria.confluence.forums.view.macros.aggregator.MacroServiceAggregator;
import com.zaldaria.confluence.support.LicensingSupport;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Macro class for the 'title' column macro. Loads a template and dispatches data.
 * 
 */
public class PageTitleColumnMacro extends AbstractColumnMacro {

	/**
	 * Constructor for abstract data item column macro
	 * 
	 * @param licensingSupport
	 * @param macroServiceAggregator
	 * @param dataTypeManager
	 */
	public PageTitleColumnMacro(@Qualifier("licensingSupport") LicensingSupport licensingSupport, MacroServiceAggregator macroServiceAggregator,
			DataTypeManager dataTypeManager) {
		// The data item name below drives the type, formatter and default heading lookups in
		// AbstractColumnMacro.
		super(licensingSupport, macroServiceAggregator, dataTypeManager);
	}

	/**
	 * Return the data item name for this class
	 */
	@Override
	protected String getDataItemName() {
		// This is used as the DataTypeManager lookup key and sent to the template as "datatype".
		// It must name a registered data item for the formatter to be found.
		return "title";
	}

}
