// Stand-in for MPAndroidChart 3.0.x's com.github.mikephil.charting.components.Description (not
// served): the text a chart writes in its bottom right corner (none when empty).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    private String mText = "Description Label";

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }
}
