/*
 * Maps the declared fields of a bean to a properties file and back, by reflection. saveProperties
 * turns each non-static field of a supported type into a key built from its camel-case name,
 * optionally under a lowercased prefix, and stores the value's toString. loadFromProperties
 * reverses each key into a field name and converts the text by the field's type. The two key
 * conversions undo each other, so a file written with a given prefix can be read back with the
 * same prefix.
 */
package br.com.meldaria.skw.environment.utils;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;

public class Class2Properties<T> {

    /**
     * A field qualifies for saving when its type is one of these or a subtype, so Integer and
     * BigDecimal pass as Number.
     */
    private static final Class<?> SUPPORTED_CLASS_FIELDS[] = {String.class, Date.class, Number.class, Boolean.class, Character.class};

    private String propsPrefix;//Escopo para property da classe.
    /**
     * This regex must match a field name in full for the field to be left out when saving; loading
     * does not use it.
     */
    private String ignoreFieldsRegex;

    public Class2Properties(String propsPrefix) {
        this.propsPrefix = propsPrefix;
    }

    public Class2Properties() {
    }

    /**
     * The type needs an accessible no-argument constructor. Every key in the file must name a
     * field declared on the class, or the load fails; fields with no key keep their default
     * values.
     */
    public T loadFromProperties(File properties, Class<T> type) throws Exception {
        Properties p = new Properties();

        InputStream in = null;
        try {
            in = new FileInputStream(properties);
            p.load(in);
        } finally {
            EnvironmentUtil.close(in);
        }

        T instance = type.newInstance();

        if (this.propsPrefix != null) {
            // The trimmed prefix is stored back into the field, so later saves use the trimmed
            // form too.
            propsPrefix = propsPrefix.trim();
        }


        for (Object key : p.keySet()) {
            String value = p.getProperty(key.toString());
            if(value == null){
                continue;
            }

            String fieldName = buildFieldName(key.toString());
            Field field = null;
            // Only fields declared on the class itself are searched, so inherited fields cannot be
            // set.
            for (Field f : instance.getClass().getDeclaredFields()) {
                if (fieldName.equals(f.getName())) {
                    field = f;
                    break;
                }
            }

            if (field == null) {
                throw new IllegalStateException("Campo não encontrado: " + fieldName);
            }

            field.setAccessible(true);
            if (String.class.isAssignableFrom(field.getType())) {
                field.set(instance, value);
            } else if (char.class.isAssignableFrom(field.getType()) || Character.class.isAssignableFrom(field.getType())) {
                // Only the first character is kept, and an empty value throws
                // ArrayIndexOutOfBoundsException.
                field.set(instance, value.toCharArray()[0]);
            } else if (boolean.class.isAssignableFrom(field.getType()) || Boolean.class.isAssignableFrom(field.getType())) {
                field.set(instance, Boolean.valueOf(value));
            } else if (int.class.isAssignableFrom(field.getType()) || Integer.class.isAssignableFrom(field.getType())) {
                // The wrapper constructors parse the text, so a malformed number throws
                // NumberFormatException and stops the whole load.
                field.set(instance, new Integer(value));
            } else if (double.class.isAssignableFrom(field.getType()) || Double.class.isAssignableFrom(field.getType())) {
                field.set(instance, new Double(value));
            } else if (long.class.isAssignableFrom(field.getType()) || Long.class.isAssignableFrom(field.getType())) {
                field.set(instance, new Long(value));
            } else if (float.class.isAssignableFrom(field.getType()) || Float.class.isAssignableFrom(field.getType())) {
                field.set(instance, new Float(value));
            } else if (short.class.isAssignableFrom(field.getType()) || Short.class.isAssignableFrom(field.getType())) {
                field.set(instance, new Short(value));
            } else if (byte.class.isAssignableFrom(field.getType()) || Byte.class.isAssignableFrom(field.getType())) {
                field.set(instance, new Byte(value));
            } else if (BigDecimal.class.isAssignableFrom(field.getType())) {
                field.set(instance, new BigDecimal(value));
            } else if (Date.class.isAssignableFrom(field.getType())) {
                // Dates are saved with Date.toString(), so they are parsed back in that format.
                field.set(instance, new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(value));
            } else {
                // Any field type without a branch above ends the load here, for example a Number
                // subclass other than those listed.
                throw new IllegalStateException("Tipo não suportado " + field.getType().getCanonicalName());
            }
        }

        return instance;
    }

    /**
     * Example with prefix "prefix": the key "PREFIX.camel.case" drops its first seven characters
     * through a case-insensitive match, leaving "camel.case", and each dot then uppercases the
     * next character, giving "camelCase".
     */
    private String buildFieldName(String key) {
        // remove o prefixo e o ponto que o separa do nome do campo
        if (propsPrefix != null && key.regionMatches(true, 0, propsPrefix + ".", 0, propsPrefix.length() + 1)) {
            key = key.substring(propsPrefix.length() + 1);
        }

        StringBuilder stb = new StringBuilder();
        boolean upper = false;
        for (int i = 0; i < key.length(); i++) {
            if (key.charAt(i) == '.') {
                upper = true;
            } else {
                if (upper) {
                    stb.append(Character.toUpperCase(key.charAt(i)));
                    upper = false;
                } else {
                    stb.append(key.charAt(i));
                }
            }
        }

        return stb.toString();
    }

    public void saveProperties(T origin, File destProperties) throws Exception {
        Properties p = new Properties();

        Class<? extends Object> clazz = origin.getClass();
        for (Field field : clazz.getDeclaredFields()) {
            if (ignoreFieldsRegex != null && Pattern.matches(this.ignoreFieldsRegex, field.getName())) {
                continue;
            }

            // Static fields and fields of unsupported types are skipped silently rather than
            // rejected.
            if (!isFinalType(field.getType()) || Modifier.isStatic(field.getModifiers())) {
                continue;
            }

            String key = buildPropertyKey(field.getName());
            field.setAccessible(true);
            Object object = field.get(origin);
            // Null values are left out of the file, so loading leaves those fields at their
            // defaults.
            if (object != null) {
                p.setProperty(key, object.toString());
            }
        }

        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");


        OutputStream fos = null;
        try {
            fos = new FileOutputStream(destProperties);
            // The timestamp goes only into the header comment, which Properties.load ignores.
            p.store(fos, "Class2Properties " + sdf.format(System.currentTimeMillis()));
        } finally {
            EnvironmentUtil.close(fos);
        }

    }

    public void setIgnoreFieldsRegex(String ignoreFieldsRegex) {
        this.ignoreFieldsRegex = ignoreFieldsRegex;
    }

    /**
     * Example: field "camelCase" with prefix "Prefix" becomes "prefix.camel.case", because each
     * uppercase letter becomes a dot followed by its lowercase form.
     */
    private String buildPropertyKey(String fieldName) {
        StringBuilder key = new StringBuilder();

        if (!StringUtils.isEmpty(propsPrefix)) {
            key.append(propsPrefix.toLowerCase());
            key.append(".");
        }

        for (int i = 0; i < fieldName.length(); i++) {
            char c = fieldName.charAt(i);
            if (Character.isUpperCase(c)) {
                key.append(".");
                key.append(Character.toLowerCase(c));
            } else {
                key.append(c);
            }
        }

        return key.toString();
    }

    private static boolean isFinalType(Class<?> type) {
        if (type.isPrimitive()) {
            return true;
        }

        for (Class<?> c : SUPPORTED_CLASS_FIELDS) {
            if (c.isAssignableFrom(type)) {
                return true;
            }
        }

        return false;
    }


    public static void main(String[] args) {
    }

}
