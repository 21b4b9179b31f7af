/*
 * Pager adapter for the banner carousel. Each page is inflated on demand from the banner at its
 * index, and the page view itself is the key object the pager keeps, so adding, matching and
 * removing a page all use that same view. A tap goes to ConnectionHelper with the page index and
 * the banner string as its source.
 */
package com.norsalix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.norsalix.model.AlbumInfo;
import com.norsalix.player.R;
import com.norsalix.utils.ConnectionHelper;

import java.util.ArrayList;

/**
 * One page per banner (name, artist, genre); a tap on a page goes to the helper as a banner tap.
 */
public class BannerAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<AlbumInfo> banners;
    private final ConnectionHelper helper;

    public BannerAdapter(Context context, ArrayList<AlbumInfo> banners, ConnectionHelper helper) {
        this.context = context;
        this.banners = banners;
        this.helper = helper;
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view as its key, so an identity check is the match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated without attaching; the addView below attaches it exactly once.
        View page = LayoutInflater.from(context).inflate(R.layout.item_banner, container, false);
        AlbumInfo banner = banners.get(position);
        ((TextView) page.findViewById(R.id.tv_banner_name)).setText(banner.getName());
        ((TextView) page.findViewById(R.id.tv_banner_artist)).setText(banner.getArtist());
        ((TextView) page.findViewById(R.id.tv_banner_genre)).setText(banner.getGenre());
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the value captured when the page was built, an index into banners.
                helper.handleClick(position, context.getString(R.string.banner));
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
