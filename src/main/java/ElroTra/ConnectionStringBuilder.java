/*
 * Builds a semicolon-separated key=value connection string by parsing the caller's string with
 * ConnectionStringParser, laying the parsed properties over a built-in table of defaults, and
 * writing back every entry that has a non-empty value. All the work happens in one static method
 * on local Hashtables, so calls share no state and need no order. Property names are compared and
 * written in lower case. Entries come out in Hashtable enumeration order, which is not fixed.
 */
package ElroTra;

import java.util.Enumeration;
import java.util.Hashtable;

public class ConnectionStringBuilder {
  /**
   * The result carries only lower-case keys. For example, an input of AWSRegion=OHIO yields
   * awsregion=OHIO beside defaults such as timeout=60. Any exception thrown while parsing the
   * input passes straight to the caller.
   */
  public static String buildConnectionString(String connectionString) throws Exception {
    StringBuilder sb = new StringBuilder();
    // default values, keyed by lower-case property name
    Hashtable h = new Hashtable();
    // Both the default names here and the caller's names below are lower-cased, so "Timeout",
    // "TIMEOUT" and "timeout" all land on one entry. A default stored under its mixed-case name
    // would stay beside the caller's value instead of being replaced by it.
    h.put("AuthScheme".toLowerCase(),"AwsRootKeys");
    h.put("AutoCache".toLowerCase(),"False");
    h.put("AutoDetectIndex".toLowerCase(),"True");
    // Empty-string defaults act only as placeholders, because the output loop drops empty values.
    // Such a property appears in the result only when the caller supplies a value for it.
    h.put("AWSAccessKey".toLowerCase(),"");
    h.put("AWSCertificate".toLowerCase(),"");
    h.put("AWSCertificatePassword".toLowerCase(),"");
    h.put("AWSCertificateType".toLowerCase(),"PEM_FILE");
    h.put("AWSCognitoRegion".toLowerCase(),"NORTHERNVIRGINIA");
    h.put("AWSContainerAuthorizationTokenFile".toLowerCase(),"");
    h.put("AWSContainerCredentialsFullURI".toLowerCase(),"");
    h.put("AWSCredentialsFile".toLowerCase(),"");
    h.put("AWSCredentialsFileProfile".toLowerCase(),"default");
    h.put("AWSExternalId".toLowerCase(),"");
    h.put("AWSIdentityPoolId".toLowerCase(),"");
    h.put("AWSPrivateKey".toLowerCase(),"");
    h.put("AWSPrivateKeyPassword".toLowerCase(),"");
    h.put("AWSPrivateKeyType".toLowerCase(),"PEM_FILE");
    h.put("AWSProfileARN".toLowerCase(),"");
    h.put("AWSRegion".toLowerCase(),"NORTHERNVIRGINIA");
    h.put("AWSRoleARN".toLowerCase(),"");
    h.put("AWSSecretKey".toLowerCase(),"");
    h.put("AWSSessionDuration".toLowerCase(),"3600");
    h.put("AWSSessionToken".toLowerCase(),"");
    h.put("AWSTrustAnchorARN".toLowerCase(),"");
    h.put("AWSUserPoolClientAppId".toLowerCase(),"");
    h.put("AWSUserPoolClientAppSecret".toLowerCase(),"");
    h.put("AWSUserPoolId".toLowerCase(),"");
    h.put("AWSWebIdentityToken".toLowerCase(),"");
    h.put("BatchSize".toLowerCase(),"0");
    h.put("BrowsableSchemas".toLowerCase(),"");
    h.put("CacheConnection".toLowerCase(),"");
    h.put("CacheDriver".toLowerCase(),"");
    h.put("CacheLocation".toLowerCase(),"%APPDATA%\\ExampleSoft\\AmazonDynamoDB Data Provider");
    h.put("CacheMetadata".toLowerCase(),"False");
    h.put("CacheTolerance".toLowerCase(),"600");
    h.put("ConnectionLifeTime".toLowerCase(),"0");
    h.put("ConnectOnOpen".toLowerCase(),"False");
    h.put("CredentialsLocation".toLowerCase(),"%APPDATA%\\ExampleSoft\\AmazonDynamoDB Data Provider\\CredentialsFile.txt");
    h.put("Domain".toLowerCase(),"amazonaws.com");
    h.put("DynamoDBVPCEndpoint".toLowerCase(),"");
    h.put("FirewallAutoDetect".toLowerCase(),"False");
    h.put("FirewallPassword".toLowerCase(),"");
    h.put("FirewallPort".toLowerCase(),"0");
    h.put("FirewallServer".toLowerCase(),"");
    h.put("FirewallType".toLowerCase(),"NONE");
    h.put("FirewallUser".toLowerCase(),"");
    h.put("FlattenArrays".toLowerCase(),"");
    h.put("FlattenObjects".toLowerCase(),"true");
    h.put("FlexibleSchema".toLowerCase(),"true");
    h.put("GenerateSchemaFiles".toLowerCase(),"Never");
    h.put("IgnoreTypes".toLowerCase(),"Datetime,Date,Time");
    h.put("Location".toLowerCase(),"%APPDATA%\\ExampleSoft\\AmazonDynamoDB Data Provider\\Schema");
    h.put("Logfile".toLowerCase(),"");
    h.put("LogModules".toLowerCase(),"");
    h.put("MaximumRequestRetries".toLowerCase(),"4");
    h.put("MaxLogFileCount".toLowerCase(),"-1");
    h.put("MaxLogFileSize".toLowerCase(),"100MB");
    h.put("MaxRows".toLowerCase(),"-1");
    h.put("MFASerialNumber".toLowerCase(),"");
    h.put("MFAToken".toLowerCase(),"");
    h.put("Offline".toLowerCase(),"False");
    h.put("Other".toLowerCase(),"");
    h.put("Pagesize".toLowerCase(),"-1");
    h.put("Password".toLowerCase(),"");
    h.put("PoolIdleTimeout".toLowerCase(),"60");
    h.put("PoolMaxSize".toLowerCase(),"100");
    h.put("PoolMinSize".toLowerCase(),"1");
    h.put("PoolWaitTime".toLowerCase(),"60");
    h.put("ProxyAuthScheme".toLowerCase(),"BASIC");
    h.put("ProxyAutoDetect".toLowerCase(),"False");
    h.put("ProxyExceptions".toLowerCase(),"");
    h.put("ProxyPassword".toLowerCase(),"");
    h.put("ProxyPort".toLowerCase(),"80");
    h.put("ProxyServer".toLowerCase(),"");
    h.put("ProxySSLType".toLowerCase(),"AUTO");
    h.put("ProxyUser".toLowerCase(),"");
    h.put("PseudoColumns".toLowerCase(),"");
    h.put("QueryMode".toLowerCase(),"Adaptive");
    h.put("Readonly".toLowerCase(),"false");
    h.put("RetryWaitTime".toLowerCase(),"2000");
    h.put("RowScanDepth".toLowerCase(),"50");
    h.put("RTK".toLowerCase(),"");
    h.put("SeparatorCharacter".toLowerCase(),".");
    h.put("SSLServerCert".toLowerCase(),"");
    h.put("SSOExchangeURL".toLowerCase(),"");
    h.put("SSOLoginURL".toLowerCase(),"");
    h.put("SSOProperties".toLowerCase(),"");
    h.put("Tables".toLowerCase(),"");
    h.put("TemporaryTokenDuration".toLowerCase(),"3600");
    h.put("ThreadCount".toLowerCase(),"5");
    h.put("Timeout".toLowerCase(),"60");
    h.put("TypeDetectionScheme".toLowerCase(),"RowScan");
    h.put("UseBatchWriteItemOperation".toLowerCase(),"False");
    h.put("UseConnectionPooling".toLowerCase(),"False");
    h.put("UseConsistentReads".toLowerCase(),"False");
    h.put("User".toLowerCase(),"");
    h.put("UserDefinedViews".toLowerCase(),"");
    h.put("UseSimpleNames".toLowerCase(),"False");
    h.put("Verbosity".toLowerCase(),"1");
    h.put("Views".toLowerCase(),"");
    // properties given by the caller override the defaults
    Hashtable connprops = ConnectionStringParser.parse(connectionString);
    Enumeration iter = connprops.keys();
    while (iter.hasMoreElements()) {
      String key = (String)iter.nextElement();
      String value = (String)connprops.get(key);
      // Two caller names that differ only in case map to the same lower-case key, and the one
      // enumerated last wins. Because Hashtable order is unspecified, which of them survives is
      // not fixed. A caller value of "" replaces the default and so removes that property from the
      // output.
      h.put(key.toLowerCase(),value);
    }
    // only non-empty values end up in the result
    iter = h.keys();
    while (iter.hasMoreElements()) {
      String key = (String)iter.nextElement();
      String value = (String)h.get(key);
      if (null == value || 0 == value.length())
        continue;
      // The separator goes before every entry except the first, so the result has no leading or
      // trailing semicolon.
      if (sb.length() > 0)
        sb.append(";");
      // a value holding ";" or starting with a quote is quoted so that it is read back whole
      String quote = value.indexOf(';') < 0 && value.charAt(0) != '"' && value.charAt(0) != '\'' ? "" : value.indexOf('"') < 0 ? "\"" : "'";
      sb.append(key).append("=").append(quote).append(value).append(quote);
    }
    return sb.toString();
  }
}
