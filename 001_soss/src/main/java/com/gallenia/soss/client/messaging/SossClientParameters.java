/*
 * Reads a line-oriented parameters file of "keyword value" directives into typed client settings,
 * dispatching each keyword through a static table of handlers that write into the instance being
 * loaded. A bad value is logged and appended to an error buffer tagged with the file name and line
 * number, and the setting keeps its default; the notify_config handler throws instead. Once the
 * whole file is read, loadCloudGateways may replace the remote gateway map with gateways fetched
 * by running external programs from the install directory, when a selected_store names a store
 * listed by a store_access directive. save writes update_time, rem_gw and auto_start lines back
 * over the same file.
 */
package com.gallenia.soss.client.messaging;

import com.gallenia.soss.client.util.BitConverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Both constructors load the file at once. The map getters hand out the live maps, so a caller's
 * changes are visible to save.
 */
public class SossClientParameters {

    /**
     * Named after the runtime class; recordError sends every recorded problem here as a warning.
     */
    protected final Logger _logger = LogManager.getLogger(this.getClass());

    /**
     * Groups every gateway address for one store name, all sharing one management port; the
     * constructor checks its arguments and throws rather than recording errors.
     */
    public static class RemoteGatewayParam {

        public final String storeName;
        public final int managementPort;
        public final List<InetSocketAddress> gateways;

        RemoteGatewayParam(String storeName, int managementPort, InetSocketAddress gateway) {
            if (storeName == null)
                throw new NullPointerException("storeName must not be null.");
            // The same 79-character limit that addGateway checks, so a name that passes there also
            // passes here.
            if (storeName.length() > 79)
                throw new IllegalArgumentException("rem_gw - Store name too long: " + storeName);
            if (storeName.length() == 0)
                throw new IllegalArgumentException("rem_gw - Store name cannot be empty string.");
            // Rejects 0 and anything above 0xFFFF; addGateway catches this
            // IllegalArgumentException and records its message.
            if (managementPort == 0 || managementPort > 0xFFFF)
                throw new IllegalArgumentException("rem_gw - invalid management port: " + managementPort);
            this.storeName = storeName;
            this.managementPort = managementPort;
            // The list rejects null and unresolved addresses, so this first add throws on a bad
            // gateway just as later adds would.
            this.gateways = new SocketAddressList(5);
            gateways.add(gateway);
        }

    }

    /**
     * Ends each entry appended by recordError, so getErrors yields one line per problem.
     */
    private final static String lineSeparator = System.getProperty("line.separator");

    /**
     * Filled once by the static initializer and shared by all instances; handlers receive the
     * instance they write into as an argument.
     */
    private static final Map<String,DirectiveHandler> _directiveHandlers = new HashMap<>();

    /**
     * Digits only, with optional surrounding whitespace, so a sign such as "-1" is reported as an
     * invalid entry rather than as out of range.
     */
    private static final Pattern _numericValuePattern = Pattern.compile("^\\s*(\\d+)\\s*$");
    private static final Pattern _remoteGatewayPattern = Pattern.compile("^\\s*([^\\s]+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\s*,\\s*(\\d+)\\s*$");
    private static final Pattern _useSSLPattern = Pattern.compile("^\\s*([^\\s]+)\\s*,\\s*(\\d+)\\s*$");
    private static final Pattern _autoStartPattern = Pattern.compile("^\\s*([^\\s]+)\\s*,\\s*([01])\\s*$");
    /**
     * Matched against the untrimmed line; the value keeps any trailing whitespace, which the
     * numeric and gateway patterns tolerate.
     */
    private static final Pattern _directivePattern = Pattern.compile("^(\\w+)\\s+(.+)$");

