/*
 * Message objects expose three same-index arrays of tag, XML placement and field type, and read or
 * set each field by its tag.
 */
package com.pelvaro.xml.rt;

public interface XmlMessage
{
	public String[] getXmlTag();

	public int[] getXmlType();

	public int[] getFieldType();

	public boolean setField(String tag, int val);

	public boolean setField(String tag, boolean val);

	public boolean setField(String tag, Object val);

	public int getIntField(String tag);

	public int[] getIntArrayField(String tag);

	public boolean getBooleanField(String tag);

	public Object getObjectField(String tag);

}
