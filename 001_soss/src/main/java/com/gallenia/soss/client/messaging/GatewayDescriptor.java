/*
 * Describes one gateway: its socket address, partition map, active flag, and per-address version
 * and initialization checks, with copyTo and clone to duplicate its state.
 */
package com.gallenia.soss.client.messaging;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public interface GatewayDescriptor
{
  public InetSocketAddress address();
  public int[] partitionMap();
  public boolean isActive();
  public void setActive(boolean active);
  public int getVersion(SocketAddress addr);
  public boolean isVersionInitialized(SocketAddress addr);
  public void copyTo(GatewayDescriptor gd);
  public GatewayDescriptor clone();
  public boolean equals(Object o);
  public int hashCode();
}
