package com.zaldaria.confluence.formMailNG.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One form control's value. dataType names the value that is set: "String" valueString, "int"
 * valuePInt, "long" valuePLong, "Boolean" valueBoolean, "boolean" valuePBoolean, "Date" valueDate.
 * The setters are for the browser's request, which fills the bean.
 */
public class FormField implements Serializable {
	private String name;
	private String dataType;
	private String valueString;
	private int valuePInt;
	private long valuePLong;
	private Boolean valueBoolean;
	private boolean valuePBoolean;
	private Date valueDate;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getValueString() {
		return valueString;
	}

	public void setValueString(String valueString) {
		this.valueString = valueString;
	}

	public int getValuePInt() {
		return valuePInt;
	}

	public void setValuePInt(int valuePInt) {
		this.valuePInt = valuePInt;
	}

	public long getValuePLong() {
		return valuePLong;
	}

	public void setValuePLong(long valuePLong) {
		this.valuePLong = valuePLong;
	}

	public Boolean getValueBoolean() {
		return valueBoolean;
	}

	public void setValueBoolean(Boolean valueBoolean) {
		this.valueBoolean = valueBoolean;
	}

	public boolean getValuePBoolean() {
		return valuePBoolean;
	}

	public void setValuePBoolean(boolean valuePBoolean) {
		this.valuePBoolean = valuePBoolean;
	}

	public Date getValueDate() {
		return valueDate;
	}

	public void setValueDate(Date valueDate) {
		this.valueDate = valueDate;
	}
}
