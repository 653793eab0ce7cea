package com.gallenia.soss.client.messaging;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.util.NetUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Manages a list of the gateways used by this client, as well as what
 * partitions they manage
 */
class GatewayDescriptorList {

	/**
	 * Seeded once per instance and used only to pick the first position of the round-robin cursor.
	 */
	private Random random = new Random();
	/**
	 * Indexed by partition number. Its length is fixed here, so set() rejects any index at or past
	 * it. Null slots mean the partition has no gateway.
	 */
	private GatewayDescriptor[] _descriptorsByPartitionNumber;
	/**
	 * Counts how many partition slots point at each gateway. A count of 0 means the gateway is
	 * known but owns no partition.
	 */
	private Map<GatewayDescriptor, Integer> _descriptorUseCounts = new LinkedHashMap<GatewayDescriptor, Integer>(5);
	private ArrayList<GatewayDescriptor> _distinctDescriptors = new ArrayList<GatewayDescriptor>(5);
	private Map<SocketAddress, GatewayDescriptor> _addrToDescriptorMap = new HashMap<SocketAddress, GatewayDescriptor>(5);
	private GatewayDescriptor _localGatewayDescriptor;
	private long _localHostRemoved = -1;
	/**
	 * Round-robin cursor into _distinctDescriptors. It is kept between calls so that successive
	 * requests spread across gateways.
	 */
	private int _nextDescriptorIndex = -1;

	public GatewayDescriptorList(int capacity) {
		_descriptorsByPartitionNumber = new GatewayDescriptor[capacity];
	}

	/**
	 * Keeps exactly one descriptor object per address. An incoming descriptor for a known address
	 * updates the existing object in place, so references already held elsewhere see the new
	 * details.
	 */
	GatewayDescriptor getCanonical(GatewayDescriptor gwyDescriptor) {
		GatewayDescriptor canonicalDescriptor = _addrToDescriptorMap.get(gwyDescriptor.address());
		
		if(canonicalDescriptor == null)
		{
			// case(a): The gateway isn't in our list of gateways, so this
			//          descriptor is a new gateway and we must return it
			//
			return gwyDescriptor;
		}
		else // canonical gateway exists
		{
			if(canonicalDescriptor == gwyDescriptor)
			{
				// case(b): The gateway descriptor that was passed in is,
				//          itself, the canonical descriptor
				//
				return canonicalDescriptor;
			}
			else // canonical not the same...
			{
				// case(c): An active descriptor already exists, copy the
				//          latest gateway descriptor details to the
				//          canonical descriptor, and return the canonical
				//
				gwyDescriptor.copyTo(canonicalDescriptor);
				return canonicalDescriptor;
			}
		}
	}

	GatewayDescriptor getLocalGatewayDescriptor() {
		return _localGatewayDescriptor;
	}

	public GatewayDescriptor get(SocketAddress address) {
		return _addrToDescriptorMap.get(address);
	}

	public GatewayDescriptor get(int index) {
		return _descriptorsByPartitionNumber[index];
	}

	public GatewayDescriptor[] getAllGateways() {
		GatewayDescriptor[] descriptors = new GatewayDescriptor[_distinctDescriptors.size()];
		_distinctDescriptors.toArray(descriptors);
		Arrays.sort(descriptors, new Comparator<GatewayDescriptor>()
		{
			public int compare(GatewayDescriptor o1, GatewayDescriptor o2)
			{
				//NOTE: Casting (signed) integer addresses to unsigned longs
				// allows us to convert the integer to a big-endian long value,
				// we can then produce the correct unsigned byte-order sort
				// to listing by the network address bytes (rather than
				// just the lower byte value, if we did it with signed int
				// comparisons)
				int result = Long.compare(
					(NetUtils.iPAddressToUInt(o1.address().getAddress()) & 0xFFFFFFFFL),
					(NetUtils.iPAddressToUInt(o2.address().getAddress()) & 0xFFFFFFFFL)
					);
				if(result == 0)
				{
					// Only reached when the IP addresses are equal. This orders gateways on one
					// host by port.
					result = o1.address().getPort() - o2.address().getPort();
				}
				
				return result;
			}
		});
		return descriptors;
	}

