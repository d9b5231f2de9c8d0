/*
 * Part of the Firebase Realtime Database stand-in (in-process database in FirebaseDatabase): turns
 * what the app stores into tree values and tree values back into what the app reads. Model
 * objects are stored by their public getters and public fields (not those marked @Exclude) and
 * read back through a public no-arg constructor and setters or public fields; numbers are coerced
 * to the type asked for.
 */
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

final class DataConverter {

    private DataConverter() {
    }

    @SuppressWarnings("unchecked")
    static <T> T cast(Object value) {
        return (T) value;
    }

    static Object toData(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        } else if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && Math.abs(number) < 9e18 ? (Object) (long) number : (Object) number;
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Character) {
            // A Character is stored as a one-letter string here, whereas the real Firebase client
            // refuses to store a Character and asks for a String.
            return value.toString();
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        Map<String, Object> map = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys of any type are accepted here through String.valueOf, while the real client
                // only stores maps whose keys are Strings.
                putData(map, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof Collection) {
            int index = 0;
            for (Object item : (Collection<?>) value) {
                putData(map, String.valueOf(index++), item);
            }
        } else if (value.getClass().isArray()) {
            // Arrays are stored here like lists, keyed by index, while the real client rejects
            // arrays and asks for a List.
            for (int i = 0; i < Array.getLength(value); i++) {
                putData(map, String.valueOf(i), Array.get(value, i));
            }
        } else {
            try {
                for (Method method : value.getClass().getMethods()) {
                    String name = propertyOfGetter(method);
                    if (name != null) {
                        putData(map, name, method.invoke(value));
                    }
                }
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Exclude.class)) {
                        putData(map, field.getName(), field.get(value));
                    }
                }
            } catch (ReflectiveOperationException e) {
                // Failures here and in toBean surface as IllegalArgumentException, whereas the
                // real client throws its DatabaseException.
                throw new IllegalArgumentException("Cannot store " + value.getClass().getName(), e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putData(Map<String, Object> map, String key, Object value) {
        Object data = toData(value);
        if (data != null) {
            map.put(key, data);
        }
    }

    /** "getUserName" gives "userName", boolean "isLive" gives "live"; null if not a getter. */
    private static String propertyOfGetter(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class || method.isAnnotationPresent(Exclude.class)) {
            return null;
        }
        String name = method.getName();
        String property;
        if (name.startsWith("get") && name.length() > 3) {
            property = name.substring(3);
        } else if (name.startsWith("is") && name.length() > 2 && method.getReturnType() == boolean.class) {
            property = name.substring(2);
        } else {
            return null;
        }
        return Character.toLowerCase(property.charAt(0)) + property.substring(1);
    }

    /** Maps become HashMaps, or ArrayLists when their keys are the indexes 0..n (gaps allowed). */
    static Object toPlain(Object data) {
        if (!(data instanceof Map)) {
            return data;
        }
        Map<String, Object> map = cast(data);
        int maxIndex = -1;
        for (String key : map.keySet()) {
            Integer index = FirebaseDatabase.asInt(key);
            if (index == null || index < 0) {
                maxIndex = Integer.MAX_VALUE;
                break;
            }
            maxIndex = Math.max(maxIndex, index);
        }
        if (maxIndex < 2 * map.size()) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i <= maxIndex; i++) {
                list.add(toPlain(map.get(String.valueOf(i))));
            }
            return list;
        }
        HashMap<String, Object> plain = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            plain.put(entry.getKey(), toPlain(entry.getValue()));
        }
        return plain;
    }

    /** A plain value (see toPlain) as the given type: itself, a coerced number, or a filled bean. */
    static Object convert(Object plain, Class<?> type) {
        if (plain == null || type == Object.class) {
            return plain;
        } else if (plain instanceof Number && type != Number.class && !type.isInstance(plain)) {
            Number number = (Number) plain;
            if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == int.class || type == Integer.class) {
                // A long outside the int range wraps here, so 3000000000 becomes -1294967296,
                // where the real client throws for a value beyond 32 bits.
                return number.intValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            } else if (type == float.class || type == Float.class) {
                return number.floatValue();
            } else if (type == short.class || type == Short.class) {
                return number.shortValue();
            }
        } else if (plain instanceof Map && !type.isInstance(plain)) {
            return toBean(cast(plain), type);
        }
        return plain;
    }

    private static Object toBean(Map<String, Object> values, Class<?> type) {
        try {
            Object bean = type.getConstructor().newInstance();
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                String key = entry.getKey();
                Method setter = findSetter(type, "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1));
                Field field = setter == null ? findField(type, key) : null;
                Class<?> valueType = setter != null ? setter.getParameterTypes()[0] : field != null ? field.getType() : null;
                // A stored key with no matching setter or public field is skipped silently here,
                // while the real client logs a warning naming the key and class.
                if (valueType == null) {
                    continue;
                }
                Object value = convert(entry.getValue(), valueType);
                if (setter != null) {
                    setter.invoke(bean, value);
                } else {
                    field.set(bean, value);
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot read a " + type.getName(), e);
        }
    }

    private static Method findSetter(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        return null;
    }

    private static Field findField(Class<?> type, String name) {
        for (Field field : type.getFields()) {
            if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) {
                return field;
            }
        }
        return null;
    }
}
