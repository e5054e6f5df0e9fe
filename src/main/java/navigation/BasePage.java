/*
 * A page's identity, plus bit flags and an int argument. Equality and hash use only the id and
 * flags, so pages that differ just in the argument are equal.
 */
package navigation;

/**
 * A page of the app: its id, flags and an argument.
 */
public class BasePage {
    /** The page is shown again rather than created anew when it is already shown. */
    public static final int FLAG_REUSABLE = 32;
    private static final int DEFAULT_FLAGS = 1;

    public final int pageId;
    protected int flag;
    protected int extra;

    public BasePage(int pageId) {
        this.pageId = pageId;
    }

    protected void setDefaultFlags() {
        flag = DEFAULT_FLAGS;
    }

    protected void addFlag(int flag) {
        this.flag |= flag;
    }

    protected void setArg(int arg) {
        extra = arg;
    }

    public boolean hasFlag(int flag) {
        // Every bit of the mask must be set. With flag 33 (1 | 32), hasFlag(32) is true and
        // hasFlag(3) is false.
        return (this.flag & flag) == flag;
    }

    public boolean isReusable() {
        return hasFlag(FLAG_REUSABLE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BasePage)) return false;
        BasePage page = (BasePage) o;
        return pageId == page.pageId && flag == page.flag;
    }

    @Override
    public int hashCode() {
        return 31 * pageId + flag;
    }
}
