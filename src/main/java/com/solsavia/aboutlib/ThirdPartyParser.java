/*
 * SAX handler that reads a third-party credits XML document into two lists supplied by the caller.
 * One list holds ThirdPartyLibrary entries and the other holds AppTranslator entries, and each
 * entry is built only from its element's attributes. Both kinds of element count only inside a
 * ThirdPartyList element. Each entry is created at its start tag and appended at its end tag.
 * Element text plays no part in the results.
 */
package com.solsavia.aboutlib;

import android.content.Context;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ThirdPartyParser extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================
    private static final String TAG = ThirdPartyParser.class.getSimpleName();
	private AppTranslator currentTranslatorItem;
	private ThirdPartyLibrary currentThirdPartyLibItem;
	/**
	 * Both lists belong to the caller. This handler empties them when a document starts and then
	 * only appends to them.
	 */
	private ArrayList<AppTranslator> translatorList = null;
	private ArrayList<ThirdPartyLibrary> thirdPartyList = null;
	private boolean inThirdPartyList = false;
	private boolean inThirdPartyLib = false;
	private boolean inTranslator = false;

	// ===========================================================
	// Constructors
	// ===========================================================
	public ThirdPartyParser(Context context, ArrayList<AppTranslator> translators, ArrayList<ThirdPartyLibrary> thirdPartyLibs) {
		this.translatorList = translators;
		this.thirdPartyList = thirdPartyLibs;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startDocument() throws SAXException {
		// Both lists are cleared so they reflect only the document being parsed.
		this.translatorList.clear();
		this.thirdPartyList.clear();
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (localName.equals("ThirdPartyList")) {
			this.inThirdPartyList = true;
		} else if (localName.equals("ThirdPartyLibrary") && this.inThirdPartyList) {
			this.inThirdPartyLib = true;
			this.currentThirdPartyLibItem = new ThirdPartyLibrary();
			this.currentThirdPartyLibItem.setAuthor(atts.getValue("author"));
			this.currentThirdPartyLibItem.setName(atts.getValue("name"));
			this.currentThirdPartyLibItem.setLink(atts.getValue("link"));
			this.currentThirdPartyLibItem.setLicenseLink(atts.getValue("licenselink"));
		} else if (localName.equals("Translator") && this.inThirdPartyList) {
			this.inTranslator = true;
			this.currentTranslatorItem = new AppTranslator();
			this.currentTranslatorItem.setName(atts.getValue("name"));
			this.currentTranslatorItem.setLanguage(atts.getValue("language"));
			this.currentTranslatorItem.setLink(atts.getValue("link"));
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (localName.equals("ThirdPartyList")) {
			this.inThirdPartyList = false;
		} else if (localName.equals("ThirdPartyLibrary") && this.inThirdPartyList) {
			// The same ThirdPartyList check as in startElement keeps an outside element from
			// adding a null entry here.
			this.thirdPartyList.add(this.currentThirdPartyLibItem);
			this.currentThirdPartyLibItem = null;
			this.inThirdPartyLib = false;
		} else if (localName.equals("Translator") && this.inThirdPartyList) {
			this.translatorList.add(this.currentTranslatorItem);
			this.currentTranslatorItem = null;
			this.inTranslator = false;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
        String chars = new String(ch, start, length);
        chars.trim();
	}
}
