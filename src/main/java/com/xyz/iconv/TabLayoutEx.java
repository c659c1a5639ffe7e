/*
 * A TabLayout with only the constructor that layout inflation with attributes calls.
 */
package com.xyz.iconv;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

public class TabLayoutEx extends TabLayout {
    public TabLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
