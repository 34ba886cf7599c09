/*
 * Holds a name and a list of Value objects, made through a fluent builder that starts with an
 * empty name and an empty list.
 */
package app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Item {

  public static final class ItemBuilder {
    private String name;
    private List<Value> values;

    ItemBuilder() {
      this.name = "";
      this.values = new ArrayList<Value>();
    }

    public Item build() {
      // Wraps the current list in a read-only view rather than copying it, so later changes to the
      // builder's list, or to a list passed to setValues, still show through the built Item.
      return new Item(name, Collections.unmodifiableList(values));
    }

    public ItemBuilder setName(String name) {
      this.name = name;
      return this;
    }

    /**
     * Keeps the caller's list object itself, not a copy.
     */
    public ItemBuilder setValues(List<Value> values) {
      this.values = values;
      return this;
    }
  }

  private final String name;
  private final List<Value> values;

  Item(
      String name,
      List<Value> values) {
    this.name = name;
    this.values = values;
  }

  public static ItemBuilder newBuilder() {
    return new ItemBuilder();
  }

  @proto.ProtoField(tag = 2)
  public List<Value> getValues() {
    return values;
  }

  @proto.ProtoField(tag = 1)
  public String getName() {
    return name;
  }

  private static final Item DEFAULT_INSTANCE = new Item.ItemBuilder().build();

}
