package com.almezo.util;

import java.util.ArrayList;

public class AlmezoXml {
	
	
	/**
	 * Extract the relevant String value from an XML string for a given node type or attribute 
	 * 
	 * Example: given "<valid>true</valid>" will return "true" when ("valid", "<valid>true</valid>") is passed in
	 * 
	 * @param nodeOrAttr the element name
	 * @param xmlString the XML to search
	 * @return the trimmed element content, or an empty string if the element is absent
	 */
	public static String extractElementFromXml(String nodeOrAttr, String xmlString) {
		String startTag = "<" + nodeOrAttr + ">";
		String endTag = "</" + nodeOrAttr + ">";

		// Only the first occurrence is read, and only the plain form with no attributes; the end
		// tag must follow it.
		if (!xmlString.contains(startTag)) {
			return "";
		}

		// Take relevant substring
		String relevantSubstring = xmlString.substring(xmlString.indexOf(startTag));
		// For example ("valid", "x<valid> true </valid>y") gives "true".
		String value = relevantSubstring.substring(0, relevantSubstring.indexOf(endTag));       
		value = value.replace(startTag, "");
		value = value.replace(endTag, "");
		value = value.trim();

		return value;
	}


	/**
	 * Given a known node type, returns a list of all nodes and their attributes as strings
	 * 
	 * @return the list of node strings
	 */
	public static ArrayList<String> extractNodesFromXml(String nodeType, String xmlString) {
		String remainingString = xmlString;
		ArrayList<String> objects = new ArrayList<String>();
		String startStr = "";
		String endStr = "";
		String singleStr = "";		
				
		startStr = "<" + nodeType + ">";
		endStr = "</" + nodeType + ">";
		singleStr = "<" + nodeType + "/>";
		
		
		// Each pass removes the found node from remainingString, so the loop ends once none are
		// left.
		while (remainingString.contains(startStr) || remainingString.contains(endStr) || remainingString.contains(singleStr)) {
			// get the next object
			int beginIndex;
			int endIndex;
			int singleIndex;
						
			// The prefix without ">" also matches tags with attributes, and a self-closing form is
			// added as just the tag text.
			beginIndex = indexOfTagStart(remainingString, "<" + nodeType);
			endIndex = remainingString.indexOf(endStr);
			singleIndex = remainingString.indexOf(singleStr);
			
			if (singleIndex == beginIndex) 
			{
				objects.add(singleStr);
				remainingString = remainingString.replaceFirst(singleStr, "");
			} else 
			{
				objects.add(remainingString.substring(beginIndex, endIndex+endStr.length()));
			
				remainingString = remainingString.substring(0, beginIndex) + remainingString.substring(endIndex+endStr.length());				
			}
			
		}

		return objects;
	}

	private static int indexOfTagStart(String s, String prefix) {
		int i = s.indexOf(prefix);
		while (i >= 0 && i + prefix.length() < s.length()) {
			char c = s.charAt(i + prefix.length());
			if (c == '>' || c == '/' || Character.isWhitespace(c)) {
				return i;
			}
			i = s.indexOf(prefix, i + 1);
		}
		return i;
	}
	
	
		
}
