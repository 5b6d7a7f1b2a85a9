/*
 * Holds one integer resource id, assigned once in the static initializer.
 */
package app.resources;

public abstract class ResourceIds {
    public static final int appThemeResId;

    static {
        appThemeResId = 2131689716;
    }
}
