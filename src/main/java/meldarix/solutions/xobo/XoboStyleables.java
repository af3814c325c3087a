package meldarix.solutions.xobo;

/**
 * The attribute sets that the app's own views read, in the order of their indices.
 */
public final class XoboStyleables {
    /** 0: the button's style, 1: its text colour, 2: its text. */
    public static final int[] ProgressBarButton = R.styleable.ProgressBarButton;

    private XoboStyleables() {
    }
}
