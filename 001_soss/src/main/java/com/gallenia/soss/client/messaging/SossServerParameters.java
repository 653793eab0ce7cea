/*
 * Loads server settings from a text file of "name value" lines into the public fields of this
 * class. A static table ties each directive name to a field, a default and an optional validator,
 * and the static block turns each row into a handler, keyed by directive name, that calls the
 * LoadField overload matching the field's type. The constructor first runs every handler with a
 * null value to set all defaults, then reads the file and calls the matching handler for each
 * directive line. Syntax errors, unknown names and failed parses or validations are collected as
 * text rather than thrown, and callers read them back through getErrors.
 */
package com.gallenia.soss.client.messaging;

import com.gallenia.soss.client.util.NetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//Server parameters read from a parameters file made of "name value" lines.

public class SossServerParameters {
    //General server parameters
    public InetAddress serverAddress;
    public InetAddress subnetMask;
    public InetAddress multiCastAddress;
    public int serverPort;
    public int managementPort;
    //License info
    public String encryptedLicenseKey = null;
    public String encryptedInstallDate0 = null;
    public String encryptedInstallDate1 = null;
    //SOSS specific parameters
    public int storeWeight;
    public boolean autoJoin;
    public int maxMemory;

    public int maxCache;
    public int netPerfFactor;

    public int maxEventTries;
    public int factoryParam;

    public int lruThreshold;
    public int replicationFlushThreshold;
    public int maxClientCacheKB;
    public InetAddress gatewayIP;
    public int gatewayPort;

    /**
     * Lets the static table build addresses from ints, since field initializers cannot throw
     * checked exceptions; an UnknownHostException becomes an AssertionError, which would abort
     * class initialization.
     */
    private static InetAddress iPAddressFromUInt(int ipAddressAsInt) {
        try {
            return NetUtils.iPAddressFromUInt(ipAddressAsInt);
        } catch (UnknownHostException uhe) {
            throw new AssertionError(uhe); //impossible
        }
    }

    /**
     * Accepts 1 through 65535, so 0 or 70000 yields a message and 718 passes. Each validator
     * returns null for a valid value. The validators must be declared above _parameters, because
     * static fields initialize in textual order and rows built earlier would hold null validators.
     */
    private static Validator _portValidator = new Validator() {
        public String getValidationMessage(Object o) {
            int value = (Integer) o;
            if (value <= 0 || value > 65535) return "Invalid port value";
            else return null;
        }
    };

    /**
     * Rejects the 4-byte all-zero address and any value given as a hostname: InetAddress.toString
     * prints "host/literal", and an address built from a literal has an empty host part, so only
     * those strings start with "/".
     */
    private static Validator _ipValidator = new Validator() {
        public String getValidationMessage(Object valueToValidate) {
            InetAddress addr = (InetAddress)valueToValidate;
            if (Arrays.equals(addr.getAddress(), new byte[] {0, 0, 0, 0}))
                return "Invalid IP address";
            if (!addr.toString().startsWith("/"))
                return "Value was hostname, not IP address";
            return null;
        }
    };

    /**
     * Zero is allowed; only values below zero are rejected.
     */
    private static Validator _isNonNegativeValidator = new Validator() {
        public String getValidationMessage(Object valueToValidate) {
            int value = (Integer) valueToValidate;
            if (value < 0) return "Value cannot be negative";
            else return null;
        }
    };

    //One entry for each parameter in the parameters file.  This creates a link between the parameter name, the field that
    //stores its value, and a default value for when the parameter is not explicitly specified.
    static Object[][] _parameters = {
            {"net_interface",     "serverAddress",        iPAddressFromUInt(0xFFFFFF00),  _ipValidator},
            {"subnet_mask",       "subnetMask",           iPAddressFromUInt(0xFFFFFF00),  _ipValidator},
            {"mcast_ip",          "multiCastAddress",     iPAddressFromUInt(0xE0000011),  _ipValidator},
            {"svr_port",          "serverPort",           718,                            _portValidator},
            {"mgt_port",          "managementPort",       717,                            _portValidator},
            {"license_key",       "encryptedLicenseKey",  null},
            {"install_date0",     "encryptedInstallDate0",null},
            {"install_date1",     "encryptedInstallDate1",null},
            {"store_weight",      "storeWeight",          0,                              _isNonNegativeValidator},
            {"auto_join",         "autoJoin",             true},
            {"max_memory",        "maxMemory",            0,                              _isNonNegativeValidator},
            {"max_cache",         "maxCache",             10000,                          _isNonNegativeValidator},
            {"net_perf_factor",   "netPerfFactor",        100,                            _isNonNegativeValidator},
            {"max_event_tries",   "maxEventTries",        0,                              _isNonNegativeValidator},
            {"factory_param",     "factoryParam",         0,                              _isNonNegativeValidator},
            {"lru_threshold",     "lruThreshold",         100,                            _isNonNegativeValidator},
            {"repl_threshold",    "replicationFlushThreshold",60,                         _isNonNegativeValidator},
            {"max_client_cache",  "maxClientCacheKB",     100000,                         _isNonNegativeValidator},
            {"gateway_ip",        "gatewayIP",            iPAddressFromUInt(0xFFFFFFFF),  _ipValidator},
            {"gateway_port",      "gatewayPort",          718,                            _portValidator},
    };

