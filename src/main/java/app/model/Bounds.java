/*
 * Holds an immutable min/max pair of longs, made through the package-private constructor or the
 * fluent builder, whose setters return the builder so calls can chain; any field never set stays
 * 0.
 */
package app.model;

public final class Bounds {

  public static final class BoundsBuilder {
    private long min;
    private long max;

    BoundsBuilder() {
      this.min = 0L;
      this.max = 0L;
    }

    public Bounds build() {
      return new Bounds(min, max);
    }

    public BoundsBuilder setMax(long max) {
      this.max = max;
      return this;
    }

    public BoundsBuilder setMin(long min) {
      this.min = min;
      return this;
    }
  }

  private final long min;
  private final long max;

  Bounds(
      long min,
      long max) {
    this.min = min;
    this.max = max;
  }

  public static BoundsBuilder newBuilder() {
    return new BoundsBuilder();
  }

  /**
   * The annotation pairs max with tag 2 and min with tag 1, whatever order the getters are
   * declared in.
   */
  @proto.ProtoField(tag = 2)
  public long getMax() {
    return max;
  }

  @proto.ProtoField(tag = 1)
  public long getMin() {
    return min;
  }

  private static final Bounds DEFAULT_INSTANCE = new Bounds.BoundsBuilder().build();

}
