// Stand-in for the host platform, written from its callers in this project.
package kd.bos.orm.query;

/**
 * 描述：查询条件：属性（可为点分路径）、比较符、值；由内存库求值
 */
public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return property + ' ' + cp + ' ' + value;
    }
}
