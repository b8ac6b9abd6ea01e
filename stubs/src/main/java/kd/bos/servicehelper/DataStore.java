// Stand-in for the host platform, written from its callers in this project.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/**
 * 描述：内存数据库，按实体名与主键保存数据行的副本，读写平台的加载、保存与查询
 */
public class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();

    /**
     * 按主键放入（或替换）一行的副本
     */
    public static synchronized void put(DynamicObject row) {
        TABLES.computeIfAbsent(row.getEntityName(), key -> new LinkedHashMap<>()).put(row.getPkValue(), row.copy());
    }

    /**
     * 满足全部条件的行的副本，按放入顺序
     */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : TABLES.getOrDefault(entity, Collections.emptyMap()).values()) {
            if (matches(row, filters)) {
                rows.add(row.copy());
            }
        }
        return rows;
    }

    /**
     * 任一路径值满足条件即算满足；经分录的路径取每个分录行的值
     */
    public static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            boolean matched = false;
            for (Object value : read(row, filter.getProperty())) {
                matched = matched || test(value, filter.getCP(), filter.getValue());
            }
            if (!matched) {
                return false;
            }
        }
        return true;
    }

    /**
     * 读取点分路径的所有值：经分录时每行一个值，引用行取其主键
     */
    public static List<Object> read(DynamicObject row, String path) {
        List<Object> values = new ArrayList<>();
        collect(row, path.trim().split("\\."), 0, values);
        return values;
    }

    private static void collect(Object current, String[] parts, int index, List<Object> values) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, parts, index, values);
            }
        } else if (index == parts.length) {
            values.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
        } else if (current instanceof DynamicObject) {
            collect(((DynamicObject) current).get(parts[index]), parts, index + 1, values);
        }
    }

    private static boolean test(Object value, String cp, Object expected) {
        // Only =, >=, in and not in are evaluated here and any other operator throws KDException,
        // while the platform's queries also accept operators such as < and like.
        switch (cp.trim().toLowerCase()) {
            case "=":
                return same(value, expected);
            case ">=":
                return value != null && compare(value, expected) >= 0;
            case "in":
                return contains(expected, value);
            case "not in":
                return !contains(expected, value);
            default:
                throw new KDException("QFilter operator not supported: " + cp);
        }
    }

    private static boolean contains(Object list, Object value) {
        Collection<?> items = list instanceof Collection ? (Collection<?>) list : Arrays.asList((Object[]) list);
        for (Object item : items) {
            if (same(value, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object value, Object expected) {
        if (value instanceof Number && expected instanceof Number) {
            return compare(value, expected) == 0;
        }
        return Objects.equals(value, expected);
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object value, Object expected) {
        if (value instanceof Number && expected instanceof Number) {
            return new BigDecimal(value.toString()).compareTo(new BigDecimal(expected.toString()));
        }
        return ((Comparable<Object>) value).compareTo(expected);
    }
}
