/*
 * Converts vCard text into a flat JSONObject. The input is split into lines, and each line is
 * matched by its property prefix to a fixed JSON field such as name, phone, email or address.
 * getVcfValue extracts and cleans the value after the colon. When several lines map to the same
 * field, the later line overwrites the earlier one. The keys and valuekeys arrays are not read by
 * vcfToJson.
 */
package com.talvidor.crmv.util;

import org.json.JSONException;
import org.json.JSONObject;

public class VcfReader {

	private static String BEGIN = "BEGIN:VCARD";
	private static String END = "END:VCARD";

	private static String[] keys = { "VERSION", "N", "FN", "TEL;CELL", "TEL;WORK", "TEL;WORK;FAX",
			"EMAIL;WORK", "URL;WORK", "ADR;WORK", "ORG;PREF;WORK", "TITLE", "ORG;WORK" };
	private static String[] valuekeys = { "VERSION", "name", "fullName", "phone", "phone", "fax",
			"email", "index", "address", "companyInfo", "job", "company" };

	public static JSONObject vcfToJson(String vcf) {
		JSONObject json = new JSONObject();
		// Only CRLF separates lines. Input with bare LF becomes one line starting with "BEGIN",
		// matches nothing and yields an empty object.
		String[] lines = vcf.split("\r\n");
		for (String line : lines) {
			try {
				// The vCard "N" line is ignored; the formatted "FN" value fills "name".
				if (line.startsWith("FN")) {
					json.put("name", getVcfValue(line));
				}
				if (line.startsWith("TEL")) {
					// CELL is tested before FAX and WORK. So "TEL;CELL;WORK" goes to mobile1,
					// "TEL;WORK;FAX" goes to fax, and "TEL;WORK" goes to phone. A TEL line with
					// none of these words is dropped.
					if (line.indexOf("CELL") >= 0) {
						json.put("mobile1", getVcfValue(line));
					} else if (line.indexOf("FAX") >= 0) {
						json.put("fax", getVcfValue(line));
					} else if (line.indexOf("WORK") >= 0 && !line.contains("FAX")) {
						json.put("phone", getVcfValue(line));
					}
				}
				if (line.startsWith("EMAIL")) {
					json.put("email", getVcfValue(line));
				}
				if (line.startsWith("NICKNAME")) {
					json.put("ailas", getVcfValue(line));
				}
				if (line.startsWith("URL")) {
					json.put("website", getVcfValue(line));
				}
				if (line.startsWith("ADR")) {
					// The value is kept only if its first character lies between U+0391 and
					// U+FFE5. That range spans Greek, CJK and full-width forms. An address
					// starting with a digit or Latin letter, or an empty value (c = 0), is
					// skipped.
					char c = getVcfValue(line).isEmpty() ? 0 : getVcfValue(line).charAt(0);
					if (c >= '\u0391' && c <= '\uffe5') {
						json.put("address", getVcfValue(line));
					}
				}
				if (line.startsWith("TITLE")) {
					char c = getVcfValue(line).isEmpty() ? 0 : getVcfValue(line).charAt(0);
					if (c >= '\u0391' && c <= '\uffe5') {
						json.put("role", getVcfValue(line));
					}
				}
				// Any ORG line, including ORG;PREF;WORK, writes "cname"; the last one read wins.
				if (line.startsWith("ORG")) {
					json.put("cname", getVcfValue(line));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	private static String getVcfValue(String line) {
		// value is everything after the first colon, so URLs keep their scheme part
		String value = line.split(":", 2)[1];
		if (line.startsWith("ORG")) {
			// Only the first component is kept, so "Company;Sales" gives "Company".
			return value.split(";")[0];
		} else if (line.startsWith("TEL")) {
			// Phone numbers lose their spaces and "ext" becomes "-", so "555 1234 ext 12" becomes
			// "5551234-12".
			return value.replace(";", "").replace(" ", "").replace("ext", "-");
		} else {
			// Components are joined with no separator, so ";;Main St;City;;;" becomes "Main
			// StCity".
			return value.replace(";", "");
		}
	}
}
