// ER graph engine stand-in (the maker's other product): the data type of a schema attribute, or
// the kind of an entity in a graphize scheme (MainEntity, FK, Entry).
package kd.ai.ergraph.schema;

public enum DataType {
    MainEntity, FK, Entry, String, Number, Boolean, Date
}
