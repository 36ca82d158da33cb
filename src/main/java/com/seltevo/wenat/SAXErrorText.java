package com.seltevo.wenat;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds one ErrorText per itemTag element: code from its keyTag child, text from
 * its textTag child, both trimmed. Tags are matched on qName, so a parser that is not
 * namespace-aware works.
 */
public class SAXErrorText extends DefaultHandler {
    private final String itemTag;
    private final String keyTag;
    private final String textTag;
    private final List<ErrorText> list_errors = new ArrayList<ErrorText>();
    private final StringBuilder chars = new StringBuilder();
    private ErrorText current;

    public SAXErrorText(String itemTag, String keyTag, String textTag) {
        this.itemTag = itemTag;
        this.keyTag = keyTag;
        this.textTag = textTag;
    }

    public List<ErrorText> getList_errors() {
        return list_errors;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals(itemTag)) {
            current = new ErrorText();
        }
        chars.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        chars.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (current == null) {
            return;
        }
        if (qName.equals(keyTag)) {
            current.setCode(chars.toString().trim());
        } else if (qName.equals(textTag)) {
            current.setText(chars.toString().trim());
        } else if (qName.equals(itemTag)) {
            list_errors.add(current);
            current = null;
        }
    }
}
