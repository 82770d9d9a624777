/*
 * Maps result set rows onto objects by reflection. The constructor gathers every declared field of
 * the class and its superclasses into a map keyed by normalised name. getInstance makes a new
 * object on each call and fills it column by column, and getValue picks the ResultSet getter from
 * the field's type. One creator can be reused for every row of a result set.
 */
package private_.com.amazonaws.services.datapipeline.redshift;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Map;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

/**
 * Turns the current row of a result set into an instance of the given class: each column goes
 * into the field of the same name, compared without case and underscores (so line_number fills
 * lineNumber). Columns without a field are skipped; fields without a column keep their default.
 */
public class InstanceCreator<T> {

    private final Constructor<T> constructor;
    private final Map<String, Field> fields = Maps.newHashMap();

    public InstanceCreator(Class<T> klass) {
        try {
            constructor = klass.getDeclaredConstructor();
            // Making the constructor accessible lets classes with a private no-argument
            // constructor be used.
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("No constructor without arguments in " + klass, e);
        }
        // Subclass fields go in first and superclass fields later, so when two names collide after
        // normalising, the superclass field replaces the subclass one in the map.
        for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Every declared field, static ones included, is made accessible once here, so
                // each row only calls set.
                field.setAccessible(true);
                fields.put(normalize(field.getName()), field);
            }
        }
    }

    public T getInstance(ResultSet rs) {
        try {
            T instance = constructor.newInstance();
            ResultSetMetaData metaData = rs.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                // getColumnLabel gives the AS alias when there is one, so "SELECT n AS
                // line_number" fills lineNumber.
                Field field = fields.get(normalize(metaData.getColumnLabel(i)));
                if (field != null) {
                    field.set(instance, getValue(rs, i, field.getType()));
                }
            }
            return instance;
        } catch (Exception e) {
            // Reflection and SQL failures both leave as RuntimeException; a checked SQLException
            // is wrapped.
            throw Throwables.propagate(e);
        }
    }

    private Object getValue(ResultSet rs, int i, Class<?> type) throws Exception {
        if (type == String.class) {
            return rs.getString(i);
        } else if (type == int.class || type == Integer.class) {
            int value = rs.getInt(i);
            // getInt returns 0 for SQL NULL; wasNull turns that into null only for Integer, so an
            // int field gets 0 and an Integer field gets null.
            return type == Integer.class && rs.wasNull() ? null : value;
        } else if (type == long.class || type == Long.class) {
            long value = rs.getLong(i);
            return type == Long.class && rs.wasNull() ? null : value;
        } else if (type == boolean.class || type == Boolean.class) {
            boolean value = rs.getBoolean(i);
            return type == Boolean.class && rs.wasNull() ? null : value;
        }
        // Any other type gets the driver's own object, and set throws IllegalArgumentException
        // when that object does not fit the field.
        return rs.getObject(i);
    }

    private static String normalize(String name) {
        // Lower-cases with the default locale; e.g. "LINE_NUMBER" and "lineNumber" both give
        // "linenumber".
        return name.replace("_", "").toLowerCase();
    }
}
