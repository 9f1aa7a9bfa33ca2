/*
 * SAX handler that turns a changelog XML document into AppUpdate objects and appends them to a
 * list supplied by the caller. Three flags track nesting: a Release counts only inside a
 * Changelog, and a Change counts only inside a Release. The attributes of each Release become the
 * entry's fields, and the text inside its Change elements becomes feature lines. An entry joins
 * the list only when its Release end tag arrives.
 */
package com.solsavia.aboutlib;

import android.content.Context;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ChangelogParser extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================
    private static final String TAG = ChangelogParser.class.getSimpleName();
    /**
     * Non-null only between a Release start tag and its end tag.
     */
    private AppUpdate currentItem;
	private ArrayList<AppUpdate> updateList = null;
	private boolean inChangelog = false;
	private boolean inRelease = false;
	private boolean inChange = false;

	// ===========================================================
	// Constructors
	// ===========================================================
	public ChangelogParser(Context context, ArrayList<AppUpdate> updates) {
		this.updateList = updates;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startDocument() throws SAXException {
		// Clearing the list here means the caller's list holds only this document's releases,
		// whatever it held before.
		this.updateList.clear();
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (localName.equals("Changelog")) {
			this.inChangelog = true;
		} else if (localName.equals("Release") && this.inChangelog) {
			this.inRelease = true;
			this.currentItem = new AppUpdate();
			// A missing attribute yields null from getValue, so a field can be null instead of the
			// empty-string default.
			this.currentItem.setDate(atts.getValue("date"));
			this.currentItem.setVersion(atts.getValue("version"));
			this.currentItem.setVersionCode(atts.getValue("versioncode"));
			this.currentItem.setSummary(atts.getValue("summary"));
			this.currentItem.setLink(atts.getValue("link"));
		} else if (localName.equals("Change") && this.inChangelog && this.inRelease) {
			this.inChange = true;
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (localName.equals("Changelog")) {
			this.inChangelog = false;
		} else if (localName.equals("Release") && this.inChangelog) {
			// A Release outside a Changelog is ignored at both start and end, so a null item is
			// never added.
			this.updateList.add(this.currentItem);
			this.currentItem = null;
			this.inRelease = false;
		} else if (localName.equals("Change") && this.inChangelog && this.inRelease) {
			this.inChange = false;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
        // Trimming drops whitespace between tags. Each call that still holds text while inside a
        // Change adds its own feature line.
        String chars = new String(ch, start, length);
        chars = chars.trim();
		if (this.inChange) {
			if (chars.length() > 0)
				currentItem.addFeature(chars);
		}
	}
}
