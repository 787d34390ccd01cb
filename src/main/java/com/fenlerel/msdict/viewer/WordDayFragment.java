/*
 * The fragment builds a controller with no saved state, so each reload starts a fresh history.
 * reload seeds a generator with the day seed, advances it once when there are several
 * dictionaries, and runs a WordDayTask for one dictionary on AppDataStore's background executor.
 * When the task finishes, its url is saved as the day's word and then loaded into the article
 * view, so the same dictionary shows the same word all day.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.msdict.viewer.data.AppDataStore;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.util.Calendar;
import java.util.Random;

/**
 * Shows today's word of the current dictionary, drawn as the word of the day notification draws it.
 */
public class WordDayFragment extends BaseFragment {
    private String dictionary;
    ArticleBrowser.Controller controller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.word_day, container, false);
        // Created here before onActivityCreated calls reload, which needs it in onFinished.
        controller = new ArticleBrowser.Controller((ArticleView) view.findViewById(R.id.article), null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reload();
    }

    public void setDictionary(String dictionary) {
        this.dictionary = dictionary;
    }

    public void reload() {
        AppDataStore store = AppDataStore.getInstance(getActivity());
        // An explicitly set dictionary wins; otherwise the current one from AppDataStore is used.
        String url = dictionary != null ? dictionary : store.getCurrentDictionary();
        Random rand = new Random(MSDictApp.WordDayTask.getDaySeed(Calendar.getInstance()));
        if (store.getDictionaries().length > 1) {
            // Advance the seeded generator as Notificator does
            rand.nextInt(2);
        }
        // The anonymous subclass calls super.onFinished first so the day's url is saved before it
        // is displayed.
        store.execute(new MSDictApp.WordDayTask(new DictionaryInfo[] { store.getDictionary(url) }, rand) {
            @Override
            public void onFinished() {
                super.onFinished();
                controller.loadUrl(resultUrl);
            }
        });
    }
}
