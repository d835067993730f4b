/*
 * Looks up objects in JNDI by name and caches them in one static map that every caller shares, so
 * each name is looked up once unless it is evicted. getHome fills the cache, getNames lists it and
 * removeName evicts an entry. All three synchronize on the class, so none of them sees the map
 * mid-update.
 */
package com.meldaria.util;

import java.util.HashMap;
import java.util.Iterator;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class ServiceLocator {
    private static HashMap localHomes = new HashMap();
    private static InitialContext jndiCtx;

    static {
        try {
            // If this first context fails, the exception is only printed and jndiCtx stays null;
            // getHome then builds the context again on its next call.
            jndiCtx = new InitialContext();
        } catch(NamingException e) {
            e.printStackTrace();
        }
    }

    private ServiceLocator() {}

    /**
     * Retorna a home interface das EJBs indicadas 
     */
    public static synchronized Object getHome(String localHome, Class narrowType) throws Exception {
        Object ref = localHomes.get(localHome);
        // A cached object that is not an instance of narrowType counts as a miss, so the lookup
        // below runs again and overwrites the entry under the same name.
        if((ref != null) && (!narrowType.isInstance(ref))) {
            ref = null;
        }
        if(ref == null) {
            if (jndiCtx == null) {
                jndiCtx = new InitialContext();
            }
            ref = jndiCtx.lookup(localHome);
            if(ref instanceof org.omg.CORBA.Object) {
                ref = PortableRemoteObject.narrow(ref, narrowType);
            }
            localHomes.put(localHome, ref);
        }
        
        return ref;
    }

    
    /**
     * Exibe os nomes e classes das EJBs armazenadas no cache do ServiceLocator
     */
    public static synchronized String getNames() {
        StringBuffer buf = new StringBuffer();
        for (Iterator ite = localHomes.keySet().iterator(); ite.hasNext();) {
            String name = (String) ite.next();
            Object value = localHomes.get(name);
        
            buf.append(name);
            buf.append(" -> ");
            buf.append(value == null ? "<null>" : value.getClass().getName());
            buf.append('\n');
        }
    
        String result = buf.toString();
        if (result.length() == 0) result = "ServiceLocator empty.";
        return result;
    }

    /**
     * Remove a EJB do cache de EJBs
     */
    public static synchronized boolean removeName(String name) {
        if (localHomes.remove(name) != null) return true;
        return false;
    }

    }
