/*
 * Runs under Robolectric against the real app context. The tests check the version test, an
 * AppUpdate round trip through a Parcel, and the changelog, third-party, FAQ and permission
 * parsers fed from literal XML strings. For the third-party and FAQ parsers, they also check that
 * same-named elements outside the list are skipped.
 */
package com.solsavia.aboutlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;
import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/** The about and help libraries' rules: the update check's version comparison and the XML parsers. */
@RunWith(RobolectricTestRunner.class)
public class LibRulesTest {

    private static void parse(String xml, DefaultHandler handler) throws Exception {
        // Feeds the string as UTF-8 bytes to the platform SAX parser, which drives the handler's
        // callbacks and throws SAXException on malformed XML.
        Xml.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), Xml.Encoding.UTF_8, handler);
    }

    private static boolean isCurrent(String serverVersion) {
        AppUpdate update = new AppUpdate();
        update.setVersion(serverVersion);
        return update.isCurrentVersion(RuntimeEnvironment.getApplication());
    }

    @Test
    public void serverVersionIsCurrentUnlessNewerThanInstalled() {
        // The manifest's versionName is 1.0.0.
        assertTrue(isCurrent("1.0.0"));
        // An older server version also counts as current, so the check means "not newer" rather
        // than "equal".
        assertTrue(isCurrent("0.9.9"));
        // A rise in the last part alone is already an update, as is one in the middle or first
        // part.
        assertFalse(isCurrent("1.0.1"));
        assertFalse(isCurrent("1.1.0"));
        assertFalse(isCurrent("2.0.0"));
    }

    @Test
    public void updateKeepsItsFeaturesThroughAParcel() {
        AppUpdate update = new AppUpdate();
        update.setVersion("1.1.0");
        update.addFeature("One");
        update.addFeature("Two");
        Parcel parcel = Parcel.obtain();
        update.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, since writing leaves its position at the end.
        parcel.setDataPosition(0);
        AppUpdate read = AppUpdate.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Comparing one list of both values reports the version and the features together when
        // either differs.
        assertEquals(Arrays.asList("1.1.0", Arrays.asList("One", "Two")), Arrays.asList(read.getVersion(), read.getFeatures()));
    }

    @Test
    public void parsersReadTheirListsOnlyInsideTheRoot() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        ArrayList<AppUpdate> updates = new ArrayList<AppUpdate>();
        parse("<Changelog><Release date=\"May 1\" version=\"2.0.0\" versioncode=\"3\" summary=\"Big\" link=\"http://l\">"
                + "<Change> One </Change><Change>Two</Change></Release><Release version=\"1.0.0\"/></Changelog>",
                new ChangelogParser(c, updates));
        // Both releases are read, the second even though it has no children.
        assertEquals(2, updates.size());
        AppUpdate u = updates.get(0);
        // The feature text " One " comes back trimmed, and the version code is kept as the string
        // "3".
        assertEquals(Arrays.asList("May 1", "2.0.0", "3", "Big", "http://l", Arrays.asList("One", "Two")),
                Arrays.asList(u.getDate(), u.getVersion(), u.getVersionCode(), u.getSummary(), u.getLink(), u.getFeatures()));
        // A release without Change elements gets an empty list, not null.
        assertEquals(Arrays.asList(), updates.get(1).getFeatures());

        ArrayList<AppTranslator> translators = new ArrayList<AppTranslator>();
        ArrayList<ThirdPartyLibrary> libs = new ArrayList<ThirdPartyLibrary>();
        parse("<About><ThirdPartyList><ThirdPartyLibrary author=\"A\" name=\"Lib\" link=\"http://lib\" licenselink=\"http://lic\"/>"
                + "<Translator name=\"T\" language=\"German\" link=\"\"/></ThirdPartyList><Translator name=\"Out\"/></About>",
                new ThirdPartyParser(c, translators, libs));
        assertEquals(1, libs.size());
        ThirdPartyLibrary l = libs.get(0);
        assertEquals(Arrays.asList("A", "Lib", "http://lib", "http://lic"), Arrays.asList(l.getAuthor(), l.getName(), l.getLink(), l.getLicenseLink()));
        // Only the translator inside ThirdPartyList is read; the one directly under About is
        // skipped.
        assertEquals(1, translators.size());
        AppTranslator t = translators.get(0);
        // An empty link attribute stays an empty string.
        assertEquals(Arrays.asList("T", "German", ""), Arrays.asList(t.getName(), t.getLanguage(), t.getLink()));

        // The same XML goes to both the aboutlib and helplib FAQ parsers; each must skip the Faq
        // outside FaqList and keep document order.
        String faqXml = "<Help><FaqList><Faq question=\"Q1\" answer=\"A1\"/><Faq question=\"Q2\" answer=\"A2\"/></FaqList><Faq question=\"Out\"/></Help>";
        ArrayList<AppFaq> faqs = new ArrayList<AppFaq>();
        parse(faqXml, new AppFaqParser(c, faqs));
        assertEquals(2, faqs.size());
        assertEquals("Q2 A2", faqs.get(1).getQuestion() + " " + faqs.get(1).getAnswer());
        ArrayList<com.solsavia.helplib.AppFaq> helpFaqs = new ArrayList<com.solsavia.helplib.AppFaq>();
        parse(faqXml, new com.solsavia.helplib.AppFaqParser(c, helpFaqs));
        assertEquals(2, helpFaqs.size());
        assertEquals("Q2 A2", helpFaqs.get(1).getQuestion() + " " + helpFaqs.get(1).getAnswer());
    }

    @Test
    public void permissionParserStartsAfreshAndRejectsBrokenXml() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        ArrayList<AppPermission> permissions = new ArrayList<AppPermission>();
        // A leftover entry shows that startDocument empties the list rather than appending to it.
        permissions.add(new AppPermission());
        parse("<PermissionList><Permission name=\"Net\" description=\"Goes online\"/></PermissionList>", new AppPermissionParser(c, permissions));
        assertEquals(1, permissions.size());
        assertEquals("Net: Goes online", permissions.get(0).getName() + ": " + permissions.get(0).getDescription());
        try {
            // The Permission element is never closed, so the parser rejects the mismatched end
            // tag.
            parse("<PermissionList><Permission name=\"Net\"></PermissionList>", new AppPermissionParser(c, permissions));
            fail("broken XML parsed");
        } catch (SAXException expected) {
        }
    }
}
