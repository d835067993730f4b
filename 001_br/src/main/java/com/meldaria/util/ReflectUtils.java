/*
 * Reflection helpers. They collect every field of a class and its superclasses, made accessible,
 * as an array, a list or a name map; index a collection into a map by a key method or a
 * KeyBuilder; pass selected field values to a FieldIterator callback; and reach a private method
 * or field of the immediate superclass. The field walkers go from the given class up to, but not
 * including, Object, subclass fields first.
 */
package com.meldaria.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ReflectUtils {
    
    /**
     * The argument must be a class: for an interface or primitive, getSuperclass returns null
     * before Object is reached and the loop throws NullPointerException. Object.class itself
     * yields an empty array.
     */
    public static Field[] getAllFieldsAsArray(Class classToReflect) {
        ArrayList list = new ArrayList();
        Class clazz = classToReflect;
        while (clazz != Object.class) {
            Field[] fields = clazz.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                fields[i].setAccessible(true);
                list.add(fields[i]);
            }
            clazz = clazz.getSuperclass();
        }
        return (Field[]) list.toArray(new Field[0]);
    }
    
    
   
    public static Collection getAllFieldsAsCollection(Class classToReflect) {
       ArrayList list = new ArrayList();
       Class clazz = classToReflect;
       while (clazz != Object.class) {
           Field[] fields = clazz.getDeclaredFields();
           for (int i = 0; i < fields.length; i++) {
               fields[i].setAccessible(true);
               list.add(fields[i]);
           }
           clazz = clazz.getSuperclass();
       }
       return list;
    }
    
    
    /**
     * Superclasses are visited after subclasses, so when a parent and a child both declare "id",
     * the parent's field replaces the child's entry.
     */
    public static Map getAllFieldsAsMap(Class classToReflect) {
        Map map = new HashMap();
        Class clazz = classToReflect;
        while (clazz != Object.class) {
            Field[] fields = clazz.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                fields[i].setAccessible(true);
                map.put(fields[i].getName(), fields[i]);
            }
            clazz = clazz.getSuperclass();
        }
        return map;
    }
    
    /**
     * The key method must be declared on itemType itself and take no arguments; items with equal
     * keys overwrite earlier ones, so the last one wins.
     */
    public static Map buildMapFromCollection(Collection c, Class itemType, String getKeyMethodName) throws Exception {
        Map result = new HashMap();
        Method getKeyMethod = itemType.getDeclaredMethod(getKeyMethodName, null);
        Iterator ite = c.iterator();
        while (ite.hasNext()) {
            Object item = ite.next();
            Object key = getKeyMethod.invoke(item, null);
            result.put(key, item);
        }
        return result;
    }

    public static Map buildMapFromCollection(Collection c, KeyBuilder keyBuilder) throws Exception {
        return ReflectUtils.buildMapFromCollection(c, keyBuilder, HashMap.class);
    }

    /**
     * mapClass needs a public no-argument constructor, such as HashMap.class.
     */
    public static Map buildMapFromCollection(Collection c, KeyBuilder keyBuilder, Class mapClass) throws Exception {
        Map result = (Map) mapClass.getConstructor().newInstance(null);
        Iterator ite = c.iterator();
        while (ite.hasNext()) {
            Object item = ite.next();
            Object key = keyBuilder.build(item);
            result.put(key, item);
        }
        return result;
    }


    public static String fieldsIterator(Object target, Class targetClass, String fieldNames, FieldIterator fieldIterator) throws Exception {
        Collection fields = getAllFieldsAsCollection(targetClass);
        // "*" selects every field; otherwise a field is selected when its name appears anywhere in
        // fieldNames, so "nomeCompleto" also selects a field named "nome".
        boolean allFields = "*".equals(fieldNames);
        Iterator ite = fields.iterator();
        Field field;
        
        while ( ite.hasNext() ) {
            field = (Field) ite.next();
            // The callback runs only for selected fields. The first true return stops the walk and
            // returns that field's name, and null means no call returned true.
            if ( (allFields || (fieldNames.indexOf(field.getName()) != -1)) && 
                 fieldIterator.nextField(field.getName(), field.get(target)) ) {
                return field.getName();
            }
        }
        return null;
    }
    
    
    public static Object invokeSuperPrivateMethod(String name, Object targetObj, Object[] params) throws Exception {
        Method mm = null;
        // Only the direct superclass of the runtime class is searched, and the first method with
        // that name is taken, whatever its parameters.
        Method[] m = targetObj.getClass().getSuperclass().getDeclaredMethods();
        for(int i=0; i<m.length; i++) {
            if(m[i].getName().equals(name)) {
                mm = m[i];
                mm.setAccessible(true);
                break;
            }
        }
        if ( mm != null) {
            return mm.invoke(targetObj,params);
        }
        throw new IllegalStateException("Metodo não encontrado: " + name);
    }

    public static Object getSuperPrivateAttribute(String name, Object targetObj) throws Exception {
        // NoSuchFieldException propagates when the direct superclass does not declare the field.
        Field m = targetObj.getClass().getSuperclass().getDeclaredField(name);
        m.setAccessible(true);
        return m.get(targetObj);
    }
    
    public static interface KeyBuilder {
        public Object build(Object item);
    }
    
    public static interface FieldIterator {
        boolean nextField(String fieldName, Object fieldValue);
    }
}
