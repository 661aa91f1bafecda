// Stand-in for the platform's object-document mapper: maps @NwDataField fields by their keys.
package net.sysaza.utilities.data;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;

public final class NwDataUtils {

    private static final Set<Class<?>> NUMBER_TYPES = Set.of(Integer.class, Long.class, Double.class);

    private NwDataUtils() {
    }

    /** Key to field type of the class's mapped fields, and of its superclasses' when asked. */
    public static Map<String, NwDataFieldType> getFieldsTypeMap(Class<?> type, boolean includeSuperclasses) {
        final Map<String, NwDataFieldType> typeMap = new LinkedHashMap<>();
        for (Field field : mappedFields(type, includeSuperclasses)) {
            typeMap.put(field.getAnnotation(NwDataField.class).key(), field.getAnnotation(NwDataField.class).type());
        }
        return typeMap;
    }

    /** Runs the pre-serialization methods, then writes every non-null mapped field. */
    public static Document objectToDocument(Object object) throws NwSysDataUtilsException {
        runMarkedMethods(object, NwDataPreSerialization.class);
        final Document document = new Document();
        for (Field field : mappedFields(object.getClass(), true)) {
            try {
                final Object value = toStored(field.get(object));
                if (value != null) {
                    document.put(field.getAnnotation(NwDataField.class).key(), value);
                }
            } catch (IllegalAccessException e) {
                throw new NwSysDataUtilsException("Cannot read field " + field.getName(), e);
            }
        }
        return document;
    }

    /**
     * Builds the object with the constructor taking constructorArgs (none: the no-argument one),
     * sets every mapped field whose key the document holds, then runs the post-deserialization
     * methods.
     */
    public static <T> T documentToObject(Class<T> type, Document document, Object... constructorArgs)
        throws NwSysDataUtilsException {
        final T object = newInstance(type, constructorArgs);
        for (Field field : mappedFields(type, true)) {
            final NwDataField mapping = field.getAnnotation(NwDataField.class);
            if (!document.containsKey(mapping.key())) {
                continue;
            }
            final Object value = fromStored(document.get(mapping.key()), field.getType(), field.getGenericType(), mapping);
            if (value != null || !field.getType().isPrimitive()) {
                try {
                    field.set(object, value);
                } catch (IllegalAccessException e) {
                    throw new NwSysDataUtilsException("Cannot set field " + field.getName(), e);
                }
            }
        }
        runMarkedMethods(object, NwDataPostDeserialization.class);
        return object;
    }

    private static <T> T newInstance(Class<T> type, Object[] constructorArgs) throws NwSysDataUtilsException {
        final int argCount = constructorArgs == null ? 0 : constructorArgs.length;
        try {
            for (Constructor<?> constructor : type.getDeclaredConstructors()) {
                if (constructor.getParameterCount() == argCount) {
                    constructor.setAccessible(true);
                    return type.cast(constructor.newInstance(argCount == 0 ? new Object[0] : constructorArgs));
                }
            }
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        } catch (ReflectiveOperationException e) {
            throw new NwSysDataUtilsException("Cannot create " + type.getName(), e);
        }
        throw new NwSysDataUtilsException("No constructor of " + type.getName() + " takes " + argCount + " arguments", null);
    }

