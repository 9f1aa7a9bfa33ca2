/*
 * A SAX handler that fills the caller's list with one AppFaq per Faq element nested in a FaqList.
 * The question and answer come from the element's attributes, not its text. Elements are matched
 * by localName, and Faq elements outside a FaqList are ignored.
 */
package com.solsavia.aboutlib;

import android.content.Context;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the faq list.
 */
public class AppFaqParser extends DefaultHandler {

    private ArrayList<AppFaq> faqList = null;
    private AppFaq currentItem;

    private boolean inFaqList = false;
    private boolean inFaq = false;

    private static final String TAG = AppFaqParser.class.getSimpleName();

    public AppFaqParser(Context context, ArrayList<AppFaq> faqs) {
        // Keeps the caller's list, which the parse fills in place.
        faqList = faqs;
    }

    @Override
    public void startDocument() throws SAXException {
        // Clear list before populating
        faqList.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        if (localName.equals("FaqList")) {
            inFaqList = true;
        } else if (localName.equals("Faq") && inFaqList) {
            inFaq = true;
            currentItem = new AppFaq();
            // A missing attribute makes getValue return null, which replaces the empty-string
            // default.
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
            // The item is added only when its element closes, so a Faq cut off before its end tag
            // is not added.
            faqList.add(currentItem);
            currentItem = null;
            inFaq = false;
        }
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        String chars = (new String(ch, start, length));
        chars = chars.trim();
    }
}
