// Stand-in for the host platform, written from its callers in this project.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：分组汇总；汇总表达式为一个字段或两字段之差（a-b），空值按零计
 */
public class GroupbyDataSet {

    private final List<Row> rows;

    private final String[] groupFields;

    private final Map<String, String> sums = new LinkedHashMap<>();

    GroupbyDataSet(List<Row> rows, String[] groupFields) {
        this.rows = rows;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String expression, String alias) {
        sums.put(alias, expression);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            Arrays.stream(groupFields).forEach(field -> key.add(row.get(field)));
            Map<String, Object> values = groups.computeIfAbsent(key, k -> {
                Map<String, Object> group = new LinkedHashMap<>();
                Arrays.stream(groupFields).forEach(field -> group.put(field, row.get(field)));
                sums.keySet().forEach(alias -> group.put(alias, BigDecimal.ZERO));
                return group;
            });
            for (Map.Entry<String, String> sum : sums.entrySet()) {
                String[] operands = sum.getValue().split("-");
                BigDecimal value = decimal(row, operands[0]);
                for (int i = 1; i < operands.length; i++) {
                    value = value.subtract(decimal(row, operands[i]));
                }
                values.put(sum.getKey(), ((BigDecimal) values.get(sum.getKey())).add(value));
            }
        }
        List<Row> result = new ArrayList<>();
        groups.values().forEach(values -> result.add(new Row(values)));
        return new DataSet(result);
    }

    private BigDecimal decimal(Row row, String field) {
        BigDecimal value = row.getBigDecimal(field.trim());
        return value == null ? BigDecimal.ZERO : value;
    }
}
