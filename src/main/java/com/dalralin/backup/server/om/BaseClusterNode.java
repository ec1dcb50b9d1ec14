/*
 * Holds the persisted fields of a cluster node and hands ClusterNodePeer to BaseObject for saving.
 * Every setter marks the object modified, so a later save writes the change; code in this package
 * can also assign the protected fields directly, which does not mark it modified.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.ServerType;
import com.dalralin.util.uuid.UUID;

import java.math.BigInteger;

/**
 * The stored fields of a cluster node: its id, host name, role and public key.
 */
public abstract class BaseClusterNode extends BaseObject {
	private static final long serialVersionUID = 1L;

	protected UUID serverID;
	protected String hostName;
	protected ServerType serverType;
	protected BigInteger modulus;
	/**
	 * The modulus and this exponent together make the node's public key.
	 */
	protected long publicExponent;
	protected int flags;

	protected BaseClusterNode(UUID serverID) {
		this.serverID = serverID;
	}

	protected Peer getPeer() {
		return new ClusterNodePeer();
	}

	public String toString() {
		// A null host name prints as the text null before the id.
		return hostName + " (" + serverID + ")";
	}

	public UUID getServerID() {
		return serverID;
	}

	public void setServerID(UUID serverID) {
		this.serverID = serverID;
		setModified(true);
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
		setModified(true);
	}

	public ServerType getServerType() {
		return serverType;
	}

	public void setServerType(ServerType serverType) {
		this.serverType = serverType;
		setModified(true);
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public void setModulus(BigInteger modulus) {
		this.modulus = modulus;
		setModified(true);
	}

	public long getPublicExponent() {
		return publicExponent;
	}

	public void setPublicExponent(long publicExponent) {
		this.publicExponent = publicExponent;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}
}
