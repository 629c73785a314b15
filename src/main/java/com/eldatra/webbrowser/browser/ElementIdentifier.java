package com.eldatra.webbrowser.browser;

import java.util.List;

/**
 * Identifies an element of a document for Matcher: its type, id, name and fragments of its HTML.
 * Each is null until set, and a null one is not compared.
 */
public class ElementIdentifier
{

	public ElementType getElementType()
	{
		return m_elementType;
	}

	public void setElementType(ElementType elementType)
	{
		m_elementType = elementType;
	}

	public String getId()
	{
		return m_id;
	}

	public void setId(String id)
	{
		m_id = id;
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	/**
	 * @return the Strings that must all appear in the element's decoded outer HTML
	 */
	public List getHtmlTextFragments()
	{
		return m_htmlTextFragments;
	}

	public void setHtmlTextFragments(List htmlTextFragments)
	{
		// The list is kept as given, not copied, so later changes to it show through
		// getHtmlTextFragments.
		m_htmlTextFragments = htmlTextFragments;
	}

	private ElementType m_elementType;
	private String m_id;
	private String m_name;
	private List m_htmlTextFragments;

}
