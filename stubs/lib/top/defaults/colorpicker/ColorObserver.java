// Stand-in for top.defaults.colorpicker.ColorObserver (com.github.duanhong169:colorpicker), which Maven Central
// does not serve: told of every colour the picker takes.
package top.defaults.colorpicker;

public interface ColorObserver {
    /**
     * @param color           the colour picked
     * @param fromUser        true when the user's touch picked it
     * @param shouldPropagate true when the pick is final (touch released, or set from code)
     */
    void onColor(int color, boolean fromUser, boolean shouldPropagate);
}
