package com.solsavia.helplib;

import android.content.Context;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills the caller's list with one AppFaq per <Faq> element nested in <FaqList>.
 */
public class AppFaqParser extends DefaultHandler {
	private static final String TAG = AppFaqParser.class.getSimpleName();
	private ArrayList<AppFaq> faqList = null;
	private boolean inFaqList = false;
	private boolean inFaq = false;
	private AppFaq currentItem;

	public AppFaqParser(Context context, ArrayList<AppFaq> faqs) {
		// The list is kept by reference and filled in place, so the caller sees results without a
		// return value.
		faqList = faqs;
	}

	@Override
	public void startDocument() throws SAXException {
		// Clears the shared list at document start, so a re-parse replaces entries instead of
		// appending.
		faqList.clear();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if (localName.equals("FaqList")) {
			inFaqList = true;
		} else if (localName.equals("Faq") && inFaqList) {
			inFaq = true;
			/** Create a new AppFaq object when the <Faq> tag is found. */
			currentItem = new AppFaq();
			// The question and answer come from attributes; a missing attribute leaves that field
			// null.
			currentItem.setQuestion(attributes.getValue("question"));
			currentItem.setAnswer(attributes.getValue("answer"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (localName.equals("FaqList")) {
			inFaqList = false;
		} else if (localName.equals("Faq") && inFaqList) {
			/** Store the AppFaq object constructed to the list. */
			faqList.add(currentItem);
			// Cleared after storing so the next <Faq> starts from a fresh object.
			currentItem = null;
			inFaq = false;
		}
	}

	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {

		/**
		 * Get the character content of an element in between element start and
		 * end tags.
		 */
		String chars = new String(ch, start, length);
		chars.trim();
	}

}
