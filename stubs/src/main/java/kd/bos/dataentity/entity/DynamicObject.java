// Stand-in for the host platform, written from its callers in this project.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 描述：数据行，按属性名保存属性值
 */
public class DynamicObject {

    /**
     * Only an entity name is kept, with no property metadata, so any property name can be set or
     * read, whereas the platform builds a DynamicObject from an entity type that defines its
     * properties.
     */
    private final String entityName;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /**
     * 分录集合，首次取用时创建空集合
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, key -> new DynamicObjectCollection());
    }

    public Object getPkValue() {
        return get("id");
    }

    /**
     * 深拷贝：分录行与引用行一并复制
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityName);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).copy();
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row == null ? null : row.copy());
                }
                value = rows;
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
