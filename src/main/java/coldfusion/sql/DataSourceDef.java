/*
 * Holds one datasource's settings and turns them into a JDBC connection URL. The map constructor
 * and setMap both run init, which copies entries from a configuration map into fields, fills
 * defaults and rewrites the URL with the service name, the spy log file and extra driver options.
 * init also writes normalized values back into that same map and its URLMAP sub-map, so the
 * caller's map is changed. getJDBCUrl separately fills a per-vendor URL template from the
 * Executive driver configuration with this object's host, port, database and related values.
 * Static state built at class load holds the vendor-code table and the blocked and allowed
 * property sets used by validateBlockedProperties.
 */
package coldfusion.sql;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.Cast;
import coldfusion.runtime.StringFunc;
import coldfusion.runtime.Struct;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.IPAddressUtils;
import coldfusion.util.PasswordUtils;
import coldfusion.util.RB;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class DataSourceDef
{
	/**
	 * Key in extraData whose value is a map of connection properties; init checks it before
	 * appending default driver options to the URL.
	 */
	private static final String CONNECTION_STRING = "CONNECTIONPROPS";

	public static final String        ARGUMENTS            = "ARGS";
    private static final String EXTENSIONS = "log,txt";
    /**
	 * This is the default value of maxStatements.
	 * This is the maximum number of prepared statements that will be maintained per datasource.
	 */
	public static final int             DEFAULT_MAX_STATEMENTS = 1000;

	/**
	 * this is the time after which if no request has come on a connection it gets closed
	 */
	public static final int DEFAULT_EXPIRE_IDLE_CONNECTIONS = 420;
	public static final int DEFAULT_LOGIN_TIMEOUT = 30;
	public static final String DEFAULT_SELECT_METHOD = "direct";

	/**
	 * Filled once in the static block from the coldfusion.datasource.allowed.properties system
	 * property; every entry is lowercased so it can be matched against the lowercased blocked
	 * names.
	 */
	private static Set<String> ALLOWED_PROPERTIES = new HashSet<String>();

	public static final String MYSQL                        = "mysql";
	public static final String MARIADB                        = "mariadb";
	/**
	 * Maps a vendor key to its blocked property names; the MYSQL and MARIADB keys share one set
	 * instance.
	 */
	private static final Map<String, Set<String>> BLOCK_MAP = new HashMap<>();
	/**
	 * Union of every set in BLOCK_MAP, built once in the static block; validateBlockedProperties
	 * scans only this set, not the per-vendor map.
	 */
	private static final Set<String>              ALL_BLOCKED_PROPERTIES;
	private static final String                   ALLOW_LOAD_LOCAL_IN_FILE    = "allowLoadLocalInfile";
	private static final String                   ALLOW_URL_IN_LOCAL_IN_FILE  = "allowUrlInLocalInfile";
	private static final String                   AUTO_DESERIALIZE            = "autoDeserialize";

	/**
	 * Adds the trimmed, lowercased value and skips null or blank input; lowercasing matters
	 * because validateBlockedProperties compares against a lowercased URL.
	 */
	private static void addToSet(Set<String> set, String s) {
		if (s != null && s.trim().length() > 0) {
			set.add(s.trim().toLowerCase());
		}
	}

	/**
	 * Validates that the JDBC connection string uses no blocked connection properties
	 * unless they are explicitly allowed.
	 * @param jdbcUrl the JDBC connection string
	 * @throws UnsupportedOperationException if any blocked properties are found
	 */
	public static void validateBlockedProperties(String jdbcUrl) {
		// A null string is rejected outright, not passed over.
		if (jdbcUrl == null) {
			CFLogs.SERVER_LOG.debug("null JDBC connection string");
			throw new UnsupportedOperationException(RB.getString(DataSourceDef.class, "Blocked.Db.Url", ""));
		}
		// Fully decoding first means a percent-encoded property name is still found;
		// decodeUrlRepeated throws if decoding does not settle.
		String decodedUrl = decodeUrlRepeated(jdbcUrl).toLowerCase(Locale.ROOT);
		for (String prop : ALL_BLOCKED_PROPERTIES) {
			// A plain substring test, so a blocked name anywhere in the decoded URL, including
			// inside a value, rejects the whole string unless that name was listed in the
			// allowed-properties system property.
			if (!ALLOWED_PROPERTIES.contains(prop) && decodedUrl.contains(prop)) {
				CFLogs.SERVER_LOG.debug(prop + " is a blocked connection property");
				throw new UnsupportedOperationException(RB.getString(Executive.class, "Blocked.Db.Connection.String",
						prop, "-Dcoldfusion.datasource.allowed.properties"));
			}
		}
	}

	public static final String SQLSERVER                    = "MSSQLServer";

	public static final String ORACLE                       = "Oracle";

	public static final String SYBASE                       = "Sybase";

	public static final String DB2                          = "DB2";

	public static final String INFORMIX                     = "Informix";

	public static final String OTHER                        = "other";

	public static final String JNDI                         = "jndi";

	public static final String ODBC                         = "odbc";

	/**
	 * Integer vendor codes stored as values in VENDORS and held in the type field; setType(int)
	 * treats MSDAO specially.
	 */
	protected static final int SQLSERV = 1;

	protected static final int ORA = 2;

	protected static final int SYB = 3;

	protected static final int DEEBEE2 = 4;

	protected static final int IFX = 5;

	protected static final int OTHR = 6;
	protected static final int MSDAO = 8;

	protected static final int J2EE = 7;

	private static final String JDBCBehavior = "jdbcbehavior";
	private static final String SEMICOLON_SEP = ";";


	/**
	 * Vendor name to Integer code table, filled in the static block and read by setType(String).
	 */
	public static Map VENDORS;
	public static final String URL					  = "url";
	public static final String URLMAP                  = "urlmap";
	public static final String CLASS                   = "class";
	public static final String DESC                    = "description";
	public static final String USER                    = "username";
	public static final String PASSWORD                = "password";
	public static final String POOLING                 = "pooling";
	public static final String TIMEOUT                 = "timeout";
	public static final String PORT                    = "port";
	public static final String TYPE                    = "type";
	public static final String INTERVAL                = "interval";
	public static final String MAXCONNECTIONS          = "maxconnections";
	public static final String DSN            		   = "name";
	public static final String VENDOR            		   = "DRIVER";
	public static final String LOGINTIMEOUT            = "login_timeout";
	public static final String MAXPOOLEDSTATEMENTS	   = "MaxPooledStatements";
	public static final String DATABASE				   = "database";
	public static final String HOST                    = "host";
	public static final String CONNECTION_DISABLED     = "disable";
	public static final String DISABLE_BLOB            = "disable_blob";
	public static final String DISABLE_CLOB            = "disable_clob";
	public static final String MAX_CLOB_SIZE           = "buffer";
	public static final String MAX_BLOB_SIZE           = "blob_buffer";
	public static final String SID                     = "sid";
	public static final String SERVICENAME             = "servicename";
	public static final String SELECT_METHOD           = "select_method";
	public static final String SEND_STRING_PARAM_AS_UNICODE = "sendStringParametersAsUnicode";
	public static final String INFORMIX_SERVER         = "informixServer";
	public static final String USE_SPY_LOG             = "usespylog";
	public static final String SPY_LOG_FILE			   = "spylogfile";
	public static final String VALIDATION_QUERY		   = "validationQuery";
	public static final String VALIDATE_CONNECTION     = "validateConnection";
	public static final String SUPPORT_LINKS     = "supportlinks";
	public static final String DISABLE_AUTOGEN_KEYS = "disable_autogenkeys";
	public static final String ALTER 	= "alter";
	public static final String UPDATE 	= "update";
	public static final String DELETE 	= "delete";
	public static final String STOREDPROC 	= "storedproc";
	public static final String INSERT 	= "insert";
	public static final String DROP 	= "drop";
	public static final String CREATE 	= "create";
	public static final String REVOKE 	= "revoke";
	public static final String SELECT 	= "select";
	public static final String GRANT 	= "grant";
	public static final String CLIENTINFO = "clientinfo";
	public static final String CI_CLIENTHOSTNAME = "ClientHostName";
	public static final String CI_CLIENTUSERNAME = "ClientUser";
	public static final String CI_APPLICATIONNAME = "ApplicationName";
	public static final String CI_APPLICATIONNAME_PREFIX = "ApplicationNamePrefix";

	private String dsn;
	private String className;
	private String desc = "";
	private String username;
	private String password;
	private String seed;
	private String url;
	private String sid;
	private String serviceName;
	private String driver;
	private boolean pooling = true;
	private boolean isDynamic = false;
	private boolean removeOnPageEnd = false;

	/**
	 * Both default to DEFAULT_EXPIRE_IDLE_CONNECTIONS; init replaces them only when the map has
	 * the TIMEOUT or INTERVAL key, and the value must then be a Number.
	 */
	private int timeout = DEFAULT_EXPIRE_IDLE_CONNECTIONS;
	private int interval = DEFAULT_EXPIRE_IDLE_CONNECTIONS;

	private Map extraData;

	/**
	 * Stays OTHR until setVendor or setType runs; setType(String) also falls back to OTHR for any
	 * name missing from VENDORS.
	 */
	private int type = OTHR;
	private String jndiName;


	private Hashtable     jndienv;
	/**
	 * Stays -1 when the URLMAP sub-map has no MAXCONNECTIONS entry, because
	 * setMaxConnections(Object) ignores null.
	 */
	private int				maxconnections = -1;
	private int				port;
	private int				logintimeout = DEFAULT_LOGIN_TIMEOUT;

	private String            vendor;
	private int 			  maxPooledStatements = DEFAULT_MAX_STATEMENTS;
	private String database;
	private String host;
	/**
	 * The map passed to init; get reads from it only when allowedSQL is null.
	 */
	private Map               dsnMap;
	private String            selectMethod     = DEFAULT_SELECT_METHOD;
	private boolean           strPrmUni;
	private String            ifxSrv;
	/**
	 * One Boolean per SQL keyword, filled by putAllowedSQL during init; restrictedSQL is derived
	 * from it and must be recomputed whenever it changes.
	 */
	private Struct allowedSQL						 = new Struct();
	private boolean restrictedSQL							 = false;
	public boolean isConnectionEnabled;
	public boolean isBlobEnabled;
	public boolean isClobEnabled;
	public boolean disableAutogenKeys = false;
	public int maxBlobSize = 64000;
	public int maxClobSize = 64000;
	private boolean useSpyLog = false;
	private String spyLogFile = null;
	private boolean supportLinks = true;
	private String validationQuery;
	private boolean validateConnection = false;
	private Struct clientInfoProperties = new Struct();

	private static final Boolean TRUE_VALUE            = new Boolean(true);

	private static final Boolean FALSE_VALUE           = new Boolean(false);
	private static final String ALWAYS_SEND_SETTXN_ISOLEVEL = "alwaysSendSetTxnIsoLevel"; 
	private static final String SET_TXN_ISOLEVEL = "alwaysSendSetTxnIsoLevel=true";
	private static final String USE_SYSTEM_PROXY_OPTIONS = "useSystemProxyOptions"; 
	private static final String DISABLE_PROXY_SETTINGS_FROM_SYSTEM_PROPERTIES = "useSystemProxyOptions=false";

    public static String          ODBC_CLASS           = "com.inzoom.jdbcado.Driver";

	public static String          ODBC_URL             = "jdbc:izmado:Provider=MSDASQL;";

    private static final int MAX_URL_DECODE_ITERATIONS = 10;

	static {
		Set<String> mysqlBlocked = new HashSet<>();
		addToSet(mysqlBlocked, ALLOW_LOAD_LOCAL_IN_FILE);
		addToSet(mysqlBlocked, ALLOW_URL_IN_LOCAL_IN_FILE);
		addToSet(mysqlBlocked, AUTO_DESERIALIZE);
		BLOCK_MAP.put(MYSQL, mysqlBlocked);
		BLOCK_MAP.put(MARIADB, mysqlBlocked);
		Set<String> all = new HashSet<>();
		for (Set<String> per : BLOCK_MAP.values()) {
			all.addAll(per);
		}
		ALL_BLOCKED_PROPERTIES = all;
		String allowedProperties = System.getProperty("coldfusion.datasource.allowed.properties", "");
		if (allowedProperties != null) {
			// Splits on commas and trims the spaces around them, so "a, b" yields "a" and "b";
			// each part is lowercased to match the blocked set.
			String[] props = allowedProperties.split("\\s*,\\s*");
			for (String prop : props) {
				ALLOWED_PROPERTIES.add(prop.toLowerCase());
			}
		}
		VENDORS = new Struct();
		VENDORS.put(SQLSERVER, new Integer(SQLSERV));
		VENDORS.put(ORACLE, new Integer(ORA));
		VENDORS.put(SYBASE, new Integer(SYB));

		VENDORS.put(DB2, new Integer(DEEBEE2));
		VENDORS.put(INFORMIX, new Integer(IFX));
		VENDORS.put(OTHER, new Integer(OTHR));
		VENDORS.put(JNDI, new Integer(J2EE));
		VENDORS.put(ODBC, new Integer(MSDAO));
	}

	public DataSourceDef()
	{
	}

	public DataSourceDef(Map m)
	{
		init(m);
	}

	private String setServiceNameinJDBCURL(String url)
	{
		if(url != null && !url.isEmpty()) {
			String serviceNameAttr = "ServiceName=" + serviceName;
			ArrayList<String> urlAttributes = new ArrayList<String>();
			Collections.addAll(urlAttributes, url.split(SEMICOLON_SEP));
			if(urlAttributes.size()>1) {
				if(urlAttributes.get(1).startsWith("SID"))
					urlAttributes.set(1, serviceNameAttr);
				else
					urlAttributes.add(1,serviceNameAttr);
			}
			// split drops trailing empty segments, so a trailing semicolon in the input does not
			// survive the rejoin.
			return String.join(SEMICOLON_SEP, urlAttributes)  ;
		}
		return url;
    }
    
    /**
     * Matches when the text before "=" in any semicolon segment, lowercased, starts with key;
     * callers pass the key already lowercased, so "AlwaysSendSetTxnIsoLevel=true" matches
     * "alwayssendsettxnisolevel".
     */
    private boolean keyExistsInURL(String url,String key){
        String urlParams[] = url.trim().split(SEMICOLON_SEP);
        for(String keyVal: urlParams){
            String splitKeyVal[] = keyVal.split("=");
            if(splitKeyVal[0].toLowerCase().startsWith(key))
                return true;
        }
        return false;
    }

	/**
	 * The map must hold a non-null URLMAP sub-map: it becomes extraData, which later steps read
	 * and write. The map itself is also updated in place, under the URL, VALIDATE_CONNECTION and
	 * CLIENTINFO keys.
	 */
	private void init(Map m)
	{
		dsnMap = m;
		LOG.debug("DatasourceDef before: " + m);
		setDsn(( String ) m.get(DSN));
		setDesc(( String ) m.get(DESC));
		setUsername(( String ) m.get(USER));
		setPassword(( String ) m.get(PASSWORD));
		// The pooling value may be of any type; it is converted to a string, and Boolean.valueOf
		// is true only for "true", ignoring case.
		String pool = m.get(POOLING) == null ? null : String.valueOf(m.get(POOLING));
		if (pool != null)
			setPooling(Boolean.valueOf(pool));
		if (m.containsKey(TIMEOUT))
			setTimeout((( Number ) m.get(TIMEOUT)).intValue());
		if (m.containsKey(INTERVAL))
			setInterval((( Number ) m.get(INTERVAL)).intValue());

		// Must run before setPort, setMaxConnections and setLoginTimeout, because they read from
		// or write into extraData.
		setExtraData(( Map ) m.get(URLMAP));

		setPort(extraData.get(PORT));

		setJndienv(( Hashtable ) m.get("jndiEnv"));

		setMaxConnections(extraData.get(MAXCONNECTIONS));
		// setVendor also sets type, and setClassName falls back to the vendor's driver
		// configuration when CLASS is absent, so the vendor must be set first; the J2EE check
		// below also depends on it.
		setVendor(( String ) m.get(VENDOR));
		setClassName(( String ) m.get(CLASS));
		
		setLoginTimeout(m.get(LOGINTIMEOUT));
		setHost((String)extraData.get(HOST));
		setDatabase((String)extraData.get(DATABASE));
		setSid((String)extraData.get(SID));
		String serviceName = (String) extraData.get(SERVICENAME);
		if(serviceName != null && !serviceName.isEmpty())
		{
			setServiceName(serviceName);
			// Writes the rewritten URL back into the map, so origUrl read below already carries
			// the service name.
			m.put(URL,setServiceNameinJDBCURL((String)m.get(URL)));
		}
		setSelectMethod((String) extraData.get(SELECT_METHOD));
		if(extraData.containsKey(SEND_STRING_PARAM_AS_UNICODE))
			setStrPrmUni(Cast._boolean(extraData.get(SEND_STRING_PARAM_AS_UNICODE)));
		setIfxSrv((String) extraData.get(INFORMIX_SERVER));
		// For the J2EE type, a jndienv table in the URLMAP sub-map replaces the one taken from the
		// top-level jndiEnv key.
		Hashtable envString = (Hashtable) extraData.get("jndienv");
		if(getType()==J2EE && envString!=null){
				setJndienv(envString);
		}

		// Every one of the ten keywords gets an entry, false when absent, so setRestrictedSQL
		// reports restricted unless all ten are set to true.
		putAllowedSQL(m.get(ALTER),ALTER);
		putAllowedSQL(m.get(UPDATE),UPDATE);
		putAllowedSQL(m.get(DELETE),DELETE);
		putAllowedSQL(m.get(STOREDPROC),STOREDPROC);
		putAllowedSQL(m.get(INSERT),INSERT);
		putAllowedSQL(m.get(DROP),DROP);
		putAllowedSQL(m.get(CREATE),CREATE);
		putAllowedSQL(m.get(REVOKE),REVOKE);
		putAllowedSQL(m.get(SELECT),SELECT);
		putAllowedSQL(m.get(GRANT),GRANT);
		setRestrictedSQL();

		// These map entries are negative flags, so a missing disable key leaves the feature
		// enabled.
		isConnectionEnabled = !(Cast._boolean(m.get(CONNECTION_DISABLED)));
		isBlobEnabled = !(Cast._boolean(m.get(DISABLE_BLOB)));
		isClobEnabled = !(Cast._boolean(m.get(DISABLE_CLOB)));
		if(m.containsKey(MAX_BLOB_SIZE))
			maxBlobSize = Cast._int(m.get(MAX_BLOB_SIZE));
		if(m.containsKey(MAX_CLOB_SIZE))
			maxClobSize = Cast._int(m.get(MAX_CLOB_SIZE));
		Object disableKeys = m.get(DISABLE_AUTOGEN_KEYS);
		if (disableKeys != null) {
			disableAutogenKeys = Cast._boolean(disableKeys);
		}
		setUseSpy(extraData.get(USE_SPY_LOG));
		Object origLogFile = extraData.get(SPY_LOG_FILE);
		// setSpyLogFile returns "" unless the name is a non-empty string with an allowed
		// extension, and the cleaned name is stored back in extraData.
		String allowedLogFile = setSpyLogFile(origLogFile);
		extraData.put(SPY_LOG_FILE,allowedLogFile);
		//update extraData
		if (allowedLogFile.isEmpty())
		{
			// With no usable log file, spy logging is switched off both in extraData and in the
			// field.
			extraData.put(USE_SPY_LOG,false);
			setUseSpy(extraData.get(USE_SPY_LOG));
		}
		String origUrl = (String) m.get(URL);
		if ((origLogFile!=null) && (origLogFile instanceof String)) {
			String origLogFileName = (String) origLogFile;
			// When the name was changed, every occurrence of the original name in the URL is
			// replaced; for a rejected "a.exe" the result is "" and the name is removed from the
			// URL.
			if (!origLogFileName.equals(allowedLogFile) && origUrl != null)
				origUrl = origUrl.replace(origLogFileName, allowedLogFile);
		}
		
        // Only for this one driver class are extra options appended to a non-empty URL; each is
        // skipped when it already appears in the CONNECTION_STRING map or in the URL itself.
        if("macromedia.jdbc.MacromediaDriver".equalsIgnoreCase(getClassName())) {
            if(origUrl != null && !origUrl.isEmpty()) {
                Map connProperties = new CaseInsensitiveMap();
                if(extraData.containsKey(CONNECTION_STRING))
                    connProperties = (Map) extraData.get(CONNECTION_STRING);
                
                // This branch appends both the isolation-level option and the proxy option; the
                // next branch appends only the proxy option.
                if(vendor.equalsIgnoreCase("oracle")){
                    if(!connProperties.containsKey(ALWAYS_SEND_SETTXN_ISOLEVEL)
                       && !keyExistsInURL(origUrl,"alwayssendsettxnisolevel"))
                        origUrl = origUrl+ SEMICOLON_SEP + SET_TXN_ISOLEVEL;
                    
                    if(!connProperties.containsKey(USE_SYSTEM_PROXY_OPTIONS)
                        && !keyExistsInURL(origUrl,"usesystemproxyoptions"))
                        origUrl = origUrl+ SEMICOLON_SEP + DISABLE_PROXY_SETTINGS_FROM_SYSTEM_PROPERTIES;
                }
				else if(vendor.equalsIgnoreCase("mssqlserver")) {
					if(!connProperties.containsKey(USE_SYSTEM_PROXY_OPTIONS)
					&& !keyExistsInURL(origUrl,"usesystemproxyoptions"))
						origUrl = origUrl+ SEMICOLON_SEP + DISABLE_PROXY_SETTINGS_FROM_SYSTEM_PROPERTIES;
				}
                // append jdbcbehavior=0 unless the URL already sets it
                if(origUrl.toLowerCase().indexOf(JDBCBehavior) == -1)
                    origUrl = origUrl+ SEMICOLON_SEP + JDBCBehavior + "=0";
            }
        }
		// The URL stored here replaces any URL that setType put in place earlier during setVendor,
		// and the same value is written back into the map.
		setUrl(origUrl);
		m.put(URL,origUrl);
		setSupportLinks(extraData.get(SUPPORT_LINKS));
		setValidationQuery((String) m.get(VALIDATION_QUERY));
		Object val =  m.get(VALIDATE_CONNECTION) ;
		if(val != null )
			setValidateConnection(Cast._boolean(val));
		else
		{
			// Records the default in the map too, so later readers of the map see an explicit
			// false.
			m.put(VALIDATE_CONNECTION,Boolean.FALSE);
			setValidateConnection(Boolean.FALSE);
		}
		
		// The CLIENTINFO entry is always replaced by clientInfoProperties, whose three flags are
		// Booleans and whose prefix is "" when missing.
		Map clientinfoMap = (Map) m.get(CLIENTINFO);
		if(clientinfoMap != null)
		{
			clientInfoProperties.put(CI_CLIENTHOSTNAME, (clientinfoMap.get(CI_CLIENTHOSTNAME) != null)? Cast._boolean(clientinfoMap.get(CI_CLIENTHOSTNAME)) : FALSE_VALUE);  
			clientInfoProperties.put(CI_CLIENTUSERNAME, (clientinfoMap.get(CI_CLIENTUSERNAME) != null)? Cast._boolean(clientinfoMap.get(CI_CLIENTUSERNAME)) : FALSE_VALUE);
			clientInfoProperties.put(CI_APPLICATIONNAME, (clientinfoMap.get(CI_APPLICATIONNAME) != null)? Cast._boolean(clientinfoMap.get(CI_APPLICATIONNAME)) : FALSE_VALUE);
			clientInfoProperties.put(CI_APPLICATIONNAME_PREFIX,  (clientinfoMap.get(CI_APPLICATIONNAME_PREFIX) != null)? clientinfoMap.get(CI_APPLICATIONNAME_PREFIX) : "");
			m.put(CLIENTINFO, clientInfoProperties);
		}
		else
		{
			clientInfoProperties.put(CI_CLIENTHOSTNAME, Boolean.FALSE);  
			clientInfoProperties.put(CI_CLIENTUSERNAME, Boolean.FALSE);
			clientInfoProperties.put(CI_APPLICATIONNAME, Boolean.FALSE);
			clientInfoProperties.put(CI_APPLICATIONNAME_PREFIX, "");
			m.put(CLIENTINFO, clientInfoProperties);
		}
		LOG.debug("DatasourceDef after: " + m);
	}

            final private static Logger	LOG		= Logger.getLogger("datasources");

	public String getDriver() {
		return driver;
	}

	public void setDriver(String d) {
		this.driver = d;
	}

	/**
	 * Boolean.valueOf on the text form is true only for "true" in any case, so values such as
	 * "yes" or "1" are stored as false.
	 */
	private void putAllowedSQL(Object opAllowed,String sqlOpKeyword) {
		if(opAllowed==null)
			allowedSQL.put(sqlOpKeyword, FALSE_VALUE);
		else{
			String sqlOp = opAllowed.toString();
			if(Boolean.valueOf(sqlOp))
				allowedSQL.put(sqlOpKeyword, TRUE_VALUE);
			else
				allowedSQL.put(sqlOpKeyword, FALSE_VALUE);
		}
	}

	public Struct getAllowedSQL() {
		return allowedSQL;
	}

	/**
	 * Recomputes restrictedSQL so it stays consistent with the newly assigned struct.
	 */
	public void setAllowedSQL(Struct allowedSQL) {
		this.allowedSQL = allowedSQL;
		setRestrictedSQL();
	}

	/**
	 * Restricted when any Boolean value in allowedSQL is false; values that are not Boolean are
	 * skipped, and a null struct counts as unrestricted.
	 */
	private	void setRestrictedSQL(){
		if(allowedSQL==null){
			restrictedSQL = false;
			return;
		}
		Enumeration keys = allowedSQL.keys();
		while(keys.hasMoreElements()){
			Object sqlAllowed = allowedSQL.get(keys.nextElement());
			if(sqlAllowed!=null && sqlAllowed instanceof Boolean){
				if(!((Boolean)sqlAllowed).booleanValue()){
					restrictedSQL = true;
					return;
				}
			}
		}
		restrictedSQL = false;
	}


	public boolean isSQLRestricted(){
		return restrictedSQL ;
	}

	public void setMap(Map m)
	{
		init(m);
	}

	public boolean isRemoveOnPageEnd() {
		return removeOnPageEnd;
	}

	public void setRemoveOnPageEnd(boolean removeOnPageEnd) {
		this.removeOnPageEnd = removeOnPageEnd;
	}

	/**
	 * The key is lowercased first. Lookups go to allowedSQL whenever it is non-null, which holds
	 * after init unless setAllowedSQL(null) was called; only then is dsnMap consulted.
	 */
	public Object get(Object key)
	{
		if (key == null)
			return null;
		if (allowedSQL != null)
			return allowedSQL.get(key.toString().toLowerCase());
		else
			return dsnMap.get(key.toString().toLowerCase());
	}

	public boolean isDynamic() {
		return isDynamic;
	}

	public void setDynamic(boolean dynamic) {
		isDynamic = dynamic;
	}

	public String getIfxSrv() {
		return ifxSrv;
	}

	public void setIfxSrv(String ifxSrv) {
		this.ifxSrv = ifxSrv;
	}

	public boolean getStrPrmUni() {
		return strPrmUni;
	}

	public void setStrPrmUni(String strPrmUni) {
		this.strPrmUni =  Cast._boolean(strPrmUni);
	}

	public void setStrPrmUni(boolean bl) {
		this.strPrmUni = bl;

	}

	public String getSelectMethod() {
		return selectMethod;
	}

	public void setSelectMethod(String selectMethod) {
		this.selectMethod = selectMethod;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getServicename() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	public int getMaxClobSize() {
		return maxClobSize;
	}

	public void setMaxClobSize(int maxClobSize) {
		this.maxClobSize = maxClobSize;
	}

	public int getMaxBlobSize() {
		return maxBlobSize;
	}

	public void setMaxBlobSize(int maxBlobSize) {
		this.maxBlobSize = maxBlobSize;
	}

	public boolean isClobEnabled() {
		return isClobEnabled;
	}

	public void setClobEnabled(boolean clobEnabled) {
		isClobEnabled = clobEnabled;
	}

	public boolean isBlobEnabled() {
		return isBlobEnabled;
	}

	public void setBlobEnabled(boolean blobEnabled) {
		isBlobEnabled = blobEnabled;
	}

	public boolean isConnectionEnabled() {
		return isConnectionEnabled;
	}

	public void setConnectionEnabled(boolean connectionEnabled) {
		isConnectionEnabled = connectionEnabled;
	}

	public int getLogintimeout() {
		return logintimeout;
	}

	public void setLogintimeout(int logintimeout) {
		this.logintimeout = logintimeout;
	}

	public int getMaxconnections() {
		return maxconnections;
	}

	public void setMaxConnections(int maxconnections) {
		this.maxconnections = maxconnections;
	}

	public void setDatabase(String db){
		this.database = db;
	}

	public String getDatabase(){
		return database;
	}

	public void setHost(String host){
		this.host = host;
	}

	public String getHost(){
		return host;
	}
	public void setVendor(String vendor){
		this.vendor = vendor;
		setType(vendor);
    }
    
    public String getVendor(){
        return vendor;
    }

	public Hashtable getJndienv() {
		return jndienv;
	}

	/**
	 * Cast._cast supplies the Integer; a null result leaves the previous timeout in place. The
	 * value, even null, is still recorded under "_logintimeout", so extraData must not be null.
	 */
	public void setLoginTimeout(Object to){
		Integer i =  (Integer)Cast._cast(to,Integer.class);
		if(i != null){
			this.logintimeout = i;
		}
		this.extraData.put("_logintimeout",i);
	}

	public int getLoginTimeout(){
		return this.logintimeout;
	}

	/**
	 * "_port" is recorded before unboxing, so a null cast result leaves "_port" null and the port
	 * unchanged, because the unboxing exception is caught here; any other conversion failure is
	 * swallowed in the same way.
	 */
	public void setPort(Object port){
		try
		{
			Integer i = (Integer)Cast._cast(port,Integer.class);
			this.extraData.put("_port",i);
			this.port = i;
		}catch(Exception e){}
	}

	public void setPort(int port){
		this.port =  port;
	}


	public int getPort(){
		return this.port;
	}
	/**
	 * A null argument keeps the current value, which is -1 when it was never set.
	 */
	public void setMaxConnections(Object maxcon){
		if(maxcon != null){
			Integer i = (Integer)Cast._cast(maxcon,Integer.class);
			this.maxconnections = i;
			
		}
	}
	
	public int getMaxConnections() {
		return maxconnections ;
	}

	public void setJndienv (Hashtable jndienv){
		this.jndienv = jndienv;
	}

	/**
	 * Splits on commas, then each token at its first "="; tokens with no "=" are skipped. For
	 * "a=b,c,d=e=f" the result maps a to "b" and d to "e=f".
	 */
	public static final Hashtable parseJndiEnv(String envString){
		Hashtable jenv=new Hashtable();
		StringTokenizer stok=new StringTokenizer(envString, ",");
		while(stok.hasMoreElements()){
			String token=stok.nextToken();
			int idx=token.indexOf("=");
			if(idx<0) continue;
			String name=token.substring(0,idx);
			String value=token.substring(idx+1,token.length());
			jenv.put(name,value);
		}
		return jenv;
	}

	public void setJNDIName(String jndiName){
		this.jndiName=jndiName;
    }
    
    /**
     * Reads the "jndiname" entry of extraData and not the jndiName field; extraData must be
     * non-null.
     */
    public String getJNDIName(){
        return (String) this.extraData.get("jndiname");
	}
	/**
	 * A null name leaves the type unchanged; a name missing from VENDORS becomes OTHR.
	 */
	public void setType(String type)
	{
		if (type==null) return;
		Integer ty = ( Integer ) VENDORS.get(type);

		if (ty == null)
		{
			setType(OTHR);
		}
		else setType(ty.intValue());
	}

	public void setType(int type)
	{
		this.type = type;
		// For the MSDAO code the URL and driver class are rebuilt from the current username,
		// password, driver and host, so those should be set before the type.
		if (type == MSDAO) {
			setUrl(getJadoZoomUrl(this));
			setClassName(ODBC_CLASS);
		}
	}

	public int getType()
	{
		return type;
	}

	public String getDsn()
	{
		return dsn;
	}

	public void setDsn(String dsn)
	{
		this.dsn = dsn;
	}

	public String getClassName()
	{
		return className;
	}

	/**
	 * A null class name is filled from the CLASS entry of the vendor's driver configuration in
	 * Executive, trimmed; if that configuration or entry is missing the field stays null.
	 */
	public void setClassName(String className)
	{
		if ((className == null) && (getVendor() != null))
		{
			Executive  executive = Executive.getInstance();
			Map driverConfig = (Map) executive.getDrivers().get(getVendor());
			if (driverConfig != null && driverConfig.containsKey(CLASS)) {
				className = driverConfig.get(CLASS).toString().trim();
			}
		}
		this.className = className;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	/**
	 * The stored value is kept in encrypted form and decrypted here with the instance seed, or the
	 * Executive seed when none is set; null and "" are returned as they are.
	 */
	protected String getPassword()
	{
		if (password == null)
		{
			return null;
		}
		if(password.equals(""))
			return "";

		Executive  executive = Executive.getInstance();
		return PasswordUtils.decryptPassword(password,seed!=null ? seed : executive.getSeed());
	}

	public void setPassword(String password)
	{
		setPassword(password, false);
	}

	/**
	 * With encrypt true the value is encrypted with the same seed choice that getPassword uses, so
	 * the two stay consistent only if the seed does not change in between.
	 */
	public void setPassword(String password, boolean encrypt)
	{
		if (encrypt)
		{
			Executive  executive = Executive.getInstance();
			this.password  = PasswordUtils.encryptPassword(password,seed!=null ? seed : executive.getSeed());
		}
		else this.password = password;
	}

	/**
	 * Encrypts whatever is currently stored, so the stored value must be plain text before this
	 * call.
	 */
	public void encryptPassword()
	{
		setPassword(password, true);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public boolean isPooling()
	{
		return pooling;
	}

	public void setPooling(boolean pooling)
	{
		this.pooling = pooling;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getInterval()
	{
		return interval;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	public boolean getUseSpyLog()
	{
		return useSpyLog;
	}

	public void setUseSpy(Object useSpy)
	{
		try
		{
			useSpyLog = Cast._boolean(useSpy);
		}catch(Exception e)
		{
			useSpyLog = false;
		}
	}

	public String getSpyLogFile()
	{
		return spyLogFile;
	}

	/**
	 * Always resets the field first, so a null, empty, non-string or wrongly extended name leaves
	 * it as "", and that value is returned.
	 */
	public String setSpyLogFile(Object logFile)
	{
		spyLogFile = "";
		if (logFile!=null && (logFile instanceof String)) {
			String file = (String)logFile;
			if (file != null && !(file.isEmpty()) && (checkAllowedFileExtensions(file).equals("true"))) {
				spyLogFile = file;
			}
		}		
		return spyLogFile;
	}

	/**
	 * Returns the string "true" when allowed and the extension list otherwise; callers compare
	 * against "true". A null or empty name counts as allowed. The extension is taken after the
	 * last dot and compared ignoring case, so "spy.LOG" passes, while ".log" fails because its dot
	 * is at index 0.
	 */
	protected static String checkAllowedFileExtensions(String file){

			if(file == null || (file != null && file.isEmpty()) ){ return "true"; }

			 String extensions = EXTENSIONS;

             int index = file.lastIndexOf(".");
             if(index > 0){
                 String extension = file.substring(index + 1, file.length());
                 StringTokenizer stok = new StringTokenizer(extensions,",");
                 while(stok.hasMoreTokens()){
                      String token = stok.nextToken();
                       if(token.equalsIgnoreCase(extension))
                            return "true";
                 }
             }
         return extensions;
	}

	public boolean getSupportLinks()
	{
		return supportLinks;
	}

	/**
	 * A value that cannot be converted leaves links supported.
	 */
	public void setSupportLinks(Object supportLinks)
	{
		try
		{
			this.supportLinks = Cast._boolean(supportLinks);
		}catch(Exception e)
		{
			this.supportLinks = true;
		}
	}

	public String getValidationQuery()
	{
		return validationQuery;
	}

	public void setValidationQuery(String validationQuery)
	{
		this.validationQuery = validationQuery;
	}

	public boolean isValidateConnection()
	{
		return validateConnection;
	}

	public void setValidateConnection(boolean validateConnection)
	{
		this.validateConnection = validateConnection;
	}

	public Struct getClientInfoProperties()
	{
		return clientInfoProperties;
	}

	public void setClientInfoProperties(Struct clientInfoProperties)
	{
		this.clientInfoProperties = clientInfoProperties;
	}

	public Map getExtraData()
	{
		return extraData;
	}

	public void setExtraData(Map extraData)
	{
		this.extraData = extraData;
	}
        
    public void setMaxPooledStatements(int stmts){
        this.maxPooledStatements = stmts;
    }
    
    /**
     * An extraData entry overrides the field and must be a String holding an integer, because it
     * is cast to String and passed to parseInt.
     */
    public int getMaxPooledStatements(){
        if(this.extraData != null){
            Object mxp = this.extraData.get(MAXPOOLEDSTATEMENTS);
            if(mxp != null){
                return Integer.parseInt((String)mxp);
            }
        }
        return this.maxPooledStatements;
    }

	public boolean isDisableAutogenKeys(){
		return disableAutogenKeys;
	}

	public void setDisableAutogenKeys(boolean disable) {
		this.disableAutogenKeys = Cast._boolean(disable);
	}

	/**
	 * For driver "D", host "h", user "u" and password "p" this yields ODBC_URL followed by
	 * "Driver={D};Server=h;USER ID=u;Password=p;". The password part appears only when a username
	 * is set, and it holds the decrypted value.
	 */
	protected static String getJadoZoomUrl(DataSourceDef def) {
	  String username = def.getUsername();
	  String pwd = def.getPassword();
          StringBuffer url = new StringBuffer(70);
	  url.append(ODBC_URL);
	  url.append("Driver={");
	  url.append(def.getDriver());
	  url.append("};Server=");
	  url.append(def.getHost());
	  url.append(";");

      if (username != null) {
         url.append("USER ID=");
         url.append(username);
         url.append(";");

         if (pwd != null) {
            url.append("Password=");
            url.append(pwd);
            url.append(";");
         }
      }

	  return url.toString();

	}

	/**
	 * Fills the URL template from the vendor's driver configuration, returning null when there is
	 * no configuration or it has no URL entry. Each bracketed placeholder is found and replaced
	 * ignoring case; when a value is missing, the placeholder is removed and, for several of them,
	 * so is its "name=" prefix.
	 */
	public	static String getJDBCUrl(DataSourceDef def) {
		Executive executive = Executive.getInstance();
		String url, driverPort;
		Map driverConfig = (Map) executive.getDrivers().get(def.getVendor());
		if (driverConfig == null) {
			return null;
		}

		if (!driverConfig.containsKey(URL)) {
			return null;
		}

		url = driverConfig.get(URL).toString();
		String host = def.getHost();
		if (StringFunc.FindNoCase("[host]",url,1) != 0) {
			if (host != null && host.trim().length() != 0)
            {
                String hostVal = "";
                // A bracket is added only for an IPv6 host that holds a colon; otherwise anything
                // from the first colon on is dropped, so "db1:1433" becomes "db1". A blank host
                // becomes "localhost".
                if (IPAddressUtils.isIPV6(def.getHost()) && StringFunc.FindNoCase(":",host,1) != 0)
                    hostVal = "["+host+"]";
                else
                    hostVal = host.split(":")[0];
				url = StringFunc.ReplaceNoCase(url,"[host]",hostVal,"ONE");
            }
			else
				url = StringFunc.ReplaceNoCase(url,"[host]","localhost","ONE");
		}
		int port = def.getPort();
		if (StringFunc.FindNoCase("[port]",url,1) != 0) {
			// A non-zero port wins. Otherwise the driver's default port is used if it exists and
			// the host has no backslash, and an empty default or no default removes ":[port]"
			// entirely.
			if (port != 0 ) 
				url = StringFunc.ReplaceNoCase(url,"[port]",Integer.toString(port),"ONE");
			else if (driverConfig.get(PORT) != null && (host == null || host.indexOf("\\") == -1)){
                driverPort = driverConfig.get(PORT).toString().trim();
                if(driverPort.length() != 0)
                    url = StringFunc.ReplaceNoCase(url, "[port]",driverPort,"ONE");
                else
                    url = StringFunc.ReplaceNoCase(url,":[port]", "", "ONE");
            }
			else
				url = StringFunc.ReplaceNoCase(url,":[port]", "", "ONE");
		}

        String database = def.getDatabase();
		if (StringFunc.FindNoCase("[database]",url,1) != 0) {
			if (database != null && database.trim().length() != 0)
				url = StringFunc.ReplaceNoCase(url,"[database]",database.trim(),"ONE");
			else {
				url = StringFunc.ReplaceNoCase(url,"[database]","","ONE");
				// Besides the empty placeholder, the first "databaseName=" text is removed so no
				// empty attribute is left.
				url = StringFunc.ReplaceNoCase(url,"databaseName=","","ONE");
			}
		}

		String datasource = def.getDsn();
		if (StringFunc.FindNoCase("[datasource]",url,1) != 0) {
			if (datasource != null && datasource.trim().length() != 0)
				url = StringFunc.ReplaceNoCase(url,"[datasource]",datasource.trim(),"ONE");
			else {
				url = StringFunc.ReplaceNoCase(url,"[datasource]","","ONE");
				url = StringFunc.ReplaceNoCase(url,"serverDatasource=","","ONE");
			}
		}
		url = StringFunc.ReplaceNoCase(url,"[args]","","ALL");

                // A missing extraData is replaced by an empty map, so the lookups below fall back
                // to their defaults.
                Map urlMap = def.getExtraData();
                if(urlMap == null)
                    urlMap = new HashMap();

		if(StringFunc.FindNoCase("[isnewdb]",url,1) != 0 )  {
			Object isNewDB = urlMap.get("isnewdb");
			if(isNewDB != null)
				url = StringFunc.ReplaceNoCase(url,"[isnewdb]",isNewDB.toString().trim(),"ALL");
			else
				url = StringFunc.ReplaceNoCase(url,"[isnewdb]","false","ALL");
		}
		if(StringFunc.FindNoCase("[qTimeout]",url,1) != 0 )   {
			Object qTimeout = urlMap.get("qTimeout");
			if(qTimeout != null)
				url = StringFunc.ReplaceNoCase(url,"[qTimeout]",qTimeout.toString().trim(),"ALL");
			else
				url = StringFunc.ReplaceNoCase(url,"[qTimeout]","0","ALL");
		}
		if(StringFunc.FindNoCase("[informix_server]",url,1) != 0 )   {
			String informixServer = def.getIfxSrv() ;
			if (informixServer != null && informixServer.trim().length() != 0) {
				url = StringFunc.ReplaceNoCase(url, "[informix_server]", informixServer.trim(), "ALL");
			}else{
				url = StringFunc.ReplaceNoCase(url,"[informix_server]", "", "ALL");
				url = StringFunc.ReplaceNoCase(url,"informixServer=","","ALL");
			}

		}

		if(StringFunc.FindNoCase("[SID]",url,1) != 0 )   {
			String SID = def.getSid() ;
			if (SID != null && SID.trim().length() != 0) {
				url = StringFunc.ReplaceNoCase(url, "[SID]", SID.trim(), "ALL");
			}else{
				url = StringFunc.ReplaceNoCase(url,"[SID]", "", "ALL");
			}
		}
		if(StringFunc.FindNoCase("[ServiceName]",url,1) != 0 )   {
			String serviceName = def.getServicename() ;
			if (serviceName != null && serviceName.trim().length() != 0) {
				url = StringFunc.ReplaceNoCase(url, "[ServiceName]", serviceName.trim(), "ALL");
			}else{
				url = StringFunc.ReplaceNoCase(url,"[ServiceName]", "", "ALL");
			}
		}

		if(StringFunc.FindNoCase("[applicationintent]",url,1) != 0 )   {
			Object applicationIntent = urlMap.get("applicationintent");
			if(applicationIntent != null)
               url = StringFunc.ReplaceNoCase(url, "[applicationintent]", applicationIntent.toString().trim(),
                        "ALL");
			else {
			    url = StringFunc.ReplaceNoCase(url,"[applicationintent]", "", "ALL");
			    url = StringFunc.ReplaceNoCase(url,"applicationintent=","","ALL");
			}
		}

		if(StringFunc.FindNoCase("[selectMethod]",url,1) != 0 )   {
			String selectMethod = def.getSelectMethod() ;
			if (selectMethod != null && selectMethod.trim().length() != 0) {
				url = StringFunc.ReplaceNoCase(url, "[selectMethod]", selectMethod.trim(), "ALL");
			}else {
				url = StringFunc.ReplaceNoCase(url, "[selectMethod]", "", "ALL");
				url = StringFunc.ReplaceNoCase(url,"selectMethod=","","ALL");
			}
		}

		if(StringFunc.FindNoCase("[sendStringParametersAsUnicode]",url,1) != 0 )  {
			// String.valueOf of the boolean is always "true" or "false", and that is what is
			// inserted.
			String strPrmUni =  String.valueOf(def.getStrPrmUni());
			if(strPrmUni != null  && strPrmUni.trim().length()!= 0)
				url = StringFunc.ReplaceNoCase(url, "[sendStringParametersAsUnicode]",strPrmUni.trim(), "ALL");
			else
				url = StringFunc.ReplaceNoCase(url, "[sendStringParametersAsUnicode]","false", "ALL");

		}

		if(StringFunc.FindNoCase("[databaseFile]",url,1) != 0 )  {
			Object databaseFile = urlMap.get("databaseFile");
			// Backslashes are doubled before insertion, so C:\db\x.mdb becomes C:\\db\\x.mdb in
			// the URL.
			if(databaseFile != null)
				url = StringFunc.ReplaceNoCase(url, "[databaseFile]",
						StringFunc.Replace(databaseFile.toString().trim(),
								"\\" /*old string*/, 
								"\\\\" /*replace with*/, "ALL"), 
						"ALL");
			else
				url = StringFunc.ReplaceNoCase(url, "[databaseFile]",""
						, "ALL");

		}
		
		// Appended on every call, even when the template already ends with a semicolon or contains
		// this option.
		url = url + ";MaxPooledStatements=" + def.getMaxPooledStatements();
		// SupportLinks is added only for a SID-based definition whose extraData has the exact key
		// "supportLinks".
		if(def.getSid() != null && urlMap.containsKey("supportLinks"))
			url = url + ";SupportLinks=" + def.getSupportLinks() ;

        if(def.getUseSpyLog()) {
            if ((def.getSpyLogFile() != null)) {
                url = url + ";SpyAttributes=(log=(file)"+def.getSpyLogFile()+"; linelimit=80;logTName=yes;timestamp=yes)";
            }
           }
		return url;
	}

	/**
	 * Package-private; it must be set before a password is encrypted or decrypted if the instance
	 * seed is to be used instead of the Executive seed.
	 */
	void setSeed(String seed) {
		this.seed = seed;
	}
	
	/**
	 * Repeatedly decodes URL until it reaches a stable form (same before and after decoding).
	 * @param url the URL to decode
	 * @return the fully decoded URL
	 * @throws UnsupportedOperationException if decoding fails or doesn't converge within the max depth
	 */
	private static String decodeUrlRepeated(String url) {
		// Each pass decodes the previous result, and the loop returns as soon as a pass changes
		// nothing. For "%2561" the passes give "%61", then "a", then "a", so "a" is returned on
		// the third pass. A decoding exception ends the loop without a result, and so does
		// reaching MAX_URL_DECODE_ITERATIONS; both then throw below. The decoder also turns "+"
		// into a space.
		boolean isUrlSafe = false;
		String current = url;
		for (int i = 0; i < MAX_URL_DECODE_ITERATIONS; i++) {
			String decoded;
			try {
				decoded = URLDecoder.decode(current, StandardCharsets.UTF_8.name());
			} catch (Exception e) {
				break;
			}
			if (decoded.equals(current)) {
				isUrlSafe = true;
				return decoded;
			}
			current = decoded;
		}
		if(!isUrlSafe) {
			throw new UnsupportedOperationException(RB.getString(DataSourceDef.class, "Blocked.Db.Url.EncodingDepth", MAX_URL_DECODE_ITERATIONS));
		}
		return current;
	}

}