    /**
     * A null value means the handler applies the row's default.
     */
    private interface ParameterHandler {
        void saveValue(SossServerParameters instance, String value);
    }

    /**
     * Returns null when the value is acceptable, otherwise a message for recordError.
     */
    private interface Validator {
        String getValidationMessage(Object valueToValidate);
    }

    /**
     * A word-character name, whitespace, then the rest of the line as the value; "svr_port 718"
     * gives groups "svr_port" and "718", and a value may contain spaces.
     */
    private static final Pattern _parameterPattern = Pattern.compile("^(\\w+)\\s+(.+)$");
    /**
     * Filled once by the static block and shared by every instance.
     */
    private static Map<String,ParameterHandler> _parameterHandlers = new HashMap<>();
    private static final String lineSeparator;

    static {
        for(Object[] p : _parameters) {
            final String directiveName = (String) p[0];   //e.g. "net_interface"
            final String fieldName = (String) p[1];       //e.g. "serverAddress"
            final Object defaultValue = p[2];             //must be compatible with the field type
            // Rows with only three entries have no validator.
            final Validator validator = (p.length > 3) ? (Validator) p[3] : null;
            final Field field;
            try {
                // The second column must name a declared field exactly, otherwise class
                // initialization fails with an AssertionError.
                field = SossServerParameters.class.getDeclaredField(fieldName);
            } catch (Exception e) {
                throw new AssertionError(e); //impossible
            }
            // The field type picks the overload, and the default is cast to match, so a row whose
            // default does not fit its field (a String default on an int field) fails with
            // ClassCastException when its handler runs.
            final Class<?> fieldType = field.getType();
            _parameterHandlers.put(directiveName, new ParameterHandler() {
                public void saveValue(SossServerParameters instance, String value) {
                    if (fieldType.equals(InetAddress.class)) {
                        instance.LoadField(field,value,(InetAddress)defaultValue,validator);
                    } else if (fieldType.equals(int.class)) {
                        instance.LoadField(field,value,(Integer)defaultValue,validator);
                    } else if (fieldType.equals(boolean.class)) {
                        instance.LoadField(field,value,(Boolean)defaultValue,validator);
                    } else if (fieldType.equals(String.class)) {
                        instance.LoadField(field,value,(String)defaultValue,validator);
                    } else {
                        throw new AssertionError("Support for fields of type "+fieldType.getName()+" not implemented");
                    }
                }
            });
        }
        lineSeparator = System.getProperty("line.separator");
    }

    private String _filename;
    /**
     * Counts every line read, including blank and comment lines, so reported positions match the
     * file; it is still 0 while defaults are applied.
     */
    private int _lineNumber = 0;
    /**
     * Set only while a handler runs, so recordError can prefix the directive name.
     */
    private String _currentParameterName = null;
    /**
     * Created on the first error so getErrors can return null when nothing went wrong.
     */
    private StringBuilder _errors = null;

    /**
     * Bad content does not throw; the caller must check getErrors. IOException from opening or
     * reading the file propagates.
     */
    public SossServerParameters(File paramsFile) throws IOException {
        _filename = paramsFile.getAbsolutePath();
        load(paramsFile);
    }

