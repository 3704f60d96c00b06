// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart v3.1.0), which Maven Central does not serve:
// the key to a chart's data sets, which is not drawn.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
