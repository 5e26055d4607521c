package ServiceHttp;

import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * Branches and ATMs, either inside the box x1..x2 (longitude) by y1..y2 (latitude) or, with the
 * box left empty, by city (admin7), county (admin8), district (admin9) and free text. Each row of
 * myMap holds the BranchATMInfo fields under their own names; p01Field is 0 for a branch and 1 for
 * an ATM.
 */
public class GetBranchATMList extends serviceCommonStrings
{
	/**
	 * All eight filters default to empty, so a caller sets only the box or only the administrative
	 * and text filters.
	 */
	public String Strx1Field = "";
	public String Strx2Field = "";
	public String Stry1Field = "";
	public String Stry2Field = "";
	public String Stradmin7Field = "";
	public String Stradmin8Field = "";
	public String Stradmin9Field = "";
	public String StrtextField = "";

	public List<Map<String, String>> myMap;

	private byte[] callSOAPServer() 
	{
		// Each value passes through escapeXml before it goes between its tags, and the elements
		// follow the alphabetical order of their names.
		return postSoap("GetBranchATMList",
				"<d:admin7Field>" + escapeXml(Stradmin7Field) + "</d:admin7Field>"
				+ "<d:admin8Field>" + escapeXml(Stradmin8Field) + "</d:admin8Field>"
				+ "<d:admin9Field>" + escapeXml(Stradmin9Field) + "</d:admin9Field>"
				+ "<d:textField>" + escapeXml(StrtextField) + "</d:textField>"
				+ "<d:x1Field>" + escapeXml(Strx1Field) + "</d:x1Field>"
				+ "<d:x2Field>" + escapeXml(Strx2Field) + "</d:x2Field>"
				+ "<d:y1Field>" + escapeXml(Stry1Field) + "</d:y1Field>"
				+ "<d:y2Field>" + escapeXml(Stry2Field) + "</d:y2Field>");
	}

	public void callWebService() 
	{
		// activeField drives the row count: every BranchATMInfo row carries every field.
		String[] fields = { k.activeField, k.addressField, k.admin7Field, k.admin8Field,
				k.admin9Field, k.faxField, k.idField, k.latitudeField, k.longitudeField,
				k.nameField, k.p01Field, k.p02Field, k.p09Field, k.p10Field, k.p11Field,
				k.p12Field, k.telephoneField };

		try {
			// Failures are only logged, and myMap keeps its earlier list, or null before the first
			// successful call.
			myMap = rows(parse(callSOAPServer()), "/Envelope/Body/GetBranchATMListResponse/GetBranchATMListResult/branchATMListField/BranchATMInfo/", fields);
		} catch (Exception e) {
			Log.i("Error:", "" + e.toString());
			e.printStackTrace();
		}
	}
}
