package com.pelroria.im.network;

/**
 * Packet collectors are paired with their async requests and are offered the
 * packets read by their owning AsyncSocketConnection.
 */
public interface PacketCollector {

	/**
	 * 
	 * @param packet
	 * @return true if this collector will accept the packet
	 */
	public boolean tryToConsumePacket(Packet packet);

	public abstract void setOwner(AsyncSocketConnection owner);

	public abstract int requestId();

}
