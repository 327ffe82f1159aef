/*
 * Lists themes from the local database in a grid, filtered and sorted by the ThemeOrder passed as
 * the "order" argument. The list is rebuilt on each resume, and refresh copies the download and
 * purchase fields from the database into the shown items without reloading the list.
 */
package com.landadex.champion;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendeto.landadex.R;
import com.orm.SugarRecord;

import java.util.List;

public class ThemesFragment extends Fragment {
  GridView gridView;
  ThemeOrder order;
  List<Theme> themes;
  ThemeAdapter adapter;

  /**
   * Traced: TOP gives SELECT * FROM THEME ORDER BY POPULARITY DESC; MYTHEMES gives SELECT * FROM
   * THEME WHERE IS_PURCHASED = 1 ORDER BY CREATED DESC; LATEST applies no filter and sorts newest
   * first.
   */
  private String getSql() {
    String sql = "";
    String order = "CREATED DESC";
    switch (this.order) {
      case TOP:
        order = "POPULARITY DESC";
        break;
      case MYTHEMES:
        sql += "IS_PURCHASED = 1";
        break;
    }

    String query = "SELECT * FROM THEME";

    if (sql != "") {
      query += " WHERE " + sql;
    }

    if (order != "") {
      query += " ORDER BY " + order;
    }

    return query;
  }

  private void loadThemes() {
    themes = SugarRecord.findWithQuery(Theme.class, getSql());
    adapter = new ThemeAdapter(getActivity(), R.layout.theme_item, themes);
    gridView.setAdapter(adapter);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_themes, null);

    gridView = rootView.findViewById(R.id.gridview);
    // Throws if the argument is missing or is not the exact name of a ThemeOrder constant.
    order = ThemeOrder.valueOf(getArguments().getString("order"));
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    loadThemes();
  }

  public void refresh() {
    LandadexScreen.gs.runOnUiThread(() -> {
      // Runs on the UI thread because the dialog's timer calls in from its own thread; items no
      // longer found in the database keep their old values.
      for (Theme source : themes) {
        Theme dest = SugarRecord.findById(Theme.class, source.getId());
        if (dest != null) {
          source.downloadId = dest.downloadId;
          source.isPurchased = dest.isPurchased;
          source.purchaseCode = dest.purchaseCode;
        }
      }
      adapter.notifyDataSetInvalidated();
      adapter.notifyDataSetChanged();
      gridView.invalidateViews();
    });
  }
}
