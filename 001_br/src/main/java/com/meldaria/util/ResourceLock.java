/*
 * Named, process-wide locks kept in a static map from resource id to LockHandle; the map's monitor
 * guards it and wakes waiting callers. getLock adds an entry when the id is free, optionally
 * waiting for it, and the handle's release removes the entry and notifies waiters, which then
 * re-check the map. Each handle records the stack at acquisition and can carry properties.
 */
package com.meldaria.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;


public class ResourceLock implements Serializable {
    private static final Map lockedRes = new HashMap();

    /**
     * A timeout of 0 with waiting means waiting until the id is released, with no time limit.
     */
    public static LockHandle getLock(String resourceId) {
        return getLock(resourceId, 0);
    }

    public static LockHandle getLock(String resourceId, boolean waitFor) {
        return getLock(resourceId, 0, waitFor);
    }

    public static LockHandle getLock(String resourceId, long timeout) {
        return getLock(resourceId, timeout, true);
    }

    public static LockHandle getLock(String resourceId, long timeout, boolean waitFor) {
        try {
            LockHandle lk = null;
            // Example: a timeout of 500 sets a deadline 500 ms ahead; each wake-up recomputes the
            // remaining wait and returns null once it reaches zero.
            long limite = System.currentTimeMillis() + timeout;
            synchronized (ResourceLock.lockedRes) {
                // This is a loop, not a single check, because after notifyAll another waiter may
                // take the id first, or wait may return early.
                while (ResourceLock.lockedRes.containsKey(resourceId)) {
                    long espera = limite - System.currentTimeMillis();
                    // With waitFor false a held id returns null at once; a caller that already
                    // holds the id is treated like any other caller and does not re-enter.
                    if (!waitFor || (timeout > 0 && espera <= 0))
                        return null;
                    ResourceLock.lockedRes.wait(timeout > 0 ? espera : timeout);
                }
                lk = new LockHandle(resourceId);
                ResourceLock.lockedRes.put(resourceId, lk);
            }
            return lk;
        } catch (Exception e) {
            // InterruptedException from wait is rethrown as IllegalStateException, keeping the
            // original cause.
            IllegalStateException error = new IllegalStateException(e.getMessage());
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Returns a snapshot: a new map whose keys are the locked ids and whose values are null, so
     * later changes do not show in it.
     */
    public static Map getLockedResourceskeys() {
        Map res = new HashMap();
        Map iterateMap = new HashMap();
        synchronized (ResourceLock.lockedRes) {
            iterateMap.putAll(ResourceLock.lockedRes);
            ResourceLock.lockedRes.notifyAll();
        }
        for (Iterator iterator = iterateMap.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            res.put(key, null);
        }
        return res;
    }

    public static boolean isLocked(String resourceName) {
        synchronized (ResourceLock.lockedRes) {
            try {
                return ResourceLock.lockedRes.containsKey(resourceName);
            } finally {
                ResourceLock.lockedRes.notifyAll();
            }
        }
    }
    
    public static LockHandle getCurretLockHandle(String resourceName) {
        synchronized (ResourceLock.lockedRes) {
            return (LockHandle) ResourceLock.lockedRes.get(resourceName);
        }
    }

    public static void release(LockHandle lk) {
        if (lk != null) {
            lk.release();
        }
    }

    public static class LockHandle implements Serializable {
        String resourceId;
        String callerStackTrace;
        Map<String, Object> properties;

        LockHandle(String resourceId) {
            this.resourceId = resourceId;
            // The exception is never thrown; it only captures the current stack, which toString
            // reports to show where the lock was taken.
            Exception e = new Exception();
            ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
            PrintStream ps = new PrintStream(bout);
            e.printStackTrace(ps);
            ps.flush();
            this.callerStackTrace = bout.toString();
        }

        public void release() {
            synchronized (ResourceLock.lockedRes) {
                ResourceLock.lockedRes.remove(this.resourceId);
                ResourceLock.lockedRes.notifyAll();
            }
        }

        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("ResourceLock id = ").append(this.resourceId).append("\nCalling Stack:\n").append(this.callerStackTrace);
            return buf.toString();
        }
        
        public void putProperty(String name, Object value) {
        	// The property map is created on first use, and getProperty returns null until then.
        	if (properties==null)
        		properties = new HashMap<String, Object>();
        	properties.put(name, value);
        }

        public Object getProperty(String name) {
        	return properties==null ? null : properties.get(name);
        }
    }
}
