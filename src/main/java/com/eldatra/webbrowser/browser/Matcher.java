/*
 * Decides whether a live HTML element, read through OLE automation properties, fits an
 * ElementIdentifier. Criteria are checked in a fixed order: tag, id, name, then text fragments in
 * the outer HTML. A null criterion is skipped, and the first failed check ends the test. The
 * anchor, form and input methods all delegate to the same generic check.
 */
package com.eldatra.webbrowser.browser;

import com.eldatra.common.util.misc.EncodeUtil;
import com.eldatra.common.util.misc.RegExps;
import com.eldatra.other.swt.ole.OleAutomationUtils;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.swt.ole.win32.OleAutomation;

public class Matcher
{

	/**
	 * Tag names match ignoring case, while id and name must match exactly, case included. For an
	 * identifier of type INPUT and name "q", an element with tagName "input" passes the tag check,
	 * but one named "Q" fails.
	 */
	public boolean elementMatches(OleAutomation htmlElement, ElementIdentifier elementIdentifier)
	{
		boolean matches = true;

		ElementType elementType = elementIdentifier.getElementType();
		if (elementType != null)
		{
			String value = OleAutomationUtils.getPropertyString(htmlElement, "tagName");
			String identifier = elementType.getHtmlTag();
			matches = valueEqualsIdentifier(value, identifier, true);
		}

		if (matches)
		{
			String identifier = elementIdentifier.getId();
			if (identifier != null)
			{
				String value = OleAutomationUtils.getPropertyString(htmlElement, "id");
				matches = valueEqualsIdentifier(value, identifier);
			}
		}

		if (matches)
		{
			String identifier = elementIdentifier.getName();
			if (identifier != null)
			{
				String value = OleAutomationUtils.getPropertyString(htmlElement, "name");
				matches = valueEqualsIdentifier(value, identifier);
			}
		}

		if (matches)
		{
			List textFragments = elementIdentifier.getHtmlTextFragments();
			// Every fragment must appear somewhere in the element's decoded outer HTML; the order
			// of fragments and their positions are not checked.
			if (textFragments != null && !textFragments.isEmpty())
			{
				Iterator iter = textFragments.iterator();
				String html = getDecodedHtml(htmlElement);
				while (iter.hasNext() && matches)
				{
					String textFragment = (String) iter.next();
					// StringUtils.contains returns false when either argument is null, so a null
					// fragment in the list makes the match fail.
					if (!StringUtils.contains(html, textFragment))
					{
						matches = false;
					}
				}
			}
		}

		return matches;
	}

	public boolean anchorMatches(OleAutomation anchor, AnchorIdentifier anchorIdentifier)
	{
		// Check if the element matches what the AnchorIdentifier specified
		return elementMatches(anchor, anchorIdentifier);
	}

	public boolean formMatches(OleAutomation form, FormIdentifier formIdentifier)
	{
		return elementMatches(form, formIdentifier);
	}

	public boolean inputMatches(OleAutomation input, InputIdentifier inputIdentifier)
	{
		return elementMatches(input, inputIdentifier);
	}

	private boolean valueEqualsIdentifier(String value, String identifier)
	{
		return valueEqualsIdentifier(value, identifier, false);
	}

	private boolean valueEqualsIdentifier(String value, String identifier, boolean ignoreCase)
	{
		return valueMatchesIdentifier(value, identifier, false, ignoreCase);
	}

	private boolean valueMatchesIdentifierPattern(String value, String identifierPattern)
	{
		return valueMatchesIdentifier(value, identifierPattern, true, false);
	}

	private boolean valueMatchesIdentifier(String value, String identifier, boolean regExpressionMatch, boolean ignoreCase)
	{
		boolean matches;

		// A null identifier always matches, even when the element has no value for that property.
		if (identifier == null)
		{
			// Assume match because identifier was left blank
			matches = true;
		}
		else if (value == null)
		{
			// Identifier was specified and value is not.
			matches = false;
		}
		else if (regExpressionMatch)
		{
			matches = RegExps.contains(value, identifier);
		}
		else if (ignoreCase)
		{
			matches = value.equalsIgnoreCase(identifier);
		}
		else
		{
			matches = value.equals(identifier);
		}

		return matches;
	}

	private String getDecodedHtml(OleAutomation htmlElement)
	{
		// Fragments are compared against outerHTML after it passes through EncodeUtil.decodeHtml,
		// not against the raw markup.
		String html = OleAutomationUtils.getPropertyString(htmlElement, "outerHTML");
		return EncodeUtil.decodeHtml(html, false);
	}

	private static final Logger s_logger =
			Logger.getLogger(Matcher.class);


}
