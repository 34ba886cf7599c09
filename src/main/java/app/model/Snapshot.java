/*
 * Gathers a Bounds, an ordered list of Item entries, a Wrapper and a label into one immutable
 * record, and turns it into bytes by handing itself to ProtoEncoder.encode. The builder starts
 * with null bounds and wrapper, an empty entry list and an empty label. Entries are added one at a
 * time with addEntry, and build() may be called at any point.
 */
package app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import encoder.ProtoEncoder;

public final class Snapshot {

  public static final class SnapshotBuilder {
    private Bounds bounds;
    private List<Item> entries;
    private Wrapper wrapper;
    private String label;

    SnapshotBuilder() {
      this.bounds = null;
      this.entries = new ArrayList<Item>();
      this.wrapper = null;
      this.label = "";
    }

    public SnapshotBuilder addEntry(Item item) {
      // Appends in call order; duplicate and null items are kept as given.
      this.entries.add(item);
      return this;
    }

    public Snapshot build() {
      // The entry list is wrapped, not copied, so entries added to this builder after build() also
      // appear in the Snapshot it returned.
      return new Snapshot(bounds, Collections.unmodifiableList(entries), wrapper, label);
    }

    public SnapshotBuilder setBounds(Bounds bounds) {
      this.bounds = bounds;
      return this;
    }

    public SnapshotBuilder setLabel(String label) {
      this.label = label;
      return this;
    }

    public SnapshotBuilder setWrapper(Wrapper wrapper) {
      this.wrapper = wrapper;
      return this;
    }
  }

  private final Bounds bounds;
  private final List<Item> entries;
  private final Wrapper wrapper;
  private final String label;

  Snapshot(
      Bounds bounds,
      List<Item> entries,
      Wrapper wrapper,
      String label) {
    this.bounds = bounds;
    this.entries = entries;
    this.wrapper = wrapper;
    this.label = label;
  }

  public static SnapshotBuilder newBuilder() {
    return new SnapshotBuilder();
  }

  @proto.ProtoField(tag = 4)
  public String getLabel() {
    return label;
  }

  @proto.ProtoField(tag = 3)
  public Wrapper getWrapper() {
    return wrapper;
  }

  @proto.ProtoField(tag = 2)
  public List<Item> getEntries() {
    return entries;
  }

  @proto.ProtoField(tag = 1)
  public Bounds getBounds() {
    return bounds;
  }

  private static final Snapshot DEFAULT_INSTANCE = new Snapshot.SnapshotBuilder().build();


  public byte[] toByteArray() {
    return ProtoEncoder.encode(this);
  }
}
