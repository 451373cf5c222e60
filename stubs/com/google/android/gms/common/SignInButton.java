// Stand-in for Google Play services' com.google.android.gms.common.SignInButton: a button reading
// "Sign in" or, in the wide size, "Sign in with Google".
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {
    public static final int SIZE_STANDARD = 0;
    public static final int SIZE_WIDE = 1;
    public static final int SIZE_ICON_ONLY = 2;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSize(SIZE_STANDARD);
    }

    public void setSize(int buttonSize) {
        setText(buttonSize == SIZE_WIDE ? "Sign in with Google"
                : buttonSize == SIZE_ICON_ONLY ? "G" : "Sign in");
    }
}
