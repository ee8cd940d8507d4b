// Host platform stand-in: a custom (front-end) control; data set on it goes to the page, each in turn.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
        told("data", data instanceof String ? data : com.alibaba.fastjson.JSON.toJSONString(data));
    }

    public Object getData() {
        return data;
    }
}
