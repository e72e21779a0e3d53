/*
 * A ViewPager with only the two standard constructors; the one taking AttributeSet lets it be
 * declared in an XML layout.
 */
package com.calnonix.calnonix;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class FullPhotoViewPager extends ViewPager {

    public FullPhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullPhotoViewPager(Context context) {
        super(context);
    }

}
