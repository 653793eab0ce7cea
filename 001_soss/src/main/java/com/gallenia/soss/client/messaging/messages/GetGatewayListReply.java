/*
 * Decodes a reply that lists gateways: the header's param1 gives the gateway count and param2
 * gives a version. A byte array sized for that many fixed-size SossGwyInfo records is exposed
 * through getBytes. gateways() returns an Iterable whose iterators walk that array one record at a
 * time, copy each record into a pooled SossGwyInfo, and build a GatewayDescriptorImpl from it.
 * Each descriptor stores the reply's version under the responding gateway's address, so versions
 * are kept per reporting host.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.messaging.GatewayDescriptor;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A GetGatewayListReply contains a list of IP address/port pairs representing gateways.
 */
public final class GetGatewayListReply extends ReplyBase<GetGatewayListRequest>
{

    public GetGatewayListReply(GetGatewayListRequest request, MessageHeader replyHeader, SocketAddress responder) throws StateServerException
    {
        super(request, replyHeader);
        validateReplyHeader();
        _gatewayCount = replyHeader.getParam1();
        _gatewayVersion = replyHeader.getParam2();
        _responder = responder;
        // Example: 3 gateways with a record size S give an array of 3S bytes. The array starts
        // zeroed and is read by the iterator in steps of S.
        _bytes = new byte[_gatewayCount * SossGwyInfo.getStructSize()];
    }


    @Override
    protected void validateReplyHeader(MessageHeader replyHeader) throws StateServerException
    {
        // Adds a limit to the base checks: a count above MGTI_DEF_MAX_REM_GATEWAYS (256) is
        // rejected, which bounds the array size the constructor computes from it.
        super.validateReplyHeader(replyHeader);
        // helps prevent exception when parsing _gatewayCount * SossGwyInfo.getStructSize()
        if (replyHeader.getParam1() > Constants.MGTI_DEF_MAX_REM_GATEWAYS)
        {
            handleReplyMessageValidationFailure("Too many gateways returned from server");
        }
    }

    @Override
    public byte[] getBytes()
    {
        return _bytes;
    }

    @Override
    public int getGatewayVersion()
    {
        return _gatewayVersion;
    }

    /**
     * @return an iterable data container to iterate over
     *         the gateways returned
     */
    public Iterable<GatewayDescriptor> gateways()
    {
        // Each call to iterator() starts a fresh GatewayIterator at position 0, so the list can be
        // walked more than once.
        return new Iterable<GatewayDescriptor>()
        {
            @Override
            public Iterator<GatewayDescriptor> iterator()
            {
                return new GatewayIterator();
            }
        };
    }

    private class GatewayIterator implements Iterator<GatewayDescriptor>
    {

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException("remove not supported");
        }

        @Override
        public boolean hasNext()
        {
            // Once the position reaches the array length, the pooled struct is recycled and
            // cleared, so a later next() takes a new one.
            boolean hasNext = (_position < _bytes.length);
            if (!hasNext && _sossGwyInfo != null)
            {
                _sossGwyInfo.recycle();
                _sossGwyInfo = null;
            }
            return hasNext;
        }

        @Override
        public GatewayDescriptor next()
        {
            if (!hasNext())
            {
                throw new NoSuchElementException();
            }
            // The first call takes a struct from the pool; later calls recondition the same one
            // before the next record is copied in.
            if (_sossGwyInfo == null)
            {
                _sossGwyInfo = SossGwyInfo.get();
            }
            else
            {
                _sossGwyInfo.conditionResource();
            }
            final int structSize = SossGwyInfo.getStructSize();
            // Example with record size S: the reads start at 0, S and 2S, and after the third read
            // the position is 3S, so hasNext returns false.
            System.arraycopy(_bytes, _position, _sossGwyInfo.array(), 0, structSize);
            _position += structSize;
            // The descriptor receives values read from the shared struct, which the next call
            // overwrites with the following record.
            return new GatewayDescriptorImpl(_sossGwyInfo.getSocketAddress(), _responder, getGatewayVersion(), _sossGwyInfo.getPartitionMap());
        }

