/*
 * Holds the description of one display field, built from the attributes of a field element, and
 * turns a value into text through its mask according to its type.
 */
package com.meldaria.util;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FieldInfo implements Serializable {

	private String name; 
	private String label;
	private String type;
	private String mask;
	private String formvariable;
	private String attribImg;
	private String attribTd;
	
	/**
	 * Shared by all instances; formatValue locks each formatter before applying a pattern, because
	 * these formatters keep mutable state.
	 */
	private static DecimalFormat numFormater = new DecimalFormat();
	private static SimpleDateFormat datFormater = new SimpleDateFormat();
	private static StringFormat stringFormater = new StringFormat();
	
	public FieldInfo(String name, String label, String type, String mask, String formvariable,String attribImg, String attribTd) {
		this.name = name;
		this.label = label;
		this.type = type;
		this.mask = mask;
		this.formvariable = formvariable;
		this.attribImg = attribImg;
		this.attribTd = attribTd;
	}

	public String toString() {
		return 
		"name=" + name +
		",label=" + label + 
		",type=" + type + 
		",mask=" + mask +
		",formvariable=" + formvariable + 
		",attribImg=" + attribImg + 
		",attribTd=" + attribTd; 
	}
	public String getLabel() {
		return label;
	}
	public String getMask() {
		return mask;
	}
	public String getName() {
		return name;
	}
	
	
	public String getFormVariable() {
		return formvariable;
	}

	public String getType() {
		return type;
	}
	
	public String formatValue(Object value)
	{
		String result = null;
		// A null value gives an empty string, and a missing or empty mask gives plain toString,
		// both before type is read.
		if (value == null)
		{
			return "";
		}		
		if (mask == null || mask.length() == 0)
		{
			return value.toString();
		}		
		// Type must be Date, BigDecimal or String; any other type with a mask returns null.
		if (type.equals("Date"))
		{
			synchronized (datFormater)
			{
				datFormater.applyPattern(mask);
				result = datFormater.format((Date) value);
			}
		}
		else if (type.equals("BigDecimal"))
		{
			synchronized (numFormater)
			{
				// The pattern is reapplied on every call because the formatter is shared; for
				// example, mask #,##0.00 turns 1234.5 into 1,234.50 in an English locale.
				numFormater.applyPattern(mask);
				result = numFormater.format(value);
			}
		}
		else if (type.equals("String"))
		{
			synchronized (stringFormater)
			{
				try
				{
					stringFormater.setPattern(mask);
					result = stringFormater.format(value.toString());
				}
				catch (Exception e)
				{
					e.printStackTrace();
					result = value.toString();
				}
			}
		}
		return result;
	}

	public String getAttribImg() {
		return attribImg;
	}
	
	public String getAttribTd() {
		return attribTd;
	}

}
