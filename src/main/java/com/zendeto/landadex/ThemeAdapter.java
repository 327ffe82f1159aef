/*
 * Turns each Theme into a row with its name, price, thumbnail and one action button. The button's
 * label, color and click action follow the theme's state: downloaded, purchased but still
 * downloading, or not bought. Drawing a row also marks an unseen theme as seen and saves it.
 * Clicks hand off to ThemeFunctions to apply or buy the theme.
 */
package com.zendeto.landadex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ThemeAdapter extends ArrayAdapter<Theme> {

    int layoutResId;
    Context context;

    public ThemeAdapter(Context context, int layoutResId, List<Theme> themes){
        super(context, layoutResId, themes);
        this.context = context;
        this.layoutResId =layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (row == null) {
            row = inflater.inflate(layoutResId, null);
        }

        Theme theme = getItem(position);

        if (!theme.seen) {
            theme.seen = true;
            theme.save(true, true, false);
        }
        ImageView imageView = row.findViewById(R.id.img_thumbnail);
        AQuery aq = new AQuery(row);
        aq.id(R.id.txt_name).text(theme.name);
        // A price of zero or below shows Free; any other price, such as 1500, shows the UGX prefix
        // plus the formatted amount.
        String price = theme.price <= 0? "Free" : "UGX " + Utils.getFormattedPrice(theme.price);
        aq.id(R.id.txt_price).text(price);
        Picasso.get().load(theme.thumbnailUrl).into(imageView);

        String text;
        String color;
        // A purchased theme that is still downloading shows its progress as a percentage, for
        // example 40%, instead of a verb.
        if (theme.isDownloaded()) {
            text = "APPLY";
            color = "#69f0ae";
        } else {
            if (theme.isPurchased)  {
                text = theme.getDownloadProgress() + "%";
                color = "#757b7c";
            } else {
                text = "BUY";
                color = "#80deea";
            }
        }

       // State is checked again at click time, so a theme that finished downloading after this row
       // was drawn is applied, while a purchased theme that is still downloading ignores the
       // click.
       aq.id(R.id.btn_action).text(text).clicked(v -> {
            if (theme.isDownloaded()) {
                ThemeFunctions.applyTheme(theme.getId());
            }
            else if (!theme.isPurchased) {
                ThemeFunctions.purchaseTheme(theme);
            }
        });

        PaintDrawable paint = new PaintDrawable(Color.parseColor(color));
        paint.setCornerRadius(64);

       aq.id(R.id.btn_action).getView().setBackgroundDrawable(paint);
        return row;
    }
}
