// Host platform stand-in: the type of a database; the store of the stand-in is H2.
package kd.bos.db;

public enum DBType {
    SQLServer,
    DM,
    H2
}
