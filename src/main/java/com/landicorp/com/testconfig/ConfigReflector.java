/*
 * Reads and writes a config object's instance fields by name through reflection, lifting access
 * checks with setAccessible. getFieldValues snapshots the fields of the object's own class;
 * setField writes one field, converting text to int, long or boolean first. Failures are logged or
 * printed, never thrown to the caller.
 */
package com.landicorp.com.testconfig;

import com.landicorp.com.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;

/**
 * Reads and sets the fields of a config object by name, for the config dialogs and XmlConfigStore.
 */
public class ConfigReflector {
    private final static String logTag = "landi_tag_andcomlib_ConfigReflector";

    /**
     * Returns null when no such class is on the class path.
     */
    public static Class findClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The instance fields that o's class declares, with their current values, in declaration
     * order.
     */
    public static LinkedHashMap<String, Object> getFieldValues(Object o) {
        LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
        // Superclass fields are left out, as getDeclaredFields lists only this class's own;
        // statics are skipped.
        for (Field field : o.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            try {
                values.put(field.getName(), field.get(o));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    public static void setField(Class clazz, Object o, String name, boolean value) {
        // The primitive is boxed so the Object overload sets it; Field.set unboxes it for a
        // primitive field.
        setField(clazz, o, name, (Object) value);
    }

    public static void setField(Class clazz, Object o, String name, int value) {
        setField(clazz, o, name, (Object) value);
    }

    /**
     * Sets the field that clazz declares under name on o. Text (as read from XML) is converted
     * when the field is a number or boolean; a missing field or a value of another type is logged
     * and skipped.
     */
    public static void setField(Class clazz, Object o, String name, Object value) {
        try {
            // Looked up on clazz, not o's class, so a field of a superclass is found when clazz
            // names that superclass.
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            Class type = field.getType();
            if (value instanceof String && type != String.class && type != Object.class) {
                value = fromText(type, (String) value);
            }
            field.set(o, value);
        } catch (Exception e) {
            Logger.error(logTag, "setField " + name + "=" + value + ": " + e);
        }
    }

    private static Object fromText(Class type, String text) {
        if (type == int.class || type == Integer.class) {
            // Trimmed first, so " 42 " gives 42; text that is not a number throws
            // NumberFormatException, which setField logs.
            return Integer.valueOf(text.trim());
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(text.trim());
        } else if (type == boolean.class || type == Boolean.class) {
            // Any text but "true" in any case gives false, so "yes" sets false.
            return Boolean.valueOf(text.trim());
        }
        // Other types keep the text, which Field.set then rejects and setField logs.
        return text;
    }
}