	/**
	 * Returns null if no listed gateway is active. At most size() entries are checked per call.
	 */
	public GatewayDescriptor getRandomActiveGateway() {
		if(_nextDescriptorIndex < 0 && _distinctDescriptors.size() > 0) {
			// Masking off the sign bit keeps the modulo result non-negative.
			_nextDescriptorIndex = (random.nextInt() & 0x7fffffff) % _distinctDescriptors.size();
		}
		for(int i = 0; i < size(); i++) {
			if(_nextDescriptorIndex >= _distinctDescriptors.size()) {
				_nextDescriptorIndex = 0;
			}
			GatewayDescriptor gd = _distinctDescriptors.get(_nextDescriptorIndex++);
			if(gd != null && gd.isActive()) {
				return gd;
			}
		}
		return null;
	}

	/**
	 * Scans the gateways after the given one, wrapping round, and checks the given one last. If
	 * the given gateway is not listed, indexOf gives -1, so the scan starts at index 0.
	 */
	public GatewayDescriptor getNextActiveGateway(GatewayDescriptor asyncHostGateway) {
		if(asyncHostGateway == null) {
			return getRandomActiveGateway();
		} else {
			int startIndex = _distinctDescriptors.indexOf(asyncHostGateway);
			for(int i = 0; i < _distinctDescriptors.size(); i++) {
				startIndex++;
				if(startIndex >= _distinctDescriptors.size()) {
					startIndex = 0;
				}

				GatewayDescriptor gd = _distinctDescriptors.get(startIndex);
				if(gd!=null && gd.isActive()) {
					return gd;
				}
			}

			return null;
		}
	}
	
