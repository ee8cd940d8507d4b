// Host platform stand-in: how a translated SQL text is laid out (the defaults).
package kd.bos.ksql.formater;

public class FormatOptions {
}
