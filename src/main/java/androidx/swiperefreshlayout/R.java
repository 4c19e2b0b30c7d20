package androidx.swiperefreshlayout;

/** Convenience class that contains handy R info. */
public final class R {
  private R() {}

  /** Provides access to the R class' values for attributes. */
  public static final class attr {
    public static final int swipeRefreshLayoutProgressSpinnerBackgroundColor = 0x7f01046e;

    private attr() {}
  }

  /** Provides access to the R class' values for styleable. */
  public static final class styleable {
    public static final int SwipeRefreshLayout_swipeRefreshLayoutProgressSpinnerBackgroundColor = 0;
    public static final int[] SwipeRefreshLayout = new int[] {0x7f01046e};

    private styleable() {}
  }
}