    private void load(File paramsFile) throws IOException {
        // Defaults go in first so directives absent from the file keep them; map iteration order
        // does not matter because each handler sets only its own field.
        for(ParameterHandler handler : _parameterHandlers.values())
            handler.saveValue(this,null);
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(paramsFile)));
        try {
            for(;;) {
                String line = r.readLine();
                if (line == null) return;
                _lineNumber++;
                String trimmed = line.trim();
                // Blank lines and lines starting with '#' are skipped after _lineNumber has
                // already counted them.
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
                // Matched against the original line rather than the trimmed one.
                Matcher m = _parameterPattern.matcher(line);
                if (!m.matches()) {
                    recordError("Syntax: "+line);
                    continue;
                }
                // Lookup is case-sensitive; a directive repeated later in the file overwrites the
                // earlier value, since its handler just sets the field again.
                ParameterHandler handler = _parameterHandlers.get(m.group(1));
                if (handler == null) {
                    recordError("unknown parameter: "+m.group(1));
                    continue;
                }
                _currentParameterName = m.group(1);
                handler.saveValue(this,m.group(2));
                // Cleared so errors from later syntax or unknown-name lines are not tagged with
                // this directive.
                _currentParameterName = null;
            }
        } finally {
            // Runs both on the normal end-of-file return and when reading throws.
            r.close();
        }
    }

    /**
     * Appends one entry per error, e.g. "/p/params(12): svr_port - Invalid port value: 70000"
     * followed by the platform line separator.
     */
    private void recordError(String errMsg) {
        if (_errors == null) _errors = new StringBuilder();
        _errors.append(_filename)
                .append('(')
                .append(_lineNumber)
                .append("): ");
        if (_currentParameterName != null) _errors.append(_currentParameterName).append(" - ");
        _errors.append(errMsg)
                .append(lineSeparator);
    }

    public String getErrors() {
        if (_errors == null) return null;
        else return _errors.toString();
    }

    /**
     * Accepts "true" or "false" in any case, or "1" or "0"; anything else records an error and
     * falls back to the default, not to any value set earlier.
     */
    private void LoadField(Field field, String value, Boolean defaultValue, Validator validator) {
        boolean bVal;
        if (value == null) {
            bVal = defaultValue;
        } else if (value.equalsIgnoreCase("true")) {
            bVal = true;
        } else if (value.equals("1")) {
            bVal = true;
        } else if (value.equalsIgnoreCase("false")) {
            bVal = false;
        } else if (value.equals("0")) {
            bVal = false;
        } else {
            recordError("Invalid boolean value: "+value);
            bVal = defaultValue;
        }
        // auto_join, the only boolean row in the table, has no validator, so this block is skipped
        // for it.
        if (validator != null) {
            String msg = validator.getValidationMessage(bVal);
            if (msg != null) {
                recordError(msg);
                bVal = defaultValue;
            }
        }
        try {
            field.set(SossServerParameters.this, bVal);
        } catch (Exception e) {
            throw new AssertionError(e); //impossible
        }
    }

    /**
     * For example "abc" records an error and uses the default, while "70000" for svr_port parses
     * but the port validator rejects it and 718 is stored.
     */
    private void LoadField(Field field, String value, Integer defaultValue, Validator validator) {
        int iVal;
        if (value == null) {
            // Unboxing would throw on a null default; every int row in the table supplies a
            // number.
            iVal = defaultValue;
        } else {
            try {
                iVal = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                recordError("Invalid characters in number: "+value);
                iVal = defaultValue;
            }
        }
        if (validator != null) {
            String msg = validator.getValidationMessage(iVal);
            if (msg != null) {
                // The raw text is appended so the message shows what the file contained.
                recordError(msg+": "+value);
                iVal = defaultValue;
            }
        }
        try {
            field.set(SossServerParameters.this, iVal);
        } catch (Exception e) {
            throw new AssertionError(e); //impossible
        }
    }

    /**
     * Strings are stored exactly as matched; the three string rows default to null and have no
     * validator.
     */
    private void LoadField(Field field, String value, String defaultValue, Validator validator) {
        String sVal;
        if (value == null) {
            sVal = defaultValue;
        } else {
            sVal = value;
        }
        if (validator != null) {
            String msg = validator.getValidationMessage(sVal);
            if (msg != null) {
                recordError(msg);
                sVal = defaultValue;
            }
        }
        try {
            field.set(SossServerParameters.this, sVal);
        } catch (Exception e) {
            throw new AssertionError(e); //impossible
        }
    }

    /**
     * getByName takes either a literal or a hostname and may resolve a name through DNS; a failure
     * records an error and keeps the default.
     */
    private void LoadField(Field field, String value, InetAddress defaultValue, Validator validator) {
        InetAddress addr;
        if (value == null) {
            addr = defaultValue;
        } else {
            try {
                addr = InetAddress.getByName(value);
            } catch (Exception e) {
                recordError("Invalid IP Address: "+value);
                addr = defaultValue;
            }
        }
        // Runs after a successful lookup too, so a hostname that resolved is still rejected by
        // _ipValidator and the default is stored.
        if (validator != null) {
            String msg = validator.getValidationMessage(addr);
            if (msg != null) {
                recordError(msg+": "+value);
                addr = defaultValue;
            }
        }
        try {
            field.set(SossServerParameters.this, addr);
        } catch (Exception e) {
            throw new AssertionError(e); //impossible
        }
    }
}
