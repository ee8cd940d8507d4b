/*
 * Declares an empty class with no fields or methods.
 */
package kd.ai.gai.plugin.export.stream;

public class TextFieldReader {

}