    private static final String MGTI_STORE_ACC_PRIVATE = "private";
    private static final String MGTI_STORE_ACC_PUBLIC = "public";
    private static final String MGTI_STORE_ACC_PUBLIC_SSL = "public_secure";
    /**
     * Matches a whole store_access line from the show_prov reply: group 2 is the store name, 3 the
     * access mode, 4 and 5 the two program paths, 6 to 8 the three values passed to the adapter,
     * and the line must end with the word null.
     */
    private static final Pattern _storeAccess = Pattern.compile("^\\s*(store_access)\\s*([^\\s]+)\\s*,\\s*("+MGTI_STORE_ACC_PUBLIC_SSL+"|"+MGTI_STORE_ACC_PUBLIC+"|"+MGTI_STORE_ACC_PRIVATE+")\\s*,\\s*([^\\s]+.exe)\\s*,\\s*([^\\s]+)\\s*,\\s*([^\\s]+)\\s*,\\s*([^\\s]+)\\s*,\\s*([^\\s]+)\\s*,\\s*(null)\\s*$", Pattern.CASE_INSENSITIVE);
    /**
     * Matches only the value part of a store_access directive from the file, with eight fields and
     * any token in last place; only group 1, the store name, is kept.
     */
    private static final Pattern _storeAccessEncrypted = Pattern.compile("^\\s*([^\\s]+)\\s*,\\s*("+MGTI_STORE_ACC_PUBLIC_SSL+"|"+MGTI_STORE_ACC_PUBLIC+"|"+MGTI_STORE_ACC_PRIVATE+")\\s*,\\s*([^\\s]+.exe)\\s*,\\s*([^\\s]+)\\s*,\\s*([^\\s]+)\\s*,\\s*([^\\s]+)\\s*,\\s*([^\\s]+)\\s*,\\s*([^\\s]+)\\s*$", Pattern.CASE_INSENSITIVE);
    private static final String IP = "\\s*(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\s*";
    private static final String PORT = "\\s*(\\d+)\\s*";
    /**
     * Six comma-separated fields per adapter reply line; loadCloudGateways takes group 2 or 5 as
     * the address and groups 1 and 3 or 4 and 6 as the management and server ports.
     */
    private static final Pattern _blackBoxReply = Pattern.compile("^\\s*(\\d+)\\s*,\\s*(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\s*,\\s*(\\d+)\\s*$");

    // location of the parameters file. Parameters read from that file.
    private String _filename;

    /**
     * Base directory for the program paths used by loadCloudGateways and the working directory of
     * every process runBlackBox starts.
     */
    private String _installPath;

    /**
     * Stays -1 until an update_time directive is accepted; a rejected value keeps the previous
     * one.
     */
    private long _updateTime = -1L; // Time, in seconds, of the most recent update to this file.
    private int _maxLocalRetries = 30; // Maximum number of retries when doing local cache access.
    private int _maxRemoteRetries = 2; // Maximum number of retries when fetching local session cache from remote cache.
    private int _maxAccessTime = 0; // Max expected SOSS cache access time (in secs).
    /**
     * The max_svr_conn handler accepts 2 to 32 and falls back to 4.
     */
    private int _maxServerConn = 4;

    private int _statsInterval = 6; // no longer used

    /**
     * loadCloudGateways clears this and refills it under the single name
     * "__SOSS_remote_client_access".
     */
    private Map<String, RemoteGatewayParam> _remoteGatewayParameters = new HashMap<>(5); // key is store name.
    /**
     * Written back by save only for store names that also have an entry in the gateway map.
     */
    private Map<String, Boolean> _autoStartParameters = new HashMap<>(5); // key is store name.

    /**
     * Created on the first recorded error, so getErrors returns null for a file with no problems.
     */
    private StringBuilder _errors = null;

    // state information used when parsing
    private int _lineNumber = 0;

    // "init" parameters
    private int _runAsRemoteClient = 0;
    private int _ignoreAppIdForKeyHashing = 0;
    /**
     * not_ready_timeout accepts 0 up to Integer.MAX_VALUE and falls back to 2.
     */
    private int _notReadyTimeout = 2;

    // Cloud mode parameters
    private boolean _usePrivateIp = false; // when false, use public IP addresses in remote gateway parameters
    /**
     * Set from the file only by a use_secure_conn line for "__SOSS_remote_client_access"; the
     * cloud access mode overrides it.
     */
    private boolean _useSecurePorts = false;   // when true, use secure ports in remote gateway parameters

    // Azure specific
    private InetSocketAddress _azureVIP = null;

    /**
     * Keyed by BitConverter.hashAppName of the lowercased cache name; values are store names.
     */
    private HashMap<Integer, String> _configuredNotifyCaches = new HashMap<>();
    /**
     * Same keys as the map above; true when the notify_config line ended in exactly "1".
     */
    private HashMap<Integer, Boolean> _configuredOverrideNotifyCaches = new HashMap<>();

    /**
     * Handlers are stateless singletons, so the target instance is passed in on each call.
     */
    private interface DirectiveHandler {
        void handleDirective(SossClientParameters instance, String values);
    }

    /**
     * IOException from opening or reading the file propagates; problems inside the file are only
     * recorded.
     */
    public SossClientParameters(File paramsFile) throws IOException {

        _filename = paramsFile.getAbsolutePath();
        // getParent returns the directory part of the path as given, so the install path is the
        // file's own directory.
        _installPath = paramsFile.getParent();

        load(paramsFile);

    }
    