    /** The class, after its superclasses when asked, top first. */
    private static List<Class<?>> hierarchy(Class<?> type, boolean withSuperclasses) {
        final List<Class<?>> classes = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = withSuperclasses ? c.getSuperclass() : null) {
            classes.add(0, c);
        }
        return classes;
    }

    private static List<Field> mappedFields(Class<?> type, boolean withSuperclasses) {
        final List<Field> fields = new ArrayList<>();
        for (Class<?> c : hierarchy(type, withSuperclasses)) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(NwDataField.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static void runMarkedMethods(Object object, Class<? extends Annotation> marker)
        throws NwSysDataUtilsException {
        for (Class<?> c : hierarchy(object.getClass(), true)) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(marker)) {
                    try {
                        method.setAccessible(true);
                        method.invoke(object);
                    } catch (InvocationTargetException e) {
                        throw rethrow(e);
                    } catch (IllegalAccessException e) {
                        throw new NwSysDataUtilsException("Cannot run " + method.getName(), e);
                    }
                }
            }
        }
    }

    /** Lets the target's own exception reach the caller as it is. */
    private static NwSysDataUtilsException rethrow(InvocationTargetException e) {
        final Throwable cause = e.getCause();
        if (cause instanceof RuntimeException runtimeException) {
            throw runtimeException;
        }
        if (cause instanceof Error error) {
            throw error;
        }
        if (cause instanceof NwSysDataUtilsException dataException) {
            return dataException;
        }
        return new NwSysDataUtilsException(cause.getMessage(), cause);
    }

    private static Object toStored(Object value) throws NwSysDataUtilsException {
        if (value instanceof Enum<?>) {
            return value.toString();
        }
        if (value instanceof List<?> list) {
            final List<Object> stored = new ArrayList<>();
            for (Object element : list) {
                stored.add(toStored(element));
            }
            return stored;
        }
        if (value != null && value.getClass().isAnnotationPresent(NwDataEnabled.class)) {
            return objectToDocument(value);
        }
        return value;
    }

    private static Object fromStored(Object value, Class<?> type, Type genericType, NwDataField mapping)
        throws NwSysDataUtilsException {
        if (value == null) {
            return null;
        }
        if (List.class.isAssignableFrom(type) && value instanceof List<?> list) {
            final Type elementType = genericType instanceof ParameterizedType p ? p.getActualTypeArguments()[0] : null;
            final List<Object> elements = new ArrayList<>();
            for (Object element : list) {
                elements.add(elementType instanceof Class<?> c && c.isAnnotationPresent(NwDataEnabled.class)
                    ? documentToObject(c, (Document) element) : element);
            }
            return elements;
        }
        if (type.isAnnotationPresent(NwDataEnabled.class) && value instanceof Document document) {
            return documentToObject(type, document);
        }
        if (type.isEnum()) {
            return enumValue(type, value.toString());
        }
        final boolean convert = mapping.mismatch() == NwDataField.MismatchMode.ATTEMPT_CONVERSION;
        if (value instanceof Number number && NUMBER_TYPES.contains(wrapper(type))) {
            return toNumber(number, type);
        }
        if (convert && value instanceof String text && NUMBER_TYPES.contains(wrapper(type))) {
            return toNumber(parseNumber(text, mapping), type);
        }
        if (wrapper(type).isInstance(value)) {
            return value;
        }
        throw new NwSysDataUtilsException("Field " + mapping.key() + " cannot hold " + value.getClass().getSimpleName()
            + " " + value, null);
    }

    private static Number parseNumber(String text, NwDataField mapping) throws NwSysDataUtilsException {
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            throw new NwSysDataUtilsException("Field " + mapping.key() + " holds no number: " + text, e);
        }
    }

    private static Object toNumber(Number number, Class<?> type) {
        final Class<?> target = wrapper(type);
        if (target == Integer.class) {
            return number.intValue();
        }
        if (target == Long.class) {
            return number.longValue();
        }
        return number.doubleValue();
    }

    private static Class<?> wrapper(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return type == int.class ? Integer.class : type == long.class ? Long.class
            : type == double.class ? Double.class : type == boolean.class ? Boolean.class : type;
    }

    private static Object enumValue(Class<?> type, String text) throws NwSysDataUtilsException {
        for (Method method : type.getDeclaredMethods()) {
            if (method.isAnnotationPresent(NwDataEnumValueOf.class)) {
                try {
                    return method.invoke(null, text);
                } catch (InvocationTargetException e) {
                    throw rethrow(e);
                } catch (IllegalAccessException e) {
                    throw new NwSysDataUtilsException("Cannot run " + method.getName(), e);
                }
            }
        }
        for (Object constant : type.getEnumConstants()) {
            if (((Enum<?>) constant).name().equals(text)) {
                return constant;
            }
        }
        throw new NwSysDataUtilsException("No " + type.getSimpleName() + " named " + text, null);
    }
}
