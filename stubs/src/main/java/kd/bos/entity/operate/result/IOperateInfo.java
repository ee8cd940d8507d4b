// Host platform stand-in: one message an operation gave (a validation failure or an error).
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