    /**
     * Same as the other constructor, but processes are run and program paths resolved under the
     * given directory instead.
     */
    public SossClientParameters(File paramsFile, String installPath) throws IOException {

        _filename = paramsFile.getAbsolutePath();
        _installPath = installPath;

        load(paramsFile);

    }

    private void load(File paramsFile) throws IOException {
        // Reads with the platform default charset.
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(paramsFile)));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                Matcher m;
                DirectiveHandler handler;

                // process the line...
                ++_lineNumber;
                // A directive needs a word, whitespace, then a value. Blank and comment lines are
                // skipped. Lines with only a keyword and lines starting with another non-word
                // character are each recorded as syntax errors, and loading goes on.
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
                m = _directivePattern.matcher(line);
                if (!m.matches()) {
                    recordError("Syntax: " + line);
                    continue;
                }
                // Keywords are matched exactly, so case matters: "Rem_gw" is an unknown directive.
                handler = _directiveHandlers.get(m.group(1));
                if (null == handler) {
                    recordError("unknown directive: " + m.group(1));
                    continue;
                }
                // A handler that throws, such as notify_config on a malformed value, ends loading;
                // the finally block still closes the reader, but the cloud step below does not
                // run.
                handler.handleDirective(this, m.group(2));
            }
        } finally {
            r.close();
        }

        // Runs only after every line, so selected_store and store_access may appear in either
        // order.
        loadCloudGateways();
    }

    /**
     * Uses the current _lineNumber, so errors recorded by loadCloudGateways carry the last line
     * number of the file; an entry reads like "params.conf(12): rem_gw - Duplicate remote gateway
     * specified: ...".
     */
    private void recordError(String errMsg) {
        _logger.warn(errMsg);
        if (null == _errors)
            _errors = new StringBuilder();
        _errors.
                append(_filename).append('(').append(_lineNumber).append("): ").append(errMsg).append(lineSeparator);
    }

    /**
     * Truncates and rewrites the file with only update_time, rem_gw and auto_start lines; the
     * other settings read by load are not written.
     */
    public void save() throws FileNotFoundException {

        PrintWriter pw = new PrintWriter(_filename);
        try {

            // Stamps the current time in seconds, not _updateTime, padding the keyword to 17
            // columns.
            pw.printf("%-17s %s%n", "update_time", System.currentTimeMillis() / 1000);

            for (RemoteGatewayParam gw : _remoteGatewayParameters.values()) {
                // One rem_gw line per address, so a store with three gateways is written as three
                // lines sharing name and management port, which load merges back.
                for (InetSocketAddress sa : gw.gateways) {
                    try{
                    pw.printf("%-17s %s, %s, %s, %s%n", "rem_gw", gw.storeName, gw.managementPort, sa.getAddress().getHostAddress(), sa.getPort());
                    }catch (NullPointerException npe)
                    {
                        // Prints the stack trace and rethrows; the finally below still closes the
                        // writer.
                        npe.printStackTrace();
                        throw npe;
                    }
                }
                if (this._autoStartParameters.containsKey(gw.storeName)) {
                    try{
                    // Writes 1 for a TRUE entry and 0 for FALSE or a null value, matching what
                    // parseAutoStart accepts.
                    pw.printf("%-17s %s, %s%n", "auto_start", gw.storeName, Boolean.TRUE.equals(_autoStartParameters.get(gw.storeName)) ? 1 : 0);
                    }catch (NullPointerException npe)
                    {
                        npe.printStackTrace();
                        throw npe;
                    }
                }
            }

        } finally {
            pw.close();
        }
    }

    // -----------------
    // Accessors:
    // -----------------

    public long getUpdateTime() {
        return _updateTime;
    }

    public int getMaxLocalRetries() {
        return _maxLocalRetries;
    }

    public int getMaxRemoteRetries() {
        return _maxRemoteRetries;
    }

    public int getMaxAccessTime() {
        return _maxAccessTime;
    }

    public int getMaxServerConnections() {
        return _maxServerConn;
    }

    public Map<String, Boolean> getAutoStartParameters() {
        // The live map is returned, not a copy.
        return _autoStartParameters;
    }

    public int getRunAsRemoteClient() {
        return _runAsRemoteClient;
    }

    public int getIgnoreAppidHashing() {
        return _ignoreAppIdForKeyHashing;
    }

    public int getNotReadyTimeout() {
        return _notReadyTimeout;
    }

    public HashMap<Integer, String> getConfiguredNotifyCaches() {
        return this._configuredNotifyCaches;
    }

    public HashMap<Integer, Boolean> getConfiguredOverrideNotifyCaches() {
        return this._configuredOverrideNotifyCaches;
    }

    public boolean getUsePrivateIP() {
        return this._usePrivateIp;
    }

    public boolean getUseSSL() {
        return this._useSecurePorts;
    }

    public InetSocketAddress getAzureVIP() {
        return this._azureVIP;
    }

    public Map<String, RemoteGatewayParam> getRemoteGatewayParameters() {
        // The live map is returned; entries changed by a caller are what save writes.
        return _remoteGatewayParameters;
    }

    public String getErrors() {
        // Null means nothing was recorded, neither during load nor in the cloud step.
        return (null == _errors ? null : _errors.toString());
    }

    // -------------
    // Processing
    // -------------
    private long parseLong(String values, String paramName, long defaultValue, long minValue, long maxValue) {
        // Returns the value only when it is all digits and within minValue..maxValue inclusive;
        // any failure records an error and returns defaultValue. For max_svr_conn, " 40 " exceeds
        // the maximum of 32 and yields 4.
        Matcher m = _numericValuePattern.matcher(values);
        if (!m.matches()) {
            recordError(paramName + " - invalid entry: " + values);
            return defaultValue;
        }
        try {
            long value = Long.parseLong(m.group(1));
            if (value < minValue) {
                recordError(paramName + " - less than minimum (" + minValue + "): " + values);
                return defaultValue;
            } else if (value > maxValue) {
                recordError(paramName + " - greater than maximum (" + maxValue + "): " + values);
                return defaultValue;
            }
            return value;
        } catch (NumberFormatException nfe) {
            recordError(paramName + " - invalid entry: " + values);
            return defaultValue;
        }
    }

    private void parseRemoteGateway(String values) throws AssertionError {
        String gatewayName;
        int managementPort;
        int serverPort;
        String ip;

        Matcher m = _remoteGatewayPattern.matcher(values);
        if (!m.matches()) {
            recordError("rem_gw - gateway definition syntax error: " + values);
            return;
        }
        try {
            gatewayName = m.group(1);
            // Digit strings that overflow an int end in the catch below with the same syntax
            // error.
            managementPort = Integer.parseInt(m.group(2));
            serverPort = Integer.parseInt(m.group(4));
            ip = m.group(3);

            // Passes the raw value so every error from addGateway quotes the original text.
            addGateway(gatewayName, managementPort, serverPort, ip, values);
        } catch (NumberFormatException e) {
            recordError("rem_gw - gateway definition syntax error: " + values);
        }
    }

    private void parseUseSSL(String values) throws AssertionError {
        String gatewayName;
        boolean useSSL;

        // Accepts any name, but only "__SOSS_remote_client_access" changes a setting; other names
        // are silently ignored.
        Matcher m = _useSSLPattern.matcher(values);
        if(!m.matches()) {
            recordError("use_secure_conn - syntax error: " + values);
            return;
        }
        try {
            gatewayName = m.group(1);
            // Any non-zero number enables secure ports, so "2" counts the same as "1".
            useSSL = (Integer.parseInt(m.group(2)) != 0 );

            if("__SOSS_remote_client_access".equals(gatewayName))
                _useSecurePorts = useSSL;
        } catch (NumberFormatException e) {
            recordError("use_secure_conn - syntax error: " + values);
        }
    }

    /**
     * Checks run in order: name length, zero ports, address construction, resolution, literal-IP
     * form, then merge or create. Zero ports are replaced by fixed defaults after recording an
     * error, and processing goes on; every other failure records an error and drops the gateway.
     */
    private void addGateway(String gatewayName, int managementPort, int serverPort, String ip, String values) {
        InetSocketAddress gwAddress;
        RemoteGatewayParam existingGw;

        // check validity of name
        if (gatewayName.length() > 79) {
            recordError("rem_gw - Gateway name too long: " + values);
            return;
        }

        // check for ports 0
        if (managementPort == 0) {
            recordError("rem_gw - Management Port cannot be 0: " + values);
            managementPort = 0x02CD; // use default.
        }

        if (serverPort == 0) {
            recordError("rem_gw - Server Port cannot be 0: " + values);
            serverPort = 0x02CE; // use default.
        }


        // check that the InetSocketAddress is valid address
        gwAddress = null;
        try {
            // A server port above 65535 throws IllegalArgumentException here and is recorded.
            gwAddress = new InetSocketAddress(ip, serverPort);
        } catch (IllegalArgumentException iae) {
            recordError("rem_gw - " + iae.getMessage() + ": " + values);
            return;
        }

        if (gwAddress.isUnresolved()) {
            recordError("rem_gw - Invalid IP or unknown host: " + values);
            return;
        }

        // An address built from an IP literal prints with an empty host name before the slash, so
        // a string starting with "/" shows no name was looked up.
        if (!gwAddress.toString().startsWith("/")) {
            recordError("rem_gw - Value was hostname, not IP address: " + values);
            return;
        }
        existingGw = _remoteGatewayParameters.get(gatewayName);
        // A repeated store name adds to the existing list, but only when its management port
        // matches the first definition and the address is new.
        if (null != existingGw) {
            if (existingGw.managementPort != managementPort) {
                recordError("rem_gw - Another remote gateway exists with same name but different management port: " + values);
                return;
            }
            if (existingGw.gateways.contains(gwAddress)) {
                recordError("rem_gw - Duplicate remote gateway specified: " + values);
                return;
            }

            existingGw.gateways.add(gwAddress);
        } else {
            RemoteGatewayParam newGw;
            newGw = null;
            try {
                // A management port above 0xFFFF is first rejected here, by the constructor's
                // check.
                newGw = new RemoteGatewayParam(gatewayName, managementPort, gwAddress);
            } catch (IllegalArgumentException e) {
                recordError(e.getMessage());
                return;
            }
            _remoteGatewayParameters.put(gatewayName, newGw);
        }
    }

    private void parseAutoStart(String values) {
        Matcher m = _autoStartPattern.matcher(values);
        if (!m.matches()) {
            recordError("auto_start - unexpected value: " + values);
            return;
        }
        // True only for "1"; a later auto_start line for the same store replaces the earlier
        // value.
        _autoStartParameters.put(m.group(1), "1".equals(m.group(2)));
    }

    private void parseRunAsRemoteClient(String values) {
        // Accepts 0, 1 or 2; anything else records an error and resets to 0.
        _runAsRemoteClient = (int) parseLong(values, "runas_remcli", 0L, 0L, 2L);
    }

    private void parseIgnoreAppIdHashing(String values) {
        // Accepts 0 or 1, falling back to 0.
        _ignoreAppIdForKeyHashing = (int) parseLong(values, "ignore_key_appid", 0L, 0L, 1L);
    }

    private void parseNotReadyTimeout(String values) {
        _notReadyTimeout = (int)parseLong(values, "not_ready_timeout",2L,0L,Integer.MAX_VALUE);
    }

    private void parseNotifyConfig(String value){
        // Splits on commas, so "storeA, Orders, 1" gives store "storeA", cache "orders" and
        // override true.
        String[] values = value.split(",\\s*");
             if(values.length !=3)
             {
                 // Unlike the other directives, a wrong field count throws, which propagates out
                 // of load.
                 throw new IllegalArgumentException(String.format("Unexpected notify configuration; expected notify_config storeName, cacheName, 0|1. Actual: %s", value));
             }
        String storeName = values[0].trim();
        String cacheName = values[1].trim().toLowerCase();
        String override = values[2].trim();
        // Any third field other than exactly "1" stores false; a later line for the same cache
        // name replaces both entries.
        this._configuredOverrideNotifyCaches.put(BitConverter.hashAppName(cacheName), override.compareTo("1") == 0);
        this._configuredNotifyCaches.put(BitConverter.hashAppName(cacheName), storeName);

    }

    // ---
    // Initializer
    // ---

    static {
        _directiveHandlers.put("update_time", new DirectiveHandler() {
            @Override
            public void handleDirective(SossClientParameters instance, String values) {
                // The maximum is the current time in seconds, so a future stamp is rejected and
                // the previous value is kept.
                instance._updateTime = instance.parseLong(values, "update_time", instance._updateTime, 0, System.currentTimeMillis() / 1000L);
            }
        });

        _directiveHandlers.put("max_lcl_retries", new DirectiveHandler() {
            @Override
            public void handleDirective(SossClientParameters instance, String values) {
                instance._maxLocalRetries = (int) instance.parseLong(values, "max_lcl_retries", 30L, 0, Integer.MAX_VALUE);
            }
        });

        _directiveHandlers.put("max_rem_retries", new DirectiveHandler() {
            @Override
            public void handleDirective(SossClientParameters instance, String values) {
                instance._maxRemoteRetries = (int) instance.parseLong(values, "max_rem_retries", 2L, 0, Integer.MAX_VALUE);
            }
        });

        _directiveHandlers.put("max_access_time", new DirectiveHandler() {
            @Override
            public void handleDirective(SossClientParameters instance, String values) {
                // Accepts 0 to 255 seconds, falling back to 0.
                instance._maxAccessTime = (int) instance.parseLong(values, "max_access_time", 0L, 0, 255L);
            }
        });

        _directiveHandlers.put("rem_gw", new DirectiveHandler() {
            @Override
            public void handleDirective(SossClientParameters instance, String values) {
                instance.parseRemoteGateway(values);
            }
        });

        _directiveHandlers.put("use_secure_conn", new DirectiveHandler() {
            @Override
            public void handleDirective(SossClientParameters instance, String values) {
                instance.parseUseSSL(values);
            }
        });

        _directiveHandlers.put("auto_start", new DirectiveHandler() {
            @Override
            public void handleDirective(SossClientParameters instance, String values) {
                instance.parseAutoStart(values);
            }
        });

        _directiveHandlers.put("max_svr_conn", new DirectiveHandler() {
            @Override
            public void handleDirective(SossClientParameters instance, String values) {
                instance._maxServerConn = (int) instance.parseLong(values, "max_svr_conn", 4L, 2, 32);
            }
        });

        _directiveHandlers.put("runas_remcli", new DirectiveHandler() {
            @Override
            public void handleDirective(SossClientParameters instance, String values) {
                instance.parseRunAsRemoteClient(values);
            }

        });

        // Accepted and ignored, so files that still carry this keyword load without errors.
        _directiveHandlers.put("allow_stale_reads", new DirectiveHandler() {
            @Override
            public void handleDirective(SossClientParameters instance, String values) {
                // noop.
            }

        });

        _directiveHandlers.put("store_access", new DirectiveHandler() {
            @Override
            public void handleDirective(SossClientParameters instance, String values) {
                instance.parseStoreAccess(values);
            }

        });

        _directiveHandlers.put("selected_store", new DirectiveHandler() {
            @Override
            public void handleDirective(SossClientParameters instance, String values) {
                instance.parseSelectedStore(values);
            }

        });

        _directiveHandlers.put("br_timeout", new DirectiveHandler() {
            // Accepted and ignored, like allow_stale_reads.
            @Override
            public void handleDirective(SossClientParameters instance, String values) {
                // noop.
            }

        });

        _directiveHandlers.put("stats_interval", new DirectiveHandler() {
            @Override
            public void handleDirective(SossClientParameters instance, String values) {
                // Accepts 0 to 255, falling back to 6.
                instance._statsInterval = (int) instance.parseLong(values, "stats_interval", 6L, 0, 255L);
            }

        });


        _directiveHandlers.put("ignore_key_appid", new DirectiveHandler() {
            @Override
            public void handleDirective(SossClientParameters instance, String values) {
                instance.parseIgnoreAppIdHashing(values);
            }
        });

        _directiveHandlers.put("not_ready_timeout", new DirectiveHandler() {
            @Override
            public void handleDirective(SossClientParameters instance, String values) {
                instance.parseNotReadyTimeout(values);
            }
        });

        _directiveHandlers.put("notify_config", new DirectiveHandler() {
            @Override
            public void handleDirective(SossClientParameters instance, String values) {
                instance.parseNotifyConfig(values);
            }
        });
    }

    /**
     * Holds what the show_prov reply gave for the selected store: the two program paths and the
     * values passed to the adapter when asking for gateways.
     */
    public static class CloudStoreAccessParams {
        String store_name;
        boolean publicIp;
        String windowsBlackBoxPath;
        String linuxBlackBoxPath;
        String cred1;
        String cred2;
        String cred3;
        String gcpSaf;

        public CloudStoreAccessParams(String store_name, boolean publicIp, String windowsBlackBoxPath, String linuxBlackBoxPath, String cred1, String cred2, String cred3 ) {
            this.store_name = store_name;
            this.publicIp = publicIp;
            this.windowsBlackBoxPath = windowsBlackBoxPath;
            this.linuxBlackBoxPath = linuxBlackBoxPath;
            this.cred1 = cred1;
            this.cred2 = cred2;
            this.cred3 = cred3;
        }
    }

    /**
     * Store names from store_access lines, in file order; loadCloudGateways only runs its steps
     * when selectedStore is in this list.
     */
    public List<String> storeAccessParams = new LinkedList<>();
    /**
     * First selected_store value, kept verbatim; later ones are recorded as errors.
     */
    public String selectedStore = null;

    private void parseStoreAccess(String values) throws AssertionError {
        Matcher m = _storeAccessEncrypted.matcher(values);
        // A value containing "gcp" anywhere skips the pattern check and takes the text before the
        // first comma as the store name.
        if (values.contains("gcp")) {
            String[] split = values.split(",");
            String storeName = split[0];
            storeAccessParams.add(storeName);
        } else {
            if (!m.matches()) {
                recordError("store_access - unexpected value: " + values);
                return;
            }
            String storeName = m.group(1);
            storeAccessParams.add(storeName);
        }

    }

    private void parseSelectedStore(String values) throws AssertionError {
        if (selectedStore != null) {
            recordError("selected_store - only one store could be selected: " + values);
            return;
        }
        // Stored exactly as the directive value, so it must equal a store_access name to select
        // it.
        selectedStore = values;

    }


    public void loadCloudGateways() {
        // Does nothing unless a selected store exists and appeared in a store_access line.
        if (selectedStore!=null && storeAccessParams.contains(selectedStore)) {
            // The rem_gw entries from the file are cleared before any step that can fail, so a
            // failure here leaves the map empty.
            _remoteGatewayParameters.clear();

            _useSecurePorts = false;
            // Selecting a cloud store forces remote-client mode regardless of any runas_remcli
            // line.
            _runAsRemoteClient = 1;

            // Retrieve store access parameters from soss
            File soss = new File(_installPath, "soss");
            String soss_reply;
            try {
                // Runs the soss program from the install directory with "show_prov" and the store
                // name; its combined output is parsed below.
                soss_reply = runBlackBox(soss.getAbsolutePath(), "show_prov", selectedStore);
            } catch (IOException e) {
                recordError("Cannot run soss" + soss.getAbsolutePath() + ":" + e.getLocalizedMessage());
                return;
            }
            CloudStoreAccessParams params = null;
            boolean isWindowsAzure = false;
            boolean isGcp = false;
            // Every store_access line overwrites params, so the last one in the reply wins.
            for (String line : soss_reply.split("\n")) {
                if (line.contains("store_access")) {
                    if (line.contains("gcp")) {
                        isGcp = true;
                        String[] values = line.split(",");
                        // Comma-split fields 2 and 3 are the program paths and 4 and 5 the adapter
                        // values; the third value is empty because this branch passes one fewer
                        // argument.
                        params = new CloudStoreAccessParams(selectedStore, !_usePrivateIp, values[2].trim(), values[3].trim(), values[4].trim(), values[5].trim(), "");
                    } else {
                        Matcher m = _storeAccess.matcher(line);
                        // A store_access line for a different store ends the whole step with an
                        // error rather than being skipped.
                        if (!m.matches() || !selectedStore.equals(m.group(2))) {
                            recordError("Unexpected value - cloud access adapter (1): " + line);
                            return;
                        }

                        String accessMode = m.group(3);

                        // public_secure gives secure ports over public addresses, private gives
                        // plain ports over private addresses, and public gives plain ports over
                        // public addresses.
                        _useSecurePorts = MGTI_STORE_ACC_PUBLIC_SSL.equals(accessMode);
                        _usePrivateIp = MGTI_STORE_ACC_PRIVATE.equals(accessMode);
                        // Any occurrence of "azure" in the line turns on the VIP handling below.
                        isWindowsAzure = line.contains("azure");
                        params =
                                new CloudStoreAccessParams(selectedStore, !_usePrivateIp, m.group(4), m.group(5), m.group(6), m.group(7), m.group(8));
                    }
                }
            }

            if (params == null) {
                recordError("Unexpected value - cloud access adapter (2):" + soss_reply);
                return;
            }

            String osName = System.getProperty("os.name").toLowerCase();

            // check that executable exists
            File blackBox;
            // Chooses the program path by OS name, resolved under the install directory.
            if (osName != null && osName.contains("win")) {
                blackBox = new File(_installPath, params.windowsBlackBoxPath);
            } else {
                blackBox = new File(_installPath, params.linuxBlackBoxPath);
            }

            if (!blackBox.exists()) {
                recordError("Cannot find cloud access adapter executable " + blackBox.getAbsolutePath());
                return;
            }

            // Ask the adapter for the store's gateways
            String reply;
            try {
                if (isGcp) {
                    // The gcp form passes two values plus the store name; the other form passes
                    // three plus the store name.
                    reply = runBlackBox(blackBox.getAbsolutePath(), "read_gateways", params.cred1, params.cred2, params.store_name);
                } else {
                    reply = runBlackBox(blackBox.getAbsolutePath(), "read_gateways", params.cred1, params.cred2, params.cred3, params.store_name);
                }
            } catch (IOException e) {
                recordError("Cannot run cloud access adapter" + blackBox.getAbsolutePath() + ":" + e.getLocalizedMessage());
                return;
            }

            if(isWindowsAzure) {
                // Forced after params was built, so params.publicIp still reflects the access mode
                // while gateway addresses below come from the private column.
                _usePrivateIp = true;
            }

            Matcher m;
            String blackBoxReplyLine;
            String ip;
            String mgt_port;
            String svr_port;

            // Each line must match; the first line that does not ends the step, keeping gateways
            // already added. An empty reply splits into one empty line and so records an adapter
            // error.
            for (String s : reply.split("\n")) {
                blackBoxReplyLine = s;
                m = _blackBoxReply.matcher(blackBoxReplyLine);
                if (!m.matches()) {
                    recordError("Adapter error:" + blackBoxReplyLine);
                    return;
                } else {

                    ip = _usePrivateIp ? m.group(5) : m.group(2);
                    if (_useSecurePorts) {
                        mgt_port = m.group(1);
                        svr_port = m.group(3);
                    } else {
                        mgt_port = m.group(4);
                        svr_port = m.group(6);
                    }

                    // store Azure VIP
                    if(isWindowsAzure && _azureVIP==null) {
                        String vipIP = m.group(2);
                        try {
                            _azureVIP = new InetSocketAddress(vipIP, Integer.parseInt(svr_port));
                        } catch (IllegalArgumentException iae) {
                            recordError("Error initializing Azure VIP:" + iae);
                            return;
                        }
                    }

                    try {
                        // All cloud gateways go under this fixed name, the same one parseUseSSL
                        // checks; the regex admits only digits, so only int overflow reaches the
                        // catch.
                        addGateway("__SOSS_remote_client_access", Integer.parseInt(mgt_port), Integer.parseInt(svr_port), ip, blackBoxReplyLine);
                    } catch (NumberFormatException e) {
                        throw new AssertionError(e);
                    }

                }
            }
            if(isWindowsAzure && _azureVIP==null)   {
                // Thrown rather than recorded, so it propagates out of load and the constructor.
                throw new RuntimeException("Windows Azure VIP not initilized.");
            }
        }
    }

    /**
     * Runs args[0] with the remaining arguments in the install directory and returns its output,
     * each line ending in "\n". Standard error is merged into the output, so error text reaches
     * the callers' pattern checks. It reads until the output stream ends, then closes the streams
     * and destroys the process; a failure to start throws IOException, which callers record.
     */
    private String runBlackBox(String... args) throws IOException {

        StringBuilder buf = new StringBuilder();

        ProcessBuilder pb = new ProcessBuilder(args);

        pb.directory(new File(_installPath));
        pb.redirectErrorStream(true);

        Process p = pb.start();

        InputStream stream = p.getInputStream();

        InputStreamReader isr = new InputStreamReader(stream);
        BufferedReader br = new BufferedReader(isr);

        String line = null;

        try {
            while ((line = br.readLine()) != null) {
                buf.append(line);
                buf.append("\n");
            }
        } finally {
            try {
                br.close();
                p.getOutputStream().close();
            } finally {
                p.destroy();
            }
        }

        return buf.toString();
    }

    /**
     * Keeps every gateway list free of null and unresolved addresses by checking each add, addAll
     * and set path before delegating.
     */
    private static class SocketAddressList extends ArrayList<InetSocketAddress> {
        private static final long serialVersionUID = 1L;

        public SocketAddressList(int initialCapacity) {
            super(initialCapacity);
        }

        @Override
        public boolean add(InetSocketAddress element) {
            checkAddress(element);
            return super.add(element);
        }

        @Override
        public void add(int index, InetSocketAddress element) {
            checkAddress(element);
            super.add(index, element);
        }

        @Override
        public boolean addAll(Collection<? extends InetSocketAddress> c) {
            for (InetSocketAddress a : c)
                checkAddress(a);
            return super.addAll(c);
        }

        @Override
        public boolean addAll(int index, Collection<? extends InetSocketAddress> c) {
            for (InetSocketAddress a : c)
                checkAddress(a);
            return super.addAll(index, c);
        }

        @Override
        public InetSocketAddress set(int index, InetSocketAddress element) {
            checkAddress(element);
            return super.set(index, element);
        }

        /**
         * Null raises NullPointerException and unresolved raises IllegalArgumentException; for
         * addAll, a bad element stops the call before anything is added.
         */
        private void checkAddress(InetSocketAddress element) {
            if (null == element)
                throw new NullPointerException("Gateway address must not be null.");
            if (element.isUnresolved())
                throw new IllegalArgumentException("Invalid gateway address: " + element);
        }

    }

}
