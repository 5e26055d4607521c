// Stand-in for Cordova 2.x, a library served by no registry; written from this app's calls only.
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the plugins that res/xml/config.xml names, each a feature with its android-package class.
 */
public class Config {

	private static final Map<String, String> plugins = new HashMap<String, String>();

	/**
	 * Reads config.xml of the activity's package:
	 * &lt;feature name="Shell"&gt;&lt;param name="android-package" value="...Shell"/&gt;&lt;/feature&gt;
	 * registers class ...Shell as service "Shell".
	 */
	public static synchronized void init(Activity action) {
		int id = action.getResources().getIdentifier("config", "xml", action.getPackageName());
		XmlResourceParser xml = action.getResources().getXml(id);
		plugins.clear();
		try {
			String feature = null;
			// Only feature elements are read; Cordova's own Config also reads access and
			// preference elements.
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG && xml.getName().equals("feature")) {
					feature = xml.getAttributeValue(null, "name");
				} else if (event == XmlPullParser.END_TAG && xml.getName().equals("feature")) {
					feature = null;
				} else if (event == XmlPullParser.START_TAG && xml.getName().equals("param") && feature != null
						&& "android-package".equals(xml.getAttributeValue(null, "name"))) {
					plugins.put(feature, xml.getAttributeValue(null, "value"));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("res/xml/config.xml can't be read", e);
		} finally {
			xml.close();
		}
	}

	/** The class registered for service, or null when config.xml names no such feature. */
	static synchronized String getPluginClass(String service) {
		return plugins.get(service);
	}
}
