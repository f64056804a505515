/*
 * Reuses WordList for the word book by overriding studyUnit, which supplies a unit with id -100.
 * WordList then stores that unit as currentUnit and loads its words by id, as for any unit. The
 * cached pseudo-unit is kept as long as the word book has not changed, so its words are not
 * fetched again.
 */
package com.nordetor.mjxxyytbx.columns.word;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

/**
 * The word book: the words the user added from the units, studied as the pseudo-unit -100 (no
 * scores are kept for it). Its words are loaded again after a word was added or removed. The
 * units' words are one tap away.
 */
public class WordBook extends WordList {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // pageName is set after super, which sets it to "WordList", so this name is the one that
        // stays.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        pageName = "WordBook";
        return view;
    }

    @Override
    public BookInfo.UnitInfo studyUnit() {
        BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
        // The current unit is reused only if it is already the word book and nothing was added or
        // removed. A new unit drops the cached words, so they are loaded again. The flag is
        // cleared here, so later visits reuse the new unit.
        if (unit == null || unit._id != -100 || MainApp.currentBook.wordbookChanged) {
            unit = new BookInfo.UnitInfo();
            unit._id = -100;
            unit.unitname = unit.fullName = getString(R.string.home_wordbook);
            MainApp.currentBook.wordbookChanged = false;
        }
        return unit;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View units = rootView.findViewById(R.id.btUnits);
        // The units button is hidden in WordList's layout use and shown only on this page.
        units.setVisibility(View.VISIBLE);
        units.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.dismissOverlays();
                mainActivity.navController.navigate(R.id.id_wordunit, null, null);
            }
        });
    }
}
