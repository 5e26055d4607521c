/*
 * Static lists of maps shared across the package; GetStockNameList replaces myMapStockNameList on
 * each successful call.
 */
package ServiceHttp;

import java.util.List;
import java.util.Map;

public class HelpStaticHashMaps {

	  public static List<Map<String, Map>> myMapProduct =null;
	  public static List<Map<String, String>> myMapCreditList =null;
	  public static List<Map<String, String>> myMapStockNameList =null;;
	
}
