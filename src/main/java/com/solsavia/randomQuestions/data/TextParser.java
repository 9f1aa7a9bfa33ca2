package com.solsavia.randomQuestions.data;

import android.content.Context;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the question list into Text items and reports each one as it is added.
 */
public class TextParser extends DefaultHandler {

    private static final String TAG = TextParser.class.getSimpleName();

    private ArrayList<Text> textList = null;
    private TextLoaded textLoaded;
    private Text currentItem;
    private StringBuilder currentText;

    private boolean inQuestionList = false;
    private boolean inQuestion = false;

    /**
     * Results are added to the caller's list in place; the list is not cleared first.
     */
    public TextParser(Context context, ArrayList<Text> texts, TextLoaded loaded) {
        textList = texts;
        textLoaded = loaded;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        if (localName.equals("QuestionList")) {
            inQuestionList = true;
        } else if (localName.equals("Question") && inQuestionList) {
            inQuestion = true;
            currentItem = new Text();
            currentText = new StringBuilder();
            // The time is in milliseconds; without the attribute the Text keeps its -1.
            String time = attributes.getValue("time");
            if (time != null) {
                // A non-numeric time throws NumberFormatException and stops the parse.
                currentItem.time = Long.parseLong(time);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (localName.equals("QuestionList")) {
            inQuestionList = false;
        } else if (localName.equals("Question") && inQuestionList) {
            // Surrounding whitespace is trimmed; inner line breaks are kept.
            currentItem.text = currentText.toString().trim();
            // The item is added before its index is set, because the index is the list size
            // including this item. With two texts already in the list, the next one gets 3.
            textList.add(currentItem);
            // The index is the question's 1-based number in the list.
            currentItem.index = textList.size();
            // This is called on the parsing thread, once per question, in document order.
            textLoaded.onTextLoaded(currentItem.index);
            currentItem = null;
            // Text outside a Question, including whitespace between Questions, is dropped.
            inQuestion = false;
        }
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        // The text of one element can arrive in several calls, so it is collected until the end
        // tag.
        if (inQuestion) {
            currentText.append(ch, start, length);
        }
    }

    /**
     * Told the number of each question as it is added.
     */
    public interface TextLoaded {
        void onTextLoaded(int index);
    }
}
