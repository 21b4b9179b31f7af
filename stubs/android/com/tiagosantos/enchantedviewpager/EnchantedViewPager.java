// Stand-in for outside code that can't be had here (a banner pager library), written from
// the app's calls: HomeFragment calls useScale() and useAlpha() once after inflation.
package com.tiagosantos.enchantedviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose side pages can be drawn smaller (useScale()) and faded (useAlpha()).
 */
public class EnchantedViewPager extends ViewPager {
    private boolean scale, alpha;

    public EnchantedViewPager(Context context) {
        super(context);
    }

    public EnchantedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Side pages are drawn smaller. */
    public void useScale() {
        scale = true;
        useEffects();
    }

    /** Side pages are faded. */
    public void useAlpha() {
        alpha = true;
        useEffects();
    }

    private void useEffects() {
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                float off = Math.min(1f, Math.abs(position));
                page.setScaleX(scale ? 1f - 0.15f * off : 1f);
                page.setScaleY(scale ? 1f - 0.15f * off : 1f);
                page.setAlpha(alpha ? 1f - 0.5f * off : 1f);
            }
        });
    }
}
