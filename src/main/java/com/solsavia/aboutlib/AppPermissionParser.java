/*
 * Fills a caller's list with AppPermission items during a SAX parse. startDocument empties the
 * list, a Permission start tag inside a PermissionList builds an item from its attributes, and the
 * matching end tag appends it. The inPermissionList flag ties these callbacks together, so
 * Permission elements elsewhere are ignored.
 */
package com.solsavia.aboutlib;

import android.content.Context;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the permission list.
 */
public class AppPermissionParser extends DefaultHandler {

    private ArrayList<AppPermission> permissionList = null;
    private AppPermission currentItem;

    private boolean inPermissionList = false;

    private static final String TAG = AppPermissionParser.class.getSimpleName();

    public AppPermissionParser(Context context, ArrayList<AppPermission> permissions) {
        // The list is the caller's own and is filled in place; the context is not kept.
        permissionList = permissions;
    }

    @Override
    public void startDocument() throws SAXException {
        // Clear list before populating
        permissionList.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        // A Permission element counts only inside a PermissionList.
        if (localName.equals("PermissionList")) {
            inPermissionList = true;
        } else if (localName.equals("Permission") && inPermissionList) {
            currentItem = new AppPermission();
            // Attributes.getValue returns null for a missing attribute, and that null replaces the
            // empty-string default.
            currentItem.setName(attributes.getValue("name"));
            currentItem.setDescription(attributes.getValue("description"));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (localName.equals("PermissionList")) {
            inPermissionList = false;
        } else if (localName.equals("Permission") && inPermissionList) {
            // An item joins the list only at its end tag, so the list holds whole permissions in
            // document order.
            permissionList.add(currentItem);
            currentItem = null;
        }
    }
}
