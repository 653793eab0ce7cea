package com.gallenia.soss.client.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 *  A class that provides utility methods for network operations.
 *  
 */
public class NetUtils {

    /**
     * Cached lazily without locking; racing first calls may each resolve it.
     */
    private static InetAddress _loopbackAddress = null;
    private static final Set<InetAddress> localInterfaces;
    private static String localHostName;

    static {

        try {
            localHostName = InetAddress.getLocalHost().getHostName();
        } catch (java.net.UnknownHostException uhe) {
            localHostName = null;
        }

        localInterfaces = new HashSet<InetAddress>(5);

        try {
            for (Enumeration<NetworkInterface> niEnumerator = NetworkInterface.getNetworkInterfaces();
                    niEnumerator != null && niEnumerator.hasMoreElements();
            ) {
                for (Enumeration<InetAddress> addrEnumerator = niEnumerator.nextElement().getInetAddresses();
                        addrEnumerator != null && addrEnumerator.hasMoreElements();
                ) {
                    localInterfaces.add(addrEnumerator.nextElement());
                }
            }
        } catch (SocketException se) {
            // A failure here fails class initialization, and later uses of this class, and of
            // classes that read it statically, fail as well.
            throw new AssertionError(se);
        }
    }
    
    private NetUtils(){
        
    }
    
    /**
     * Returns all of the local interfaces (IP addresses) of the local host.
     * 
     * @return A set of IP addresses representing the local interfaces.
     */
    public static Set<InetAddress> getLocalInterfaces() {
        // The shared set is returned directly.
        return localInterfaces;
    }
        
    /**
     * Returns the computer name of the local machine. This is useful when it is necessary to uniquely identify a server running on the local machine.
     * 
     * @return Local machine name, or null if it could not be resolved.
     */
    public static String getLocalHostName() {
        return localHostName;
    }

    /**
     * Returns an InetAddress representing the loopback address for the local machine.
     * 
     * @return Loopback InetAddress
     */
    public static InetAddress getLoopbackAddress() {
        try {
            if (_loopbackAddress == null) {
                // getByName(null) resolves to the loopback address.
                _loopbackAddress = InetAddress.getByName(null);
            }
            return _loopbackAddress;
        } catch (java.net.UnknownHostException uhe) {
            // This should never happen!
            throw new AssertionError(uhe);
        }
    }

    /**
     * Formats a socket address as a string.
     * 
     * @param address Address to convert to a string representation
     * @return A formatted address string in informal textual form.
     */
    public static String formatHostAddress(SocketAddress address) {
        if (address == null) {
            return "<no address>";
        }
        if (address instanceof InetSocketAddress) {
            InetSocketAddress isa = (InetSocketAddress) address;
            InetAddress ia = isa.getAddress();
            return (ia != null ? ia.getHostAddress() : isa.getHostName()) + ':' + isa.getPort();
        } else {
            return address.toString();
        }
    }
    
    /** Converts network byte order to host byte order on the local platform.
     * 
     *  @param network Network byte order value
     *  @return Host byte order value
     */
    public static short networkToHostOrder(short network) {
        // A byte swap is its own inverse, so one routine serves both directions; it swaps
        // unconditionally, whatever the platform's byte order.
        return hostToNetworkOrder(network);
    }

    /** Converts an IP address to a UInt in host byte order.
     * 
     *  @param ipAddress IP address
     *  @return A UInt representing the IP address in host byte order.
     */
    public static int iPAddressToUInt(final InetAddress ipAddress) {
        if (ipAddress == null) {
            throw new NullPointerException("ipAddress must not be null.");
        }
        int val = networkToHostOrder(BitConverter.getInt(ipAddress.getAddress(), 0));
        if (val == 0) {
            throw new IllegalArgumentException("ipAddress: all-zero IP Address not allowed");
        }
        return val;
    }

    public static InetAddress iPAddressFromUInt(int ipAddr)  throws UnknownHostException  {
        return InetAddress.getByAddress(BitConverter.getBytes(hostToNetworkOrder(ipAddr)));
    }
    
    /**
     * Converts network byte order to host byte order on the local platform.
     * 
     * @param network Network byte order value
     * @return Host byte order value
     */
    public static int networkToHostOrder(int network) {
        return hostToNetworkOrder(network);
    }

    public static short hostToNetworkOrder(short host) {
        // Masking after the arithmetic shift drops the sign bits; 0x1234 becomes 0x3412.
        return (short) ((host & 0xFF) << 8
                | (host >> 8) & 0xFF);
    }

    @SuppressWarnings({"NumericOverflow"})
    public static int hostToNetworkOrder(int host) {
        // Swaps each half and exchanges them: 0x0A000001 becomes 0x0100000A. Masking with 0xFFFF
        // stops a negative short such as 0x8000 from sign-extending into the other half.
        return (hostToNetworkOrder((short) host) & 0xFFFF) << 16
                | hostToNetworkOrder((short) (host >> 16)) & 0xFFFF;
    }
    
}
