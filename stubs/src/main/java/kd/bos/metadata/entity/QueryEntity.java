// Host platform stand-in: the main entity of a query object.
package kd.bos.metadata.entity;

public class QueryEntity extends MainEntity {
}
