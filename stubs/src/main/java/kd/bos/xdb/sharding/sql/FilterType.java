// Host platform stand-in: how a sharding hint filters its field.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    in_range
}
