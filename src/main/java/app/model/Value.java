package app.model;

/**
 * A value of an Item: an empty message, written as a zero-length entry of the repeated field.
 */
public final class Value {
}
