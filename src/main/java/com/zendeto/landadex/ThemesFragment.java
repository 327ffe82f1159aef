/*
 * One tab's grid of stored themes, filtered and sorted by the ThemeOrder given in its arguments.
 * Every resume queries the database again and sets a new adapter. refresh only copies download and
 * purchase fields from the database into the objects already listed and redraws them. Themes added
 * or removed in the meantime therefore appear only on the next resume.
 */
package com.zendeto.landadex;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.orm.SugarRecord;

import java.util.List;

public class ThemesFragment extends Fragment {
    GridView gridView;
    ThemeAdapter adapter;
    List<Theme> themes;

    ThemeOrder order;

    /**
     * Copies only downloadId, isPurchased and purchaseCode; a theme whose row has since been
     * deleted keeps its old values.
     */
    private void reloadThemeStates() {
        for (Theme theme:themes) {
            Theme storedTheme  = SugarRecord.findById(Theme.class, theme.getId());
            if (storedTheme != null) {
                theme.downloadId = storedTheme.downloadId;
                theme.isPurchased = storedTheme.isPurchased;
                theme.purchaseCode = storedTheme.purchaseCode;
            }
        }

        adapter.notifyDataSetInvalidated();
        adapter.notifyDataSetChanged();
        gridView.invalidateViews();
    }

    /**
     * Builds the query for the order: LATEST lists all themes, newest first. TOP sorts by
     * POPULARITY. MYTHEMES gives "SELECT * FROM THEME WHERE IS_PURCHASED = 1 ORDER BY CREATED
     * DESC".
     */
    private String getSql()  {
        String where = "", sort = "CREATED DESC";

        switch (order) {
            case LATEST:

                break;
            case MYTHEMES:
                where = "IS_PURCHASED = 1";
                break;
            case TOP:
                sort = "POPULARITY DESC";
                break;
        }

        String sql = "SELECT * FROM THEME";
        if (where != "") {
            sql += " WHERE " + where;
        }

        if (sort != "") {
            sql += " ORDER BY " + sort;
        }

        return sql;
    }

    private void loadThemes() {
        themes = SugarRecord.findWithQuery(Theme.class, getSql());
        adapter = new ThemeAdapter(getActivity(), R.layout.theme_item, themes);
        gridView.setAdapter(adapter);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_themes, null);
        gridView = view.findViewById(R.id.gridview);


        // The "order" argument must be the exact name of a ThemeOrder constant, or valueOf throws.
        order = ThemeOrder.valueOf(this.getArguments().getString("order"));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadThemes();
    }

    /**
     * Callers include the dialog's Timer thread, so the work is posted to the UI thread, where
     * views may be touched.
     */
    public void refresh() {
        LandadexScreen.gs.runOnUiThread(() -> {
            reloadThemeStates();
        });
    }
}
