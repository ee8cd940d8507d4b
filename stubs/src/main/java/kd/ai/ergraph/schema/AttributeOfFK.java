// ER graph engine stand-in (the maker's other product): a foreign-key attribute.
package kd.ai.ergraph.schema;

public class AttributeOfFK extends RefEntityAttribute {
}
