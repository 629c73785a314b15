/*
 * Fixed set of element kinds, compared by identity, each carrying the HTML tag name that Matcher
 * compares case-insensitively against an element's tagName.
 */
package com.eldatra.webbrowser.browser;

public class ElementType
{

	public static final ElementType ANCHOR = new ElementType("A");
	public static final ElementType INPUT = new ElementType("INPUT");
	public static final ElementType FORM = new ElementType("FORM");

	private ElementType(String htmlTag)
	{
		m_htmlTag = htmlTag;
	}

	public String getHtmlTag()
	{
		return m_htmlTag;
	}

	public String toString()
	{
		return getHtmlTag();
	}

	private final String m_htmlTag;

}