	/**
	 * Registers a gateway with a use count of 0 and no partitions. Returns false when the address
	 * is already known; that entry is still updated through getCanonical.
	 */
	public boolean add(GatewayDescriptor gwyDescriptor) {

		gwyDescriptor = getCanonical(gwyDescriptor);

		Integer useCount = _descriptorUseCounts.get(gwyDescriptor);

		if(useCount == null) {
			_descriptorUseCounts.put(gwyDescriptor, 0);
			_distinctDescriptors.add(gwyDescriptor);
			_addrToDescriptorMap.put(gwyDescriptor.address(), gwyDescriptor);

			if(NetUtils.getLocalInterfaces().contains(gwyDescriptor.address().getAddress())) {
				// no matter when we were booted, if the gateway is now known to exist, it is the local host, make sure this is flipped off
				_localHostRemoved = -1;

				// the local host was chosen
				_localGatewayDescriptor = gwyDescriptor;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Out-of-range indices are rejected before any state changes.
	 */
	public void set(int index, GatewayDescriptor gwyDescriptor) throws StateServerException {
		if(index >= _descriptorsByPartitionNumber.length) {
			throw new StateServerException(StatusCodes.REM_ACCESS_ERROR, "Number of partitions is out of sync.");
		}
		GatewayDescriptor initialValue = _descriptorsByPartitionNumber[index];
		gwyDescriptor = getCanonical(gwyDescriptor);

		_descriptorsByPartitionNumber[index] = gwyDescriptor;

		// The count is raised before the old slot value is dropped. Re-setting a slot to the
		// gateway it already holds then goes 1 -> 2 -> 1 instead of reaching 0 and removing the
		// gateway.
		addUseCount(gwyDescriptor);

		dropUseCount(initialValue);

		if(NetUtils.getLocalInterfaces().contains(gwyDescriptor.address().getAddress())) {
			// no matter when we were booted, if the gateway is now known to exist, it is the local host, make sure this is flipped off
			_localHostRemoved = -1;

			// the local host was chosen
			_localGatewayDescriptor = gwyDescriptor;
		}
	}

	private void addUseCount(GatewayDescriptor descriptor) {
		if(descriptor == null) return;
		Integer useCount = _descriptorUseCounts.get(descriptor);
		if(useCount == null) {
			_descriptorUseCounts.put(descriptor, 1);
			_distinctDescriptors.add(descriptor);
			_addrToDescriptorMap.put(descriptor.address(), descriptor);
		} else {
			_descriptorUseCounts.put(descriptor, ++useCount);
		}
	}

	private void dropUseCount(GatewayDescriptor descriptor) {
		if(descriptor == null) return;
		Integer useCount = _descriptorUseCounts.get(descriptor);
		if(useCount == null) return;
		useCount--;

		// The last partition using this gateway is gone, so the gateway leaves the list entirely.
		if(useCount <= 0) {
			remove(descriptor);
		} else {
			_descriptorUseCounts.put(descriptor, useCount);
		}
	}

	public void remove(GatewayDescriptor descriptor) {
		if(descriptor == null) throw new NullPointerException("Cannot remove null descriptors from GatewayDescriptorList");

		Integer countRemaining = _descriptorUseCounts.remove(descriptor);

		// Slots are only scanned when the gateway still owned partitions. A count of 0 or a
		// missing count means no slot refers to it.
		if(countRemaining != null && countRemaining > 0) {
			for(int i = 0; i < _descriptorsByPartitionNumber.length; i++) {
				if(descriptor.equals(_descriptorsByPartitionNumber[i])) {
					_descriptorsByPartitionNumber[i] = null;
				}
			}
		}

		_distinctDescriptors.remove(descriptor);
		_addrToDescriptorMap.remove(descriptor.address());

		// Records when the local host stopped being a gateway, so getLocalHostRemoved can apply
		// its grace period.
		if(NetUtils.getLocalInterfaces().contains(descriptor.address().getAddress())) {
			// remember the moment we knew this was the local box, but we are now unassigned (except we hold this memory)
			_localHostRemoved = System.currentTimeMillis();

			// the local host was removed from partitions and is unassigned
			_localGatewayDescriptor = null;
		}
	}

	/**
	 * Adds the given descriptors and removes all other known descriptors
	 * @param validGatewayDescriptors -- the collection of gateway descriptors that are valid
	 */
	public void removeUnusedDescriptorsExcept(Set<GatewayDescriptor> validGatewayDescriptors) {
		Set<GatewayDescriptor> validCanonicalizedDescriptors = new HashSet<GatewayDescriptor>(validGatewayDescriptors.size()); 
		GatewayDescriptor descriptor;
		for(GatewayDescriptor gd : validGatewayDescriptors) {
			descriptor = getCanonical(gd);
			validCanonicalizedDescriptors.add(descriptor);
			add(descriptor);
		}
		GatewayDescriptor gd;
		// The index only advances when nothing is removed, because remove() shifts later entries
		// down.
		for(int i = 0; i < _distinctDescriptors.size();) {
			gd = _distinctDescriptors.get(i);
			if(!validCanonicalizedDescriptors.contains(gd)) {
				remove(gd);
			} else {
				i++;
			}
		}
	}

	public void clear() {
		for(int i = 0; i < _descriptorsByPartitionNumber.length; i++) {
			_descriptorsByPartitionNumber[i] = null;
		}
		
		_descriptorUseCounts.clear();
		_distinctDescriptors.clear();
		_addrToDescriptorMap.clear();

		_localHostRemoved = -1;
		_localGatewayDescriptor = null;
	}
	
	/**
	 * Keeps the known gateways but unassigns every partition and resets each use count to 0. Does
	 * nothing when no gateway is known.
	 */
	public void clearPartitionMap() {
		if(size() > 0) {
			for(int i = 0; i < _descriptorsByPartitionNumber.length; i++) {
				_descriptorsByPartitionNumber[i] = null;
			}

			_descriptorUseCounts.clear();

			for(GatewayDescriptor gd : _distinctDescriptors) {
				_descriptorUseCounts.put(gd, 0);
			}
		}
	}
	
	public void setAllActive(boolean value) {
		for(GatewayDescriptor gd :_distinctDescriptors) {
			if(gd != null) gd.setActive(value);
		}
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	public int size() {
		return _distinctDescriptors.size();
	}

	/**
	 * 259200000 ms = 72 h x 3600 s x 1000. The result is false when the local host was never
	 * removed or has since been re-added.
	 */
	boolean getLocalHostRemoved() {
		//72 hours should be long enough to reboot
		return _localHostRemoved > 0 && ((System.currentTimeMillis() - _localHostRemoved) > 259200000);
	}
	
	public String toString(){	
		return _distinctDescriptors.toString();
	}

}
