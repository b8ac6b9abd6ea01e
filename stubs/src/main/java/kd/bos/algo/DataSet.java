// Stand-in for the host platform, written from its callers in this project.
package kd.bos.algo;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 描述：查询结果集
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(rows, groupFields);
    }

    /**
     * 按逗号分隔的字段名取列
     */
    public DataSet select(String fields) {
        return new DataSet(rows.stream().map(row -> {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : fields.split(",")) {
                values.put(field.trim(), row.get(field.trim()));
            }
            return new Row(values);
        }).collect(Collectors.toList()));
    }
}
