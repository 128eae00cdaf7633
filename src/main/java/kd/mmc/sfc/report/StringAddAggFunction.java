package kd.mmc.sfc.report;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Aggregates values of a group into one comma-separated string with duplicates removed.
 */
public class StringAddAggFunction extends CustomAggFunction<StringBuilder> {

    public StringAddAggFunction(String funName, DataType resultDataType) {
        super(funName, resultDataType);
    }

    @Override
    public StringBuilder newAggValue() {
        return new StringBuilder();
    }

    @Override
    public StringBuilder addValue(StringBuilder aggValue, Object value) {
        // The first value is appended without a separator; null becomes an empty string.
        if (StringUtils.isBlank(aggValue.toString())) {
            if (value == null) {
                value = "";
            }
            return aggValue.append(value);
        }
        // Later values follow a comma; a null adds nothing, as it does in the first position.
        if (value == null) {
            return aggValue;
        }
        return aggValue.append(",").append(value);
    }

    @Override
    public StringBuilder combineAggValue(StringBuilder aggValue, StringBuilder otherAggValue) {
        // A partial aggregate of the same group adds its values as one more value.
        if (otherAggValue.length() == 0) {
            return aggValue;
        }
        return addValue(aggValue, otherAggValue);
    }

    @Override
    public Object getResult(StringBuilder aggValue) {
        // 按逗号拆分聚合值，去重后再以逗号拼接返回
        String oriValue = aggValue.toString();
        // Values that contain commas are split into pieces here, and duplicates are removed with
        // first-seen order kept. Example: "a,b,a" gives "a,b".
        String[] split = oriValue.split(",");
        List<String> distinctList = Arrays.asList(split).stream().distinct().collect(Collectors.toList());
        return String.join(",",distinctList);
    }
}
