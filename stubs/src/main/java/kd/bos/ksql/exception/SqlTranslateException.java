// Host platform stand-in: a KSQL text could not be translated.
package kd.bos.ksql.exception;

public class SqlTranslateException extends Exception {
    private static final long serialVersionUID = 1L;

    public SqlTranslateException(String message) {
        super(message);
    }
}
