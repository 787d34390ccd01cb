/*
 * Keeps a back stack of dictionary urls for one ArticleView and renders each url's article through
 * AppDataStore. loadUrl pushes a url and shows it, goBack pops and shows the new top, and the
 * constructor restores a history saved by saveState and shows its last url again. onUrlClick
 * either hands the url to loadUrl or plays a bundled sound. The two empty hooks run before and
 * after each search for subclasses to fill in.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;

import com.fenlerel.msdict.dictionary.engine.query.DictionaryUri;
import com.fenlerel.msdict.viewer.data.AppDataStore;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.search.SearchResult;

import java.util.ArrayList;

public class ArticleBrowser {

    /**
     * Looks dictionary urls up, shows their articles in an ArticleView and keeps their history.
     */
    public static class Controller {
        private static final String HISTORY = "history";

        protected final ArticleView articleView;
        /**
         * Its last element is the article on screen; every url shown is first placed here.
         */
        private final ArrayList<String> history;
        MediaPlayer player;

        public Controller(ArticleView articleView, Bundle state) {
            this.articleView = articleView;
            articleView.setController(this);
            // A null bundle, or one without the key, starts an empty history, and nothing is shown
            // until loadUrl is called.
            ArrayList<String> saved = state == null ? null : state.getStringArrayList(HISTORY);
            history = saved == null ? new ArrayList<String>() : saved;
            if (!history.isEmpty())
                show(history.get(history.size() - 1), false);
        }

        void saveState(Bundle outState) {
            outState.putStringArrayList(HISTORY, history);
        }

        public void loadUrl(String url) {
            history.add(url);
            show(url, true);
        }

        private void show(String url, boolean canClearStack) {
            Context context = articleView.getContext();
            AppDataStore store = AppDataStore.getInstance(context);
            DictionaryInfo dictionary = store.getDictionary(url);
            // A separately bought dictionary is passed as a thesaurus in both flags of
            // onSearchStarted.
            boolean thesaurus = dictionary.isSeparatePurchase();
            onSearchStarted(dictionary.getUrl(), thesaurus, thesaurus);
            SearchResult result = store.search(url);
            // A result that is not ready shows the not_found string in place of an article.
            articleView.showArticle(result.isReady() ? result.getArticle()
                    : context.getString(R.string.not_found));
            onSearchFinished(result, canClearStack);
        }

        protected void onSearchStarted(String dictionary, boolean isThesaurus, boolean thesaurusSearch) {
        }

        void onSearchFinished(SearchResult result, boolean canClearStack) {
        }

        /** Follows an article link, or plays an audio link's sound from res/raw. */
        public void onUrlClick(String url) {
            if (DictionaryUri.isAudioUrl(url)) {
                Context context = articleView.getContext();
                if (player != null)
                    player.release();
                player = MediaPlayer.create(context, Uri.parse("android.resource://"
                        + context.getPackageName() + "/raw/" + Uri.parse(url).getQueryParameter("audio")));
                if (player != null)
                    player.start();
            } else {
                loadUrl(url);
            }
        }

        public boolean canGoBack() {
            return history.size() > 1;
        }

        public void goBack() {
            // Callers check canGoBack() first: with only one entry the list would be emptied and
            // the get below would have nothing to read.
            history.remove(history.size() - 1);
            show(history.get(history.size() - 1), false);
        }
    }
}
