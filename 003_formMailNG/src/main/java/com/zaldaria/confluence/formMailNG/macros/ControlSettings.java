/*
 * Parses and checks the parameters shared by the input, select and textarea macros, and turns them
 * into an HTML attribute string. The constructor does all checking up front, so a missing name or
 * an unknown data type or validator fails the macro with a MacroException before any markup is
 * built. getHTML then only reads the stored fields. The id, name and CSS values pass through
 * ValidationUtils.makeAttributeSafe, while dataType and validation are accepted only if they
 * appear in ValidationUtils' allowed sets.
 */
package com.zaldaria.confluence.formMailNG.macros;

import com.zaldaria.confluence.formMailNG.ValidationUtils;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.util.TextUtils;

import java.util.Map;

public class ControlSettings {

	private String id;
	private String name;
	private String cssClass;
	private String cssStyle;
	private String dataType;
	private String validation;
	private boolean required;
	private boolean disabled;

	/**
	 * Name is the only mandatory parameter. An unset dataType becomes "String" before the
	 * membership check, so leaving it out never fails.
	 */
	public ControlSettings( Map params) throws MacroException {
		String id = (String) params.get("id");
		this.id = ValidationUtils.makeAttributeSafe( id);
		String name = (String) params.get("name");
		if( !TextUtils.stringSet(name))
			throw new MacroException( "You must provide a 'name' for this field.");
		this.name = ValidationUtils.makeAttributeSafe( name);
		String cssClass = (String) params.get("cssClass");
		this.cssClass = ValidationUtils.makeAttributeSafe( cssClass);
		String cssStyle = (String) params.get("cssStyle");
		this.cssStyle = ValidationUtils.makeAttributeSafe( cssStyle);
		this.dataType = (String) params.get("dataType");
		if( !TextUtils.stringSet( this.dataType))
			this.dataType = "String";
		if( !ValidationUtils.dataTypes.contains( this.dataType))
			throw new MacroException( "You must ommit or provide a valid 'dataType' for this field: " + ValidationUtils.getConcatString( ValidationUtils.dataTypes));
		this.validation = (String) params.get("validation");
		// Validation is optional: only a value that is set is checked against the allowed
		// validators, and an unset one is left out of the HTML.
		if( TextUtils.stringSet(this.validation) && !ValidationUtils.validators.contains( this.validation))
			throw new MacroException( "You must ommit or provide a valid 'validation' for this field: " + ValidationUtils.getConcatString( ValidationUtils.validators));
		String requiredString = (String) params.get("required");
		// Only the exact string "true" enables required or disabled; "TRUE" or "yes" leave them
		// false.
		this.required = "true".equals( requiredString);
		String disabledString = (String) params.get("disabled");
		this.disabled = "true".equals( disabledString);
	}

	public String getId() { return this.id; }
	public String getName() { return this.name; }
	public String getCssClass() { return this.cssClass; }
	public String getCssStyle() { return this.cssStyle; }
	public String getDataType() { return this.dataType; }
	public String getValidation() { return this.validation; }
	public boolean isRequired() { return this.required; }

	/**
	 * Always emits name and dataType, then adds each optional attribute only when it is set. For
	 * example, name=email with required=true gives name="email" dataType="String" required="true".
	 * The result has no leading or trailing space, so callers add their own separators.
	 */
	public String getHTML() {
		StringBuffer sb = new StringBuffer();
		sb.append( "name=\"").append( this.name).append( "\" dataType=\"").append( this.dataType).append( "\"");
		if( TextUtils.stringSet( this.id))
			sb.append( " id=\"").append( this.id).append( "\"");
		if( TextUtils.stringSet( this.cssClass))
			sb.append( " class=\"").append( this.cssClass).append( "\"");
		if( TextUtils.stringSet( this.cssStyle))
			sb.append( " style=\"").append( this.cssStyle).append( "\"");
		if( TextUtils.stringSet( this.validation)) {
			sb.append( " validation=\"").append( this.validation).append( "\"");
		}
		if( this.required)
			sb.append( " required=\"true\"");
		if( this.disabled)
			sb.append( " disabled=\"true\"");
		return sb.toString();
	}

}
