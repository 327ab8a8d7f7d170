/*
 * The static block fills REGIONS once, and normalizeRegion reads it; getRegionSuffix normalizes
 * before picking a domain. sign builds a canonical request from method, path, sorted query, sorted
 * lower-cased headers and payload hash, hashes it into the string to sign, and signs that with a
 * key made by four chained HMACs, with sha256, hmac and hex as its helpers.
 */
package ElroTra;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AWS regions by their names in the connection properties, the endpoint
 * suffix of a region, the check of a host name, and the AWS Signature
 * Version 4 of a request.
 */
public class RegionUtil {
	private static final Hashtable<String, String> REGIONS = new Hashtable<String, String>();
	static {
		// Flat pairs, name then code; the loop reads two at a time, so the count must stay even.
		String[] names = {
			"OHIO", "us-east-2", "NORTHERNVIRGINIA", "us-east-1", "NORTHERNCALIFORNIA", "us-west-1",
			"OREGON", "us-west-2", "CAPETOWN", "af-south-1", "HONGKONG", "ap-east-1", "TAIPEI", "ap-east-2",
			"HYDERABAD", "ap-south-2", "JAKARTA", "ap-southeast-3", "MALAYSIA", "ap-southeast-5",
			"MELBOURNE", "ap-southeast-4", "MUMBAI", "ap-south-1", "NEWZEALAND", "ap-southeast-6",
			"OSAKA", "ap-northeast-3", "SEOUL", "ap-northeast-2", "SINGAPORE", "ap-southeast-1",
			"SYDNEY", "ap-southeast-2", "THAILAND", "ap-southeast-7", "TOKYO", "ap-northeast-1",
			"CENTRAL", "ca-central-1", "CALGARY", "ca-west-1", "BEIJING", "cn-north-1", "NINGXIA", "cn-northwest-1",
			"FRANKFURT", "eu-central-1", "IRELAND", "eu-west-1", "LONDON", "eu-west-2", "MILAN", "eu-south-1",
			"PARIS", "eu-west-3", "SPAIN", "eu-south-2", "STOCKHOLM", "eu-north-1", "ZURICH", "eu-central-2",
			"TELAVIV", "il-central-1", "MEXICOCENTRAL", "mx-central-1", "BAHRAIN", "me-south-1", "UAE", "me-central-1",
			"SAOPAULO", "sa-east-1", "GOVCLOUDEAST", "us-gov-east-1", "GOVCLOUDWEST", "us-gov-west-1",
			"ISOLATEDUSEAST", "us-iso-east-1", "ISOLATEDUSEASTB", "us-isob-east-1", "ISOLATEDUSEASTF", "us-isof-east-1",
			"ISOLATEDUSSOUTHF", "us-isof-south-1", "ISOLATEDUSWEST", "us-iso-west-1", "ISOLATEDEUWEST", "eu-isoe-west-1"
		};
		for (int i = 0; i < names.length; i += 2)
			REGIONS.put(names[i], names[i + 1]);
	}

	/** The region code (us-east-1) of a region name (NORTHERNVIRGINIA) or code. */
	public static String normalizeRegion(String region) {
		// A region that ConfigUtils.isEmpty reports as empty falls back to us-east-1.
		if (ConfigUtils.isEmpty(region))
			return "us-east-1";
		String code = REGIONS.get(region.trim().toUpperCase());
		// Names match trimmed and upper-cased, so " frankfurt" gives eu-central-1; anything else
		// is taken as a code, so "EU-WEST-1" gives eu-west-1.
		return code != null ? code : region.trim().toLowerCase();
	}

	/** "us-east-1.amazonaws.com": the region and the domain of its partition. */
	public static String getRegionSuffix(String region) {
		String code = normalizeRegion(region);
		// "us-isob-" and "us-isof-" codes do not start with "us-iso-", so these prefix checks
		// never overlap.
		if (code.startsWith("cn-"))
			return code + ".amazonaws.com.cn";
		if (code.startsWith("us-isob-"))
			return code + ".sc2s.sgov.gov";
		if (code.startsWith("us-isof-"))
			return code + ".csp.hci.ic.gov";
		if (code.startsWith("us-iso-"))
			return code + ".c2s.ic.gov";
		if (code.startsWith("eu-isoe-"))
			return code + ".cloud.adc-e.uk";
		return code + ".amazonaws.com";
	}

