// Host platform stand-in: a filter grid over an entity's fields; what the user sets in it (runner
// "set KEY {filterRow: [...]}") is its state's filter condition.
package kd.bos.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.filter.FilterCondition;
import standin.Input;

public class FilterGrid extends Control implements Input {
    private final FilterGridState state = new FilterGridState();

    public void setEntityNumber(String entityNumber) {
        shown("entityNumber", entityNumber);
    }

    public void SetValue(FilterCondition condition) {
        state.condition = condition;
        shown("value", JSON.toJSONString(condition));
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void input(Object value) {
        state.condition = JSON.parseObject(String.valueOf(value), FilterCondition.class);
    }

    public static class FilterGridState {
        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
