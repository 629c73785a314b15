/*
 * An ElementIdentifier preset to match only INPUT elements.
 */
package com.eldatra.webbrowser.browser;

public class InputIdentifier extends ElementIdentifier
{

	public InputIdentifier()
	{
		setElementType(ElementType.INPUT);
	}
}