	/** Whether the text is a host name, with or without the scheme and a port. */
	public static boolean isValidHost(String host) {
		String name = host.replaceFirst("^(?i)https?://", "").replaceFirst("/$", "");
		return name.matches("[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*(:[0-9]{1,5})?");
	}

	/**
	 * The Authorization header of a request signed with AWS Signature
	 * Version 4 (AWS4-HMAC-SHA256). The path may carry the query string;
	 * the headers are those to sign, with their values.
	 */
	public static String sign(String service, String accessKey, String secretKey, DateTime date,
			String region, String method, String path, String payload, Hashtable<String, String> headers)
			throws ServiceException {
		try {
			String amzDate = date.format("yyyyMMdd'T'HHmmssZ");
			String day = date.format("yyyyMMdd");
			String uri = path;
			String query = "";
			int q = path.indexOf('?');
			if (q >= 0) {
				uri = path.substring(0, q);
				// Parameters are sorted as raw text and rejoined, not re-encoded: "/t?b=2&a=1"
				// gives path "/t" and query "a=1&b=2".
				String[] params = path.substring(q + 1).split("&");
				Arrays.sort(params);
				query = String.join("&", params);
			}
			// An empty path, as in "?x=1", is signed as "/".
			if (uri.length() == 0)
				uri = "/";

			// Names are lower-cased and sorted for both the header block and SignedHeaders; values
			// are trimmed and runs of spaces cut to one.
			Vector<String> names = new Vector<String>();
			for (String name : headers.keySet())
				names.add(name.toLowerCase());
			Collections.sort(names);
			StringBuilder canonicalHeaders = new StringBuilder();
			for (String name : names)
				canonicalHeaders.append(name).append(':').append(headerValue(headers, name).trim().replaceAll(" +", " ")).append('\n');
			String signedHeaders = String.join(";", names);

			// Each header line already ends in a newline, so the added one leaves a blank line; a
			// null payload hashes as empty text.
			String canonicalRequest = method.toUpperCase() + "\n" + uri + "\n" + query + "\n"
					+ canonicalHeaders + "\n" + signedHeaders + "\n" + hex(sha256(payload == null ? "" : payload));
			// The region is used exactly as passed, not through normalizeRegion.
			String scope = day + "/" + region + "/" + service + "/aws4_request";
			String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + hex(sha256(canonicalRequest));

			// The key chain starts from "AWS4" plus the secret key, then folds in day, region,
			// service and "aws4_request".
			byte[] key = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), day);
			key = hmac(key, region);
			key = hmac(key, service);
			key = hmac(key, "aws4_request");
			String signature = hex(hmac(key, stringToSign));

			return "AWS4-HMAC-SHA256 Credential=" + accessKey + "/" + scope
					+ ", SignedHeaders=" + signedHeaders + ", Signature=" + signature;
		} catch (Exception e) {
			// Any hashing or signing failure is rethrown through ErrorFactory with its message.
			throw ErrorFactory.newException(327683, "Could not sign the request: {0}", e.getMessage());
		}
	}

	/**
	 * Returns the value of the first original key equal to the lower-cased name ignoring case.
	 */
	private static String headerValue(Hashtable<String, String> headers, String lowerName) {
		for (String name : headers.keySet())
			if (name.equalsIgnoreCase(lowerName))
				return headers.get(name);
		return "";
	}

	private static byte[] sha256(String text) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] hmac(byte[] key, String text) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String hex(byte[] bytes) {
		StringBuilder out = new StringBuilder();
		for (byte b : bytes)
			out.append(String.format("%02x", b & 0xff));
		return out.toString();
	}
}
