/*
 * Bundles a typeface, a size and a color int that describe how component text is drawn, and offers
 * ready-made static presets built from four shared sans-serif typefaces. Presets are plain mutable
 * instances, so callers who want a variant should copy one with the copy constructor and then
 * adjust it through the chaining setters.
 */
package com.velnenor.flix.components.util;

import android.graphics.Typeface;
import android.os.Build;

/**
 * Holds settings for how Component text should look like.
 */
public final class TextAppearance {

    /**
     * Regular typeface.
     */
    public static final Typeface TYPEFACE_REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);
    /**
     * Condensed typeface.
     */
    public static final Typeface TYPEFACE_CONDENSED = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    /**
     * Light typeface.
     */
    public static final Typeface TYPEFACE_LIGHT = Typeface.create("sans-serif-light", Typeface.NORMAL);
    /**
     * Medium typeface; bold regular on KitKat and older.
     */
    public static final Typeface TYPEFACE_MEDIUM = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT
                                                   ? Typeface.create(TYPEFACE_REGULAR, Typeface.BOLD)
                                                   : Typeface.create("sans-serif-medium", Typeface.NORMAL);

    /**
     * These presets must stay below the typeface constants, because static fields initialize in
     * textual order and a preset declared earlier would capture a null typeface.
     */
    public static final TextAppearance DISPLAY4 = new TextAppearance(TYPEFACE_LIGHT, 112.0f);
    public static final TextAppearance DISPLAY3 = new TextAppearance(TYPEFACE_REGULAR, 56.0f);
    public static final TextAppearance DISPLAY2 = new TextAppearance(TYPEFACE_REGULAR, 45.0f);
    public static final TextAppearance DISPLAY1 = new TextAppearance(TYPEFACE_REGULAR, 34.0f);
    public static final TextAppearance HEADLINE = new TextAppearance(TYPEFACE_REGULAR, 24.0f);
    public static final TextAppearance TITLE = new TextAppearance(TYPEFACE_MEDIUM, 20.0f);
    public static final TextAppearance SUBHEAD = new TextAppearance(TYPEFACE_REGULAR, 16.0f);
    public static final TextAppearance BODY2 = new TextAppearance(TYPEFACE_MEDIUM, 14.0f);
    public static final TextAppearance BODY1 = new TextAppearance(TYPEFACE_REGULAR, 16.0f);
    public static final TextAppearance CHECKBOX = new TextAppearance(TYPEFACE_REGULAR, 14.0f);
    public static final TextAppearance CAPTION = new TextAppearance(TYPEFACE_REGULAR, 12.0f);
    public static final TextAppearance MENU = new TextAppearance(TYPEFACE_MEDIUM, 14.0f);
    public static final TextAppearance BUTTON = new TextAppearance(TYPEFACE_MEDIUM, 12.0f);

    public static final TextAppearance DIALOG_TITLE = new TextAppearance(TYPEFACE_LIGHT, 28.0f);

    public static final TextAppearance DRAWER_ITEM_TITLE = new TextAppearance(TYPEFACE_MEDIUM, 14.0f);

    private Typeface mTypeface;

    private float mSize;

    private int mColor;

    /**
     * Delegates with the color int 0xffffffff, which as an Android ARGB color is fully opaque
     * white, so every preset above draws white text.
     */
    public TextAppearance(Typeface typeface, float size) {
        this(typeface, size, 0xffffffff);
    }

    public TextAppearance(Typeface typeface, float size, int color) {
        mTypeface = typeface;
        mSize = size;
        mColor = color;
    }

    /**
     * Copies the typeface reference, size and color from the given instance, giving an independent
     * object whose setters leave the source untouched; a null argument fails with a
     * NullPointerException on the first field read.
     */
    public TextAppearance(TextAppearance theme) {
        mTypeface = theme.mTypeface;
        mSize = theme.mSize;
        mColor = theme.mColor;
    }

    /**
     * Each setter changes this instance in place and returns it for chaining, so calling one
     * directly on a shared preset such as TITLE alters it for every other user.
     */
    public TextAppearance setTypeface(Typeface typeface) {
        mTypeface = typeface;
        return this;
    }

    public TextAppearance setSize(float size) {
        mSize = size;
        return this;
    }

    public TextAppearance setColor(int color) {
        mColor = color;
        return this;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }

    public float getSize() {
        return mSize;
    }

    public int getColor() {
        return mColor;
    }
}
