/*
 * Reads an XML configuration document from a stream into a new App object and records which
 * expected entries were missing or rejected. parse sets up a pull parser and hands it to readApp,
 * which walks the children of the root app element and dispatches on each element name to
 * getEntry, readCertificatePolicy or readWhitelist. readValue, readText and skip each move the
 * parser across exactly one element. Every recognised entry has an error id: fillErrorList adds
 * all of them first, and each handler removes its id before reading and adds it back when the
 * value is empty or rejected, so the ids left at the end include every entry that never appeared.
 */
package com.selrira.midapp.astdemo.config;

import android.util.Xml;
import android.widget.Toast;

import com.selrira.midapp.astdemo.util.D;
import com.soltatec.vakifbankandroid.AppData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {

    /**
     * Value kinds checked by getEntry: TYPE_BOOLEAN needs true or false in any case, TYPE_STRING
     * accepts any non-empty text, and any other code, here TYPE_INT, needs text that
     * Integer.parseInt accepts.
     */
    final private static int TYPE_BOOLEAN = 0;
    final private static int TYPE_STRING = 1;
    final private static int TYPE_INT = 2;

    final private String ID = D.getTag(this);
    /**
     * A null namespace makes each require call match on the element name alone; because parse
     * turns namespace processing off, a prefixed tag such as x:app has the name x:app and would
     * not match.
     */
    private static final String ns = null;

    /**
     * Tag names come from the enum constants' name() strings, so an XML element must match the
     * constant's spelling and case exactly, and renaming a constant changes the tag that is looked
     * for.
     */
    final private static String OPEN_ON_LOGOUT_URL = App.AppEntries.openOnLogoutUrl.name();

    /**
     * Root tag required by readApp; STRING is the tag of each item inside the whitelist element.
     */
    final private String APP = "app";
    final private String STRING = "string";

    final private String USE_WEB_VIEW = App.AppEntries.useWebView.name();
    final private String USE_MESSAGE_SIGN = App.AppEntries.useMessageSign.name();
    final private String USE_AUTO_LOGIN = App.AppEntries.useAutoLogin.name();
    final private String SUPPORT_FAMILY_SCENARIO = App.AppEntries.supportFamilyScenario.name();
    final private String USE_PUSH_NOTIFICATION = App.AppEntries.usePushNotification.name();
    final private String USE_QR_CODE = App.AppEntries.useQRCode.name();
    final private String USE_DEVICE_NAME_SOFTWARE = App.AppEntries.useDeviceNameSoftware.name();
    final private String USE_DEVICE_NAME_HARDWARE = App.AppEntries.useDeviceNameHardware.name();
    final private String WEBPORTAL_URL = App.AppEntries.webPortalUrl.name();
    final private String IDLE_VIEW = App.AppEntries.idleView.name();
    final private String CONNECTION_RETRY_COUNTER = App.AppEntries.connectionRetryCounter.name();
    final private String CONNECTION_RETRY_INTERVAL = App.AppEntries.connectionRetryInterval.name();
    final private String APPINACTIVITY_TIMEOUT = App.AppEntries.appInactivityTimeout.name();
    final private String SERVER_BUSY_TIMEOUT = App.AppEntries.serverBusyTimeout.name();
    final private String WHITELIST = App.AppEntries.whitelist.name();
    final private String CERTIFICATE_POLICY = App.AppEntries.certificatePolicy.name();
    final private String ALLOWED_DEVICES = App.AppEntries.allowedHostDevicesAndroid.name();
    final private String FORGOT_PIN_URL = App.AppEntries.forgotPinUrl.name();
    final private String FORGOT_PIN_URL_HARDWARE = App.AppEntries.forgotPinUrlHardware.name();
    final private String FORGOT_ACTIVATION_NUMBER_URL = App.AppEntries.forgotActivationCodeUrl.name();
    final private String REQUEST_ACTIVATION_NUMBER_URL = App.AppEntries.requestActivationCodeUrl.name();
    final private String TRUST_MESSAGE_SIGNURL = App.AppEntries.trustMessageSignUrl.name();

    final private String PIN_REGEXP = App.AppEntries.PinRegexp.name();
    final private String PUK_REGEXP = App.AppEntries.PukRegexp.name();
    final private String ACTIVATION_CODE_REGEXP = App.AppEntries.ActivationCodeRegexp.name();
    final private String SHOW_PIN_UNBLOCK_DIALOG = App.AppEntries.showUnblockPinDialog.name();
    final private String SHOW_REACTIVATE = App.AppEntries.showReActivate.name();
    final private String SHOW_LOGOUT_BUTTON = App.AppEntries.showLogoutButton.name();
    final private String SHOW_DELETE_ALL_USERS = App.AppEntries.showDeleteAllUsers.name();
    final private String SUPPORTED_LANGUAGES =  App.AppEntries.supportedLanguages.name();
    final private String DEFAULT_LANGUAGE =  App.AppEntries.defaultLanguage.name();
    final private String MAINTENANCE_URL = App.AppEntries.maintenanceURL.name();

    /**
     * Closes the stream in all cases, including when parsing throws, so the caller must not read
     * from it afterwards; exceptions from locating the root element propagate, while those inside
     * individual entries are caught in readApp.
     */
    public App parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the document itself.
            parser.setInput(in, null);
            // Moves past the prolog and any whitespace to the root start tag; it throws if
            // non-whitespace text comes first.
            parser.nextTag();
            return readApp(parser);
        } finally {
            in.close();
        }
    }

    private App readApp(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Throws when the root element is not app, which makes parse fail before any entry is
        // read.
        parser.require(XmlPullParser.START_TAG, ns, APP);
        String name;
        App app = new App();

        // The error list must be filled before the loop, because each handler removes its id first
        // and only re-adds it on failure.
        fillErrorList(app);
        // The first END_TAG reached at this level is </app>, because every branch consumes its
        // element through its own end tag; text and whitespace between children are passed over by
        // the check below.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            try {
                name = parser.getName();
                D.debug(1, ID + "entry: " + name, null);
                if (name.equals(USE_PUSH_NOTIFICATION)) {
                    // Example: <usePushNotification>TRUE</usePushNotification> passes the boolean
                    // check and the setter receives the string TRUE unchanged, while yes re-adds
                    // the error and skips the setter. If a tag appears twice, the second one
                    // decides the error, and a rejected second value leaves the setter uncalled.
                    String value = getEntry(parser, app, USE_PUSH_NOTIFICATION, TYPE_BOOLEAN, "108-49196");
                    if (value != null) {
                        app.setUsePushNotification(value);
                    }
                } else if (name.equals(USE_QR_CODE)) {
                    String value = getEntry(parser, app, USE_QR_CODE, TYPE_BOOLEAN, "108-49197");
                    if (value != null) {
                        app.setUseQRCode(value);
                    }
                } else if (name.equals(USE_DEVICE_NAME_SOFTWARE)) {
                    String value = getEntry(parser, app, USE_DEVICE_NAME_SOFTWARE, TYPE_BOOLEAN, "108-49194");
                    if (value != null) {
                        app.setUseDeviceNameSoftware(value);
                    }
                } else if (name.equals(USE_DEVICE_NAME_HARDWARE)) {
                    String value = getEntry(parser, app, USE_DEVICE_NAME_HARDWARE, TYPE_BOOLEAN, "108-49193");
                    if (value != null) {
                        app.setUseDeviceNameHardware(value);
                    }
                } else if (name.equals(USE_WEB_VIEW)) {
                    String value = getEntry(parser, app, USE_WEB_VIEW, TYPE_BOOLEAN, "108-49201");
                    if (value != null) {
                        app.setUseWebView(value);
                    }
                } else if (name.equals(SUPPORT_FAMILY_SCENARIO)) {
                    String value = getEntry(parser, app, SUPPORT_FAMILY_SCENARIO, TYPE_BOOLEAN, "108-49189");
                    if (value != null) {
                        app.setSupportFamilyScenario(value);
                    }
                } else if (name.equals(USE_MESSAGE_SIGN)) {
                    String value = getEntry(parser, app, USE_MESSAGE_SIGN, TYPE_BOOLEAN, "108-49195");
                    if (value != null) {
                        app.setUseMessageSign(value);
                    }
                } else if (name.equals(WEBPORTAL_URL)) {
                    String value = getEntry(parser, app, WEBPORTAL_URL, TYPE_STRING, "108-49202");
                    if (value != null) {
                        app.setWebPortalUrl(value);
                    }
                } else if (name.equals(IDLE_VIEW)) {
                    String value = getEntry(parser, app, IDLE_VIEW, TYPE_STRING, "108-49178");
                    if (value != null) {
                        app.setIdleView(value);
                    }
                } else if (name.equals(USE_AUTO_LOGIN)) {
                    String value = getEntry(parser, app, USE_AUTO_LOGIN, TYPE_BOOLEAN, "108-49192");
                    if (value != null) {
                        app.setUseAutoLogin(value);
                    }
                } else if (name.equals(CONNECTION_RETRY_COUNTER)) {
                    String value = getEntry(parser, app, CONNECTION_RETRY_COUNTER, TYPE_INT, "108-49157");
                    if (value != null) {
                        // Integer.valueOf only runs once getEntry has already confirmed that
                        // parseInt accepts the text, so it cannot throw here.
                        app.setConnectionRetryCounter(Integer.valueOf(value));
                    }
                } else if (name.equals(CONNECTION_RETRY_INTERVAL)) {
                    String value = getEntry(parser, app, CONNECTION_RETRY_INTERVAL, TYPE_INT, "108-49158");
                    if (value != null) {
                        app.setConnectionRetryInterval(Integer.valueOf(value));
                    }
                } else if (name.equals(APPINACTIVITY_TIMEOUT)) {
                    String value = getEntry(parser, app, APPINACTIVITY_TIMEOUT, TYPE_INT, "108-49159");
                    if (value != null) {
                        app.setAppInactivityTimeout(Integer.valueOf(value));
                    }
                } else if (name.equals(SERVER_BUSY_TIMEOUT)) {
                    String value = getEntry(parser, app, SERVER_BUSY_TIMEOUT, TYPE_INT, "108-49184");
                    if (value != null) {
                        app.setServerBusyTimeout(Integer.valueOf(value));
                    }
                } else if (name.equals(FORGOT_PIN_URL)) {
                    String value = getEntry(parser, app, FORGOT_PIN_URL, TYPE_STRING, "108-49175");
                    if (value != null) {
                        app.setForgotPinUrl(value);
                    }
                } else if (name.equals(FORGOT_PIN_URL_HARDWARE)) {
                    String value = getEntry(parser, app, FORGOT_PIN_URL_HARDWARE, TYPE_STRING, "108-49176");
                    if (value != null) {
                        app.setForgotPinUrlHardware(value);
                    }
                } else if (name.equals(FORGOT_ACTIVATION_NUMBER_URL)) {
                    String value = getEntry(parser, app, FORGOT_ACTIVATION_NUMBER_URL, TYPE_STRING, "108-49174");
                    if (value != null) {
                        app.setForgotActivationNumberUrl(value);
                    }
                } else if (name.equals(REQUEST_ACTIVATION_NUMBER_URL)) {
                    String value = getEntry(parser, app, REQUEST_ACTIVATION_NUMBER_URL, TYPE_STRING, "108-49183");
                    if (value != null) {
                        app.setRequestActivationNumberUrl(value);
                    }
                } else if (name.equals(TRUST_MESSAGE_SIGNURL)) {
                    String value = getEntry(parser, app, TRUST_MESSAGE_SIGNURL, TYPE_STRING, "108-49191");
                    if (value != null) {
                        app.setTrustMessageSignUrl(value);
                    }
                } else if (name.equals(CERTIFICATE_POLICY)) {
                    // readCertificatePolicy returns null for any text other than the exact names
                    // both, hardware or software, and that null brings the error back.
                    app.removeError("108-49154");
                    CertificatePolicy certificatePolicy = readCertificatePolicy(parser);
                    if (certificatePolicy != null) {
                        app.setCertificatePolicy(certificatePolicy);
                    } else {
                        app.addError("108-49154");
                    }
                } else if (name.equals(WHITELIST)) {
                    app.removeError("108-49204");
                    // readWhitelist always returns a list, possibly empty, so a whitelist element
                    // without string children still clears the error and sets an empty array.
                    List<String> whitelist = readWhitelist(parser);
                    if (whitelist != null) {
                        // toArray fills this array when it has the list's exact size and returns
                        // it, so both names refer to the same array.
                        String[] whitelistArr = new String[whitelist.size()];
                        String[] whitelistArr1 = whitelist.toArray(whitelistArr);
                        app.setWhitelist(whitelistArr1);
                    } else {
                        app.addError("108-49204");
                    }
                }else if(name.equals(DEFAULT_LANGUAGE))
                {
                    String value = getEntry(parser, app, DEFAULT_LANGUAGE, TYPE_STRING, "108-49170");
                    if(value != null)
                    {
                        app.setDefaultLanguage(value);
                    }
                } else if(name.equals(SUPPORTED_LANGUAGES))
                {
                    String value = getEntry(parser, app, SUPPORTED_LANGUAGES, TYPE_STRING, "108-49208");
                    if(value != null)
                    {
                        app.setSupportedLanguages(value);
                    }
                } else if (name.equals(SHOW_REACTIVATE)) {
                    String value = getEntry(parser, app, SHOW_REACTIVATE, TYPE_BOOLEAN, "108-49186");
                    if (value != null) {
                        app.setShowReactivate(value);
                    }
                } else if (name.equals(SHOW_DELETE_ALL_USERS)) {
                    String value = getEntry(parser, app, SHOW_DELETE_ALL_USERS, TYPE_BOOLEAN, "108-49207");
                    if (value != null) {
                        app.setShowDeleteAllUsers(value);
                    }
                } else if (name.equals(SHOW_LOGOUT_BUTTON)) {
                    String value = getEntry(parser, app, SHOW_LOGOUT_BUTTON, TYPE_BOOLEAN, "108-49185");
                    if (value != null) {
                        app.setShowLogoutButton(value);
                    }
                } else if (name.equals(ALLOWED_DEVICES)) {
                    String value = getEntry(parser, app, ALLOWED_DEVICES, TYPE_STRING, "108-49205");
                    if (value != null) {
                        app.setAllowedDevices(value);
                    }
                } else if (name.equals(ACTIVATION_CODE_REGEXP)) {
                    String value = getEntry(parser, app, ACTIVATION_CODE_REGEXP, TYPE_STRING, "108-49172");
                    if (value != null) {
                        app.setActivationCodeRegexp(value);
                    }
                } else if (name.equals(PIN_REGEXP)) {
                    String value = getEntry(parser, app, PIN_REGEXP, TYPE_STRING, "108-49181");
                    if (value != null) {
                        app.setPinRegexp(value);
                    }
                }  else if (name.equals(PUK_REGEXP)) {
                    String value = getEntry(parser, app, PUK_REGEXP, TYPE_STRING, "108-49182");
                    if (value != null) {
                        app.setPukRegexp(value);
                    }
                } else if (name.equals(SHOW_PIN_UNBLOCK_DIALOG)) {
                    String value = getEntry(parser, app, SHOW_PIN_UNBLOCK_DIALOG, TYPE_BOOLEAN, "108-49187");
                    if (value != null) {
                        app.setShowPinUnblockDialog(value);
                    }
                } else if (name.equals(MAINTENANCE_URL)) {
                    String value = getEntry(parser, app, MAINTENANCE_URL, TYPE_STRING, "108-49179");
                    if (value != null) {
                        app.setMaintenanceUrl(value);
                    }
                } else if (name.equals(OPEN_ON_LOGOUT_URL)) {
                    String value = getEntry(parser, app, OPEN_ON_LOGOUT_URL, TYPE_STRING, "108-49212");
                    if (value != null) {
                        app.setOpenOnLogoutUrl(value);
                    }
                } else {
                    D.debug(1, ID + "entry unknown: " + name, null);
                    // Unrecognised elements are consumed along with all their children, so nested
                    // tags inside them are never mistaken for entries.
                    skip(parser);
                }
            } catch (Exception e) {
                // Any exception while handling one entry, including an XmlPullParserException from
                // a require call, is logged and its message shown as a Toast on the first activity
                // in AppData's list. The loop then carries on from wherever the parser stopped,
                // and that entry's error id stays as the handler left it.
                D.debug(3,
                        AppData.INSTANCE.ID,
                        e);
                Toast.makeText(AppData.INSTANCE.appActivityList.get(0), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        // The App is returned even when entries failed; callers learn of missing or rejected
        // entries only through the error ids still recorded on it.
        return app;
    }

    // Every entry starts as missing; its error is removed once the entry is read successfully.
    static private void fillErrorList(App app)
    {

        // Each id here matches exactly one branch in readApp, 33 in all, so a new entry needs its
        // id added both here and in its branch, or its absence goes unreported.
        app.addError("108-49196");
        app.addError("108-49197");
        app.addError("108-49194");
        app.addError("108-49193");
        app.addError("108-49201");
        app.addError("108-49189");
        app.addError("108-49195");
        app.addError("108-49202");
        app.addError("108-49178");
        app.addError("108-49192");
        app.addError("108-49157");
        app.addError("108-49158");
        app.addError("108-49159");
        app.addError("108-49184");
        app.addError("108-49175");
        app.addError("108-49176");
        app.addError("108-49174");
        app.addError("108-49183");
        app.addError("108-49191");

        app.addError("108-49154");
        app.addError("108-49204");
        app.addError("108-49170");
        app.addError("108-49208");
        app.addError("108-49186");
        app.addError("108-49207");
        app.addError("108-49185");
        app.addError("108-49205");
        app.addError("108-49172");
        app.addError("108-49181");
        app.addError("108-49182");
        app.addError("108-49187");
        app.addError("108-49179");
        app.addError("108-49212");

    }

    /**
     * Accepts only true or false, ignoring case, so TRUE and False pass while 1, yes and " true"
     * with a space do not. It dereferences data, so getEntry calls it only after its null check.
     */
    static private boolean isBoolean(String data) {
        if (data.equalsIgnoreCase("false") || data.equalsIgnoreCase("true")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null instead of throwing when the text is not a plain decimal int, for example 1.5,
     * 12abc, or " 5" with surrounding whitespace, since Integer.parseInt does not trim. Values
     * beyond the int range also give null.
     */
    public Integer parseInt(String data) {
        Integer val = null;
        try {
            val = Integer.parseInt(data);
        } catch (NumberFormatException nfe) {
            D.debug(3,
                    AppData.INSTANCE.ID,
                    nfe);
            val = null;
        }
        return val;
    }

    /**
     * Reads the element's text and returns it unchanged if it passes the check for the given type,
     * or null otherwise, so callers only call a setter on a non-null result. The error id is
     * removed at the start and added back for an empty or missing value and for a non-boolean
     * boolean.
     */
    private String getEntry(XmlPullParser parser, App app, String entryName, int type, String errorId) throws XmlPullParserException, IOException {
        app.removeError(errorId);
        String value = readValue(parser, entryName);
        // An element with no text, such as <idleView/>, reads as the empty string and is handled
        // like a missing value.
        if (value != null && !value.equalsIgnoreCase("")) {
            if (type == TYPE_BOOLEAN) {
                if (!isBoolean(value)) {
                    app.addError(errorId);
                    value = null;
                }
            } else if (type == TYPE_STRING) {
                // nothing to do
            } else {
                // For integers only the validity is checked here; the text itself is returned and
                // converted by the caller.
                Integer val = parseInt(value);
                if (val == null) {
                    value = null;
                }
            }
        } else {
            app.addError(errorId);
            value = null;
        }
        return value;

    }

    /**
     * Reads the policy element's text and maps it to an enum constant by exact, case-sensitive
     * comparison with the constant names, returning null when nothing matches.
     */
    private CertificatePolicy readCertificatePolicy(XmlPullParser parser) throws XmlPullParserException, IOException {
        CertificatePolicy value = null;
        parser.require(XmlPullParser.START_TAG, ns, CERTIFICATE_POLICY);
        String name = readText(parser);
        // readText yields an empty string, never null, so equals is always called on a real
        // string; empty text falls through to null.
        if (name.equals(CertificatePolicy.both.name())) {
            value = CertificatePolicy.both;
        } else if (name.equals(CertificatePolicy.hardware.name())) {
            value = CertificatePolicy.hardware;
        } else if (name.equals(CertificatePolicy.software.name())) {
            value = CertificatePolicy.software;
        }
        // Confirms the parser ended on this element's closing tag, which readApp's loop depends on
        // to continue with the next sibling.
        parser.require(XmlPullParser.END_TAG, ns, CERTIFICATE_POLICY);
        return value;
    }

    /**
     * Collects the text of each string child in document order and skips any other child together
     * with its contents. Empty string items are kept as empty strings, and duplicates are kept.
     */
    private List<String> readWhitelist(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<String> values = new ArrayList<String>();
        parser.require(XmlPullParser.START_TAG, ns, WHITELIST);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals(STRING)) {
                // readValue leaves the parser on the item's end tag, so the next call to next
                // moves on to the following child.
                values.add(readValue(parser, STRING));
            } else {
                skip(parser);
            }
        }
        return values;
    }

    // Reads the text of a simple element with the given tag name.
    private static String readValue(XmlPullParser parser, String tagname) throws IOException, XmlPullParserException {
        // The parser must be on the start tag of tagname; an element whose first child is another
        // tag leaves readText on that child, and the second require then throws.
        parser.require(XmlPullParser.START_TAG, ns, tagname);
        String value = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, tagname);
        return value;
    }

    // Extracts the text content of the current element.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Starts as the empty string so an element with no text yields empty text instead of null.
        // Text is taken only when it is the very next event after the start tag.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // Moves from the text to the element's end tag; it throws if another tag follows the
            // text instead.
            parser.nextTag();
        }
        return result;
    }

    /**
     * Must be called on a start tag, and it returns with the parser on that element's matching end
     * tag.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting depth so only the matching end tag stops the loop. Example for
        // <a><b/></a>: the start of b raises depth to 2, its end lowers it to 1, and </a> brings
        // it to 0.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

}
