/*
 * Keeps one shared QuotaTracker per limited resource, held in three maps keyed by resource
 * identifier, one map each for sets, hosts and volumes, and reached through a lazily created
 * singleton. A register call picks the map from the resource's type string, then finds or creates
 * the tracker under that map's lock and adds the callback to it. A release call removes the
 * callback and drops the tracker from its map once it has no callbacks left. A shutdown call stops
 * every tracker still held in the maps.
 */
package com.dalralin.backup.server.filelayer.quota.usage;

import com.dalralin.backup.server.filelayer.quota.LimitedResource;
import com.dalralin.backup.server.filelayer.quota.QuotaCallback;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.Volume;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The QuotaManager maintains the polling threads which keep track of the space consumed by each Set, Host, and Volume.
 */
public class QuotaManager {
    /**
     * Created on the first getInstance call; shutdown also goes through getInstance, so calling it
     * first creates an empty manager with nothing to stop.
     */
    private static QuotaManager instance = null;

    /** XOR key of the masked resource type names. */
    private static final int[] TYPE_KEY = {12, 9, 4, 98, 119};

    /**
     * Positions matter: mapForType compares index 0 for hosts, index 1 for sets and index 2 for
     * volumes.
     */
    private static final String[] RESOURCE_TYPES = {decode(""), decode(""), decode("")};

    /**
     * Each map is guarded by synchronizing on the map itself, in register, release and stopAll.
     */
    private HashMap setQuotas;
    private HashMap hostQuotas;
    private HashMap volumeQuotas;

    {
        setQuotas = new HashMap();
        hostQuotas = new HashMap();
        volumeQuotas = new HashMap();
    }

    private QuotaManager() {
    }

    public static synchronized QuotaManager getInstance() {
        if (QuotaManager.instance == null) {
            QuotaManager.instance = new QuotaManager();
        }
        return QuotaManager.instance;
    }


    /**
     * The three public overloads limit callers to sets, hosts and volumes and all share the
     * private register below.
     */
    public QuotaTracker register(QuotaCallback qcb, Set resource) {
        return this.register(qcb, (LimitedResource) resource);
    }

    public QuotaTracker register(QuotaCallback qcb, Host resource) {
        return this.register(qcb, (LimitedResource) resource);
    }

    public QuotaTracker register(QuotaCallback qcb, Volume resource) {
        return this.register(qcb, (LimitedResource) resource);
    }

    /**
     * Returns null when the type matches none of the three maps. The lookup and insert happen
     * under one lock, so two threads registering the same identifier end up sharing one tracker.
     */
    private QuotaTracker register(QuotaCallback qcb, LimitedResource resource) {
        HashMap quotas = this.mapFor(resource);
        if (quotas == null) return null;

        synchronized (quotas) {
            QuotaTracker tracker = (QuotaTracker) quotas.get(resource.getIdentifier());
            if (tracker == null) {
                tracker = new QuotaTracker(resource);
                quotas.put(resource.getIdentifier(), tracker);
            }
            tracker.register(qcb);
            return tracker;
        }
    }

    private HashMap mapForType(String resourceType) {
        if (resourceType.equals(RESOURCE_TYPES[1]))
            return this.setQuotas;
        if (resourceType.equals(RESOURCE_TYPES[0]))
            return this.hostQuotas;
        if (resourceType.equals(RESOURCE_TYPES[2]))
            return this.volumeQuotas;
        return null;
    }

    private HashMap mapFor(LimitedResource resource) {
        return this.mapForType(resource.getType());
    }


    /**
     * A null callback is ignored. For a resource of unknown type, only the callback is removed.
     * Otherwise the tracker is dropped under the same map lock that register uses, so a later
     * register builds a fresh tracker.
     */
    public void release(QuotaCallback qcb, QuotaTracker qte) {
        if (qcb == null) return;
        LimitedResource resource = qte.getResource();
        HashMap quotas = this.mapFor(resource);
        if (quotas == null) {
            qte.unregister(qcb);
            return;
        }

        synchronized (quotas) {
            qte.unregister(qcb);
            if (!qte.hasCallbacks()) {
                quotas.remove(resource.getIdentifier());
            }
        }
    }


    /**
     * Trackers are stopped but stay in their maps.
     */
    private void stopEverything() {
        this.stopAll(this.setQuotas);
        this.stopAll(this.hostQuotas);
        this.stopAll(this.volumeQuotas);
    }

    private void stopAll(HashMap quotaTrackers) {
        synchronized (quotaTrackers) {
            Iterator trackers = quotaTrackers.values().iterator();
            while (trackers.hasNext()) {
                QuotaTracker curTracker = (QuotaTracker) trackers.next();
                curTracker.stop();
            }
        }
    }

    public static void shutdown() {
        QuotaManager.getInstance().stopEverything();
    }

    /**
     * XORs character i with TYPE_KEY[i % 5] and interns the result.
     */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= TYPE_KEY[i % TYPE_KEY.length];
        }
        return new String(chars).intern();
    }
}