        int _position = 0;
        SossGwyInfo _sossGwyInfo = null;

    }


    /**
     * A concrete implementation of the GatewayDescriptor interface
     */
    private static class GatewayDescriptorImpl implements GatewayDescriptor
    {
 
        /**
         * A null sourceGateway records no version, so getVersion returns 0 and
         * isVersionInitialized returns false for every host.
         */
        GatewayDescriptorImpl(InetSocketAddress address, SocketAddress sourceGateway, int gatewayVersion,int[] partitionMap)
        {
            _address = address;
            if (sourceGateway != null)
            {
                _hostToVersionMap.put(sourceGateway, gatewayVersion);
            }
            _partitionMap = partitionMap;
        }
                

        /*
         * @inheritdoc
         */
        @Override
        public InetSocketAddress address()
        {
            return _address;
        }

        /*
         * @inheritdoc
         */
        @Override
        public int[] partitionMap()
        {
            return _partitionMap;
        }


        /*
         * @inheritdoc
         */
        @Override
        public boolean isActive()
        {
            return _isActive;
        }


        /*
         * @inheritdoc
         */
        @Override
        public void setActive(boolean value)
        {
            _isActive = value;
        }

        @Override
        public int hashCode()
        {
            // Only the address contributes, so the result is 31 + address.hashCode(), which is
            // consistent with equals comparing addresses alone.
            final int PRIME = 31;
            int result = 1;
            result = PRIME
                    * result
                    + ((_address == null) ? 0 : _address.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final GatewayDescriptorImpl other = (GatewayDescriptorImpl) obj;
            if (_address == null)
            {
                if (other._address != null)
                    return false;
            }
            else if (!_address.equals(other._address))
                return false;
            return true;
        }

        private InetSocketAddress _address;
        private HashMap<SocketAddress, Integer> _hostToVersionMap = new HashMap<SocketAddress, Integer>(3);
        private int[] _partitionMap;
        private boolean _isActive = true;

        /*
         * @inheritdoc
         */
        @Override
        public int getVersion(SocketAddress relativeToAddress)
        {
            // Returns 0 when no version was recorded for that host; isVersionInitialized tells
            // this apart from a recorded 0.
            Integer v = _hostToVersionMap.get(relativeToAddress);
            if (v == null)
            {
                return 0;
            }
            return v.intValue();
        }

        /*
         * @inheritdoc
         */
        @Override
        public boolean isVersionInitialized(SocketAddress hostAddress)
        {
            return _hostToVersionMap.containsKey(hostAddress);
        }

        /*
         * @inheritdoc
         */
        @Override
        public String toString()
        {

            return "("
                    + formatHostAddress(address()) +
                    ",isActive=" + isActive() +
                    ",ver=" + getVersion(address())
                    + ")";
        }

        private static String formatHostAddress(SocketAddress addr)
        {
            // If the text has no '/', indexOf returns -1 and substring(0) keeps the whole string.
            String toString = addr.toString();
            // something like 'host.example/203.0.113.4:9000',
            // parse it out to produce 203.0.113.4:9000
            int index = toString.indexOf('/');
            return toString.substring(index + 1);

        }

        /*
         * @inheritdoc
         */
        @Override
        public void copyTo(GatewayDescriptor gatewayDescriptor)
        {
            // Copying is only allowed between descriptors for the same address; a different
            // address throws UnsupportedOperationException.
            if (!this.address().equals(gatewayDescriptor.address()))
            {
                throw new UnsupportedOperationException(
                        "Attempted to copyTo a GatewayDescriptor with a different address");
            }
            if (gatewayDescriptor instanceof GatewayDescriptorImpl)
            {
                GatewayDescriptorImpl dest = (GatewayDescriptorImpl) gatewayDescriptor;
                dest._isActive = this._isActive;
                // The version entries are merged, so entries the destination already holds for
                // other hosts are kept. The partition map array is shared by reference, not
                // copied.
                dest._hostToVersionMap.putAll(this._hostToVersionMap);
                dest._partitionMap = this._partitionMap;
            }
            else
            {

                throw new UnsupportedOperationException(
                        "copyTo supported only for instances of type GatewayDescriptorImpl");
            }
        }

        /*
         * @inheritdoc
         */
        @Override
        public GatewayDescriptor clone()
        {
            // The clone starts with an empty version map because the source is null, and copyTo
            // then fills in this descriptor's state.
            GatewayDescriptorImpl clone = new GatewayDescriptorImpl(_address, null, 0, _partitionMap);
            this.copyTo(clone);
            return clone;
        }


    }
    private int _gatewayCount;
    private int _gatewayVersion;
    /**
     * Used as the key under which each descriptor stores _gatewayVersion.
     */
    private SocketAddress _responder;// the gateway that sent this reply
    private byte[] _bytes = null;

}
