/*
 * Scans c in iterator order and returns the first element for which comp.compareTo(element) is
 * zero, or null when none matches.
 */
package com.meldaria.util;

import java.util.Collection;
import java.util.Iterator;

public class LinearSearch {
    public static Object search(Collection c, Comparable comp){
        Iterator ite = c.iterator();
        while(ite.hasNext()){
            Object o= ite.next();
            if(comp.compareTo(o)==0) return o;
        }
        return null;
    }
}
