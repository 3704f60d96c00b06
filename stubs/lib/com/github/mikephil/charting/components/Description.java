// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart v3.1.0), which Maven Central does not serve:
// the text in a chart's corner, which is not drawn.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
