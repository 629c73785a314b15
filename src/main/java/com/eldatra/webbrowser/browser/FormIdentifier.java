package com.eldatra.webbrowser.browser;

/**
 * Identifier fixed to the FORM element type, with an optional action value.
 */
public class FormIdentifier extends ElementIdentifier
{

	public FormIdentifier()
	{
		setElementType(ElementType.FORM);
	}

	/**
	 * Sets the form action.
	 *
	 * @param action      the form action to search for; can be null
	 *
	 */
	public void setAction(String action)
	{
		m_action = action;
	}

	/**
	 * Returns the form action.
	 *
	 * @return      the form action to search for; can be null
	 */
	public String getAction()
	{
		return m_action;
	}




	/**
	 * Stored here, but Matcher does not compare it against the element.
	 */
	private String m_action;

}
