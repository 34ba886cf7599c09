/*
 * Holds one Interval, which stays null unless setInterval is called before build(); getInterval
 * returns that value unchanged, null included.
 */
package app.model;

public final class Wrapper {

  public static final class WrapperBuilder {
    private Interval interval;

    WrapperBuilder() {
      this.interval = null;
    }

    public Wrapper build() {
      return new Wrapper(interval);
    }

    public WrapperBuilder setInterval(Interval interval) {
      this.interval = interval;
      return this;
    }
  }

  private final Interval interval;

  Wrapper(Interval interval) {
    this.interval = interval;
  }

  public static WrapperBuilder newBuilder() {
    return new WrapperBuilder();
  }

  /**
   * Callers get null here when the builder never received an interval.
   */
  @proto.ProtoField(tag = 1)
  public Interval getInterval() {
    return interval;
  }

  private static final Wrapper DEFAULT_INSTANCE = new Wrapper.WrapperBuilder().build();

}
