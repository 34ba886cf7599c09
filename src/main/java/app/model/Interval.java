/*
 * Holds an immutable start/end pair of longs, made through a fluent builder that starts both at 0
 * and returns itself from each setter so calls can chain. build() may be called at any point.
 */
package app.model;

public final class Interval {

  public static final class IntervalBuilder {
    private long start;
    private long end;

    IntervalBuilder() {
      this.start = 0L;
      this.end = 0L;
    }

    public Interval build() {
      return new Interval(start, end);
    }

    public IntervalBuilder setStart(long start) {
      this.start = start;
      return this;
    }

    public IntervalBuilder setEnd(long end) {
      this.end = end;
      return this;
    }
  }

  private final long start;
  private final long end;

  Interval(
      long start,
      long end) {
    this.start = start;
    this.end = end;
  }

  public static IntervalBuilder newBuilder() {
    return new IntervalBuilder();
  }

  /**
   * Tag 1 marks start and tag 2 marks end, independent of declaration order.
   */
  @proto.ProtoField(tag = 1)
  public long getStart() {
    return start;
  }

  @proto.ProtoField(tag = 2)
  public long getEnd() {
    return end;
  }

  private static final Interval DEFAULT_INSTANCE = new Interval.IntervalBuilder().build();

}
