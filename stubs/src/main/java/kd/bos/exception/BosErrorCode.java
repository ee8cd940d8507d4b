// Host platform stand-in: the platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "%s");
    public static final ErrorCode sQL = new ErrorCode("sql", "%s");
    public static final ErrorCode variableNotValid = new ErrorCode("variableNotValid", "%s %s");
}
