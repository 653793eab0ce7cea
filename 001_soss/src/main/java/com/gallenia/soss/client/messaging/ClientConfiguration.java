/*
 * Finds the install directory and reads the server and client parameter files in it to decide how
 * this client reaches the store. The install directory comes from a system property, then an
 * environment variable, then an OS default; on Windows the default is read by running reg.exe. The
 * server file, read first, gives the loopback address of a local server. The client file then
 * picks one of three modes: bootstrap from the local server, legacy local client, or remote client
 * with gateways. The notify-cache maps, the app-id hashing flag and the not-ready timeout are
 * static, so static getters can read them without an instance.
 */
package com.gallenia.soss.client.messaging;

import com.gallenia.soss.client.da.StateServerChannelException;
import com.gallenia.soss.client.pmi.InvocationWorker;
import com.gallenia.soss.client.util.NetUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientConfiguration {
    /**
     * Name of environment variable holding path to installation directory.
     */
    private static final String INSTALL_PATH_ENV_NAME = "SOSS_HOME";

    /**
     * Default Linux and Solaris installation paths. These are used if the environment variable is not set.
     */
    private static final String DEFAULT_LINUX_INSTALL_PATH = "/usr/local/soss";
    private static final String DEFAULT_SOLARIS_INSTALL_PATH = "/opt/soss4";
    /**
     * Regular expression for extracting install path from Windows registry.
     */
    private static final Pattern installPathPattern =
            Pattern.compile(".*\\bInstallPath\\s+REG_SZ\\s+(.+)\\b\\\\?\\s*$.*", Pattern.DOTALL);
    private static Logger logger = LogManager.getLogger(ClientConfiguration.class);
    /**
     * Cached result of getInstallPath; loadClientParams passes it on to SossClientParameters, so
     * it must be set before that call.
     */
    private String _installPath = null;
    private boolean _isLocalClient = false;
    /**
     * Loopback address plus the port from the server parameter file; stays null when that file is
     * missing or fails to load, and that null forces remote mode.
     */
    private SocketAddress _localServerAddress = null;
    private int _maxRemoteConnectRetries = 2;
    private int _maxLocalConnectRetries = 30;
    private int _maxAccessSeconds = 0;  //0 means no limit (store default)
    private int _maxServerConnections = 4;
    private static int _ignoreAppIdForKeyHashing = 0;
    private static int _notReadyTimeoutMs = 2000;
    private static HashMap<Integer, String> _configuredNotifyCaches = null;
    private static HashMap<Integer, Boolean> _configuredOverrideNotifyCaches = null;
    /**
     * Filled only by loadClientParams; it stays empty when no client parameter file exists.
     */
    private List<SocketAddress> _configuredHostList = new ArrayList<>(5);
    private boolean _usePrivateIP = false;
    private boolean _useSSL = false;
    private InetSocketAddress _azureVIP;

    ClientConfiguration() throws StateServerChannelException {
        // A null path ends construction with an exception, so every built instance has an install
        // path.
        String installPath = getInstallPath();

        if (installPath == null) {
            String msg = "Default install path not present. Set environment variable \"" + INSTALL_PATH_ENV_NAME + "\" to point to the SOSS install directory.";

            logger.warn(msg);

            throw new StateServerChannelException(msg);
        }

        logger.info("Starting ScaleOut StateServer Java Client 5.10");

        // Server parameters must load before client parameters, because the mode choice in
        // loadClientParams depends on whether a local server address was found.
        loadServerParams(installPath);
	  
        loadClientParams(installPath);
    }

  
    
    
    private void loadServerParams(String installPath)
    {
        File serverParamFile = new File(installPath, "soss_params.txt");

        if (serverParamFile.exists()) {
                try {
                    SossServerParameters serverParams = new SossServerParameters(serverParamFile);

                    logger.info("Loading server parameters from " + serverParamFile.getAbsolutePath());
                
                    // get the address of the local server
                     InetAddress svc_address = NetUtils.getLoopbackAddress();
                    // The server is always reached through the loopback interface; only its port
                    // comes from the file.
                    _localServerAddress = new InetSocketAddress(svc_address, serverParams.serverPort);

                } catch (IOException e) {
                    // The error is logged and not rethrown, so a bad server file leaves the local
                    // address null and the client falls back to remote mode.
                    logger.error("Exception while opening client params file " + installPath, e);
                }
            }    
    }
    
    /*
     * Load the parameters from the client config file.  Return true if we found a config file.
     */
    private boolean loadClientParams(String installPath) throws StateServerChannelException {
        File clientParamFile = new File(installPath, "soss_client_params.txt");

        if (clientParamFile.exists()) {
            try {
                SossClientParameters clientParams = new SossClientParameters(clientParamFile, _installPath);

                logger.info("Loading client parameters from " + clientParamFile.getAbsolutePath());

                _maxRemoteConnectRetries = clientParams.getMaxRemoteRetries();
                _maxLocalConnectRetries = clientParams.getMaxLocalRetries();
                _maxAccessSeconds = clientParams.getMaxAccessTime();
                _azureVIP = clientParams.getAzureVIP();
                _useSSL = clientParams.getUseSSL();
                _maxServerConnections = clientParams.getMaxServerConnections();
                _ignoreAppIdForKeyHashing = clientParams.getIgnoreAppidHashing();
                // The file gives seconds and the field holds milliseconds, so 5 becomes 5000.
                _notReadyTimeoutMs = clientParams.getNotReadyTimeout() * 1000;
                _configuredNotifyCaches = clientParams.getConfiguredNotifyCaches();
                _configuredOverrideNotifyCaches = clientParams.getConfiguredOverrideNotifyCaches();

                int runasRemcli = clientParams.getRunAsRemoteClient();
            
                // An invocation worker is forced into bootstrap mode, whatever the file says.
                if(InvocationWorker.isInvocationWorker())
                    runasRemcli = 0;

                // This check runs after the worker override, so with no local server even a worker
                // ends up in remote mode.
                if(_localServerAddress == null)
                    runasRemcli = 1;

                switch (runasRemcli)
                {
                    // Bootstrap mode adds the local server as the only host and turns on private
                    // IP use.
                    case 0:   //bootstrap from the local server instance
                            _isLocalClient = false;
                            if (_localServerAddress != null) {
                                _configuredHostList.add(_localServerAddress);
                                _usePrivateIP = true;
                                logger.info("Bootstrapping client from the local server instance.");
                                break;
                            }
                            throw new StateServerChannelException("Configuration exception: local server instance is not present, cannot start local client(runas_remcli = 0).");

                    // Legacy mode is the only case that sets _isLocalClient, which makes
                    // ClientConnectionChannel choose its local channel.
                    case 2:  //legacy local client
                            _isLocalClient = true;
                            if (_localServerAddress != null) {
                                _configuredHostList.add(_localServerAddress);
                                logger.info("Starting legacy local client.");            
                                break;
                            }
                            throw new StateServerChannelException("Configuration exception: local server instance is not present, cannot start local client(runas_remcli = 2).");

                    case 1:   //remote client
                            _isLocalClient = false;
                            // Clears any earlier entries and the local address, so a remote client
                            // never falls back to the local server.
                            _configuredHostList.clear();
                            _localServerAddress = null;

                            for (SossClientParameters.RemoteGatewayParam rgp : clientParams.getRemoteGatewayParameters().values()) {
                                // Only the gateway entry with this store name supplies hosts; all
                                // other entries are skipped.
                                if (!"__SOSS_remote_client_access".equals(rgp.storeName)) {
                                    continue;
                                }

                                for (InetSocketAddress addr : rgp.gateways) {
                                    // Each gateway is wrapped so its type shows it came from the
                                    // configuration file.
                                    _configuredHostList.add(new ConfiguredSocketAddress(addr));
                                }
                            }
                
                            _usePrivateIP = clientParams.getUsePrivateIP();

                            // When no gateway was found, the loop left the list empty and
                            // construction fails with the exception below.
                            if (_configuredHostList.size() != 0) {
                                logger.info("Starting remote client.");
                                break;
                            }
                            throw new StateServerChannelException("Configuration exception: gateways are not configured, cannot start remote client(runas_remcli = 1).");
                }

                return true;
             
            } catch (IOException e) {
                // Read errors in the client file end construction, unlike errors in the server
                // file, which are only logged.
                throw new StateServerChannelException("Configuration exception.", e);
            }
        } else {
            return false;
        }
    }

    /**
     * InetSocketAddress marking a gateway address taken from the client configuration file.
     */
    class ConfiguredSocketAddress extends InetSocketAddress {
        /**
         * Copies only the address and port of the given gateway; the subclass type is the marker.
         */
        private static final long serialVersionUID = 1L;

        public ConfiguredSocketAddress(InetSocketAddress addr) {
            super(addr.getAddress(), addr.getPort());
        }
    }

    String getInstallPath() {
        // A null result is not cached, so each call with no path found runs the full lookup again.
        if (_installPath == null) {
            String installPath = System.getProperty(INSTALL_PATH_ENV_NAME);

            if (installPath == null) {
                installPath = System.getenv(INSTALL_PATH_ENV_NAME);
            }

            if (installPath == null) {
                String osName = System.getProperty("os.name");

                if (osName != null) {
                    osName = osName.toLowerCase();

                    // Only an exact lowercased match on "linux" selects this default; for other OS
                    // names the result stays null.
                    if (osName.equals("linux")) {
                        installPath = DEFAULT_LINUX_INSTALL_PATH;
                    } else if (osName.equals("sunos") || osName.equals("solaris")) {
                        installPath = DEFAULT_SOLARIS_INSTALL_PATH;
                    } else if (osName.startsWith("windows")) {
                        installPath = readInstallPathFromWindowsRegistry();
                    }
                }
            }

            if(installPath != null) {
                // Writes the resolved path back as a system property, so later lookups find it on
                // their first step.
                System.setProperty(INSTALL_PATH_ENV_NAME, installPath);
            }

            _installPath = installPath;
        }

        return _installPath;
    }

    boolean isLocalClient() {
        return _isLocalClient;
    }

    SocketAddress getLocalServerAddress() {
        return _localServerAddress;
    }

    int getMaxRemoteConnectRetries() {
        return _maxRemoteConnectRetries;
    }

    int getMaxLocalConnectRetries() {
        return _maxLocalConnectRetries;
    }

    int getMaxAccessSeconds() { return _maxAccessSeconds; }

    List<SocketAddress> getConfiguredHostList() {
        // Returns the live list, not a copy.
        return _configuredHostList;
    }

    public boolean getUsePrivateIP() { return _usePrivateIP; }

    public boolean getUseSSL() { return _useSSL; }

    InetSocketAddress getAzureVIP() {return _azureVIP; }
    
    public int getMaxServerConnections() { return _maxServerConnections; }

    public static int getIgnoreAppId() { return _ignoreAppIdForKeyHashing; }

    /**
     * Returns null when no client file was loaded or the app id has no entry.
     */
    public static String appIdRegisteredForNotify(int appId) { return _configuredNotifyCaches == null ? null : _configuredNotifyCaches.getOrDefault(appId, null); }

    /**
     * Returns false when no client file was loaded or the app id has no entry.
     */
    public static boolean appIdRegisteredForNotifyOverride(int appId) { return _configuredOverrideNotifyCaches == null ? false : _configuredOverrideNotifyCaches.getOrDefault(appId, false); }

    public static int getNotReadyTimeout() { return _notReadyTimeoutMs; }

    private static String readInstallPathFromWindowsRegistry() {
        try {
            // Without the windir variable the path of reg.exe cannot be built, so the lookup gives
            // up.
            String windowsRootDir = System.getenv("windir");

            if (windowsRootDir == null) {
                return null;
            }

            ProcessBuilder pb = new ProcessBuilder(windowsRootDir + "\\system32\\reg.exe",
                    "query",
                    "HKLM\\SOFTWARE\\ScaleOut_Software\\StateServer",
                    "/v",
                    "InstallPath");
            // Error output is merged into standard output so a single reader thread drains
            // everything the process writes.
            pb.redirectErrorStream(true);

            Process process = pb.start();
            // The output is read on its own thread so the process cannot block on a full pipe
            // while waitFor runs.
            StreamReader reader = new StreamReader(process.getInputStream());
            reader.start();


            int exitStatus = process.waitFor();
            // After the process exits, the reader gets at most two more seconds to finish before
            // its text is read.
            reader.join(2000);

            // A non-zero exit, such as when the value does not exist, gives null instead of
            // parsing the output.
            if (exitStatus != 0) {
                return null;
            }

            String result = reader.getResult();

            Matcher m = installPathPattern.matcher(result);

            if (!m.matches()) {
                return null;
            }

            return m.group(1);
        } catch (Exception e) {
            // Any failure to start, wait for or parse the query gives null, which the constructor
            // turns into its missing-path exception.
            return null;
        }
    }

    /**
     * Collects a stream's full contents in memory on a separate thread; getResult is meant to be
     * called after the thread ends.
     */
    static class StreamReader extends Thread {
        private InputStream is;
        private StringWriter sw;

        StreamReader(InputStream is) {
            this.is = is;
            this.sw = new StringWriter();
        }

        public void run() {
            try {
                int c;

                while ((c = is.read()) != -1) {
                    // Each byte is written as the char with the same value, so no charset decoding
                    // takes place.
                    sw.write(c);
                }
            } catch (IOException e) {
                // ignore
            }
        }

        String getResult() {
            return sw.toString();
        }
    }

}
