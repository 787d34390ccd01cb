/*
 * Picks an article link for the daily word or a random article and hands it to a ResultCallback.
 * start resets the shared retry counter, then either calls refresh at once or, when AppSettings is
 * not loaded yet, queues a ScheduleTask whose reload calls refresh. refresh draws a link through
 * randomArticleLink and buildLink. When the link is not available it waits on
 * ArticleLinks.prepareLink, and when the article is not valid it redraws with the next seed. In
 * daily mode the Random is seeded from the calendar day, so the same day yields the same sequence
 * of draws.
 */
package com.fenlerel.msdict.viewer.daily;

import android.content.Context;

import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.data.AppSettings;
import com.fenlerel.msdict.viewer.data.DictionaryLoadTask;

import java.util.Calendar;
import java.util.Random;

public class DailyScheduler {

    /**
     * Attempt number of the current run, from 1 to 10. It is static, so every call shares it, and
     * each start resets it to 1. randomArticleLink adds it to the seed, so attempt n uses the
     * day's seed plus n - 1.
     */
    private static int retryCount;

    // Seed derived from the year and the day of the year
    private static int seed(final Calendar calendar) {
        // Example: day 10 gives a day term of 10 * 1024 = 10240, which is added to year * 366 and
        // the offset. Two calendars with the same year and day give equal seeds.
        return calendar.get(Calendar.YEAR) * 366 + calendar.get(Calendar.DAY_OF_YEAR) * 1024 + ArticleLinks.seedOffset;
    }

    private static String randomArticleLink(final Context context, final Calendar calendar, final boolean dailyWord) {
        final AppSettings appSettings = AppSettings.getInstance(context);
        final DictionaryInfo[] dictionaries = appSettings.getDictionaries();

        // Each retry moves the day's seed on by one, so that it draws another article
        final Random random = dailyWord ? new Random(seed(calendar) + retryCount - 1) : new Random();

        // Draws one value when several dictionaries are installed, shifting the following pick
        if (1 < dictionaries.length) {
            random.nextInt(2);
        }
        return buildLink(context, dictionaries, random);
    }

    private static String buildLink(final Context context,
                                    final DictionaryInfo[] dictionaries,
                                    final Random random) {
        final String linkPrefix = ArticleLinks.getLinkPrefix(context, dictionaries);

        // An index in [0, articleCount) is drawn only when the prefix for the installed
        // dictionaries equals the current one. Otherwise the empty string goes back to refresh.
        // Random.nextInt throws if the article count is zero or negative.
        if(linkPrefix.equals(AppSettings.getInstance(context).getCurrentLinkPrefix())){
            return linkPrefix + "?article&open&idx=" + random.nextInt(AppSettings.getInstance(context).getArticleCount());
        }

        return "";
    }

    /**
     * Load task passed to AppSettings.startLoad when settings are not loaded yet. It keeps the
     * arguments of start so that its reload can resume with refresh.
     */
    private static class ScheduleTask extends DictionaryLoadTask {
        private Context context;
        private ResultCallback listener;
        private Calendar calendar;
        private boolean dailyWord;

        ScheduleTask(final Context context, final ResultCallback listener, final String job, final Calendar calendar, final boolean dailyWord) {
            super(job);
            this.context = context;
            this.listener = listener;
            this.calendar = calendar;
            this.dailyWord = dailyWord;
        }

        @Override
        public void reload() {
            DailyScheduler.refresh(listener, context, calendar, dailyWord);
        }

        @Override
        protected Context getContext() {
            return context;
        }
    }

    static void schedule(final ResultCallback listener, final Context context) {
        scheduleAt(listener, context, Calendar.getInstance());
    }

    static void scheduleAt(final ResultCallback listener, final Context context, final Calendar calendar) {
        start(listener, context, calendar, true);
    }

    /**
     * With dailyWord false the calendar only travels along, since randomArticleLink then uses an
     * unseeded Random.
     */
    static void scheduleRandom(final ResultCallback listener, final Context context, final boolean dailyWord) {
        start(listener, context, Calendar.getInstance(), dailyWord);
    }

    /**
     * Resetting retryCount here makes every run begin at the day's base seed. The load job is
     * keyed by the link prefix of the installed dictionaries.
     */
    private static void start(final ResultCallback listener, final Context context, final Calendar calendar, final boolean dailyWord) {
        retryCount = 1;
        if (AppSettings.getInstance(context).isLoaded()) {
            refresh(listener, context, calendar, dailyWord);
        } else {
            final AppSettings appSettings = AppSettings.getInstance(context);
            final String job = ArticleLinks.getLinkPrefix(context, appSettings.getDictionaries());
            final ScheduleTask task = new ScheduleTask(context, listener, job, calendar, dailyWord);
            appSettings.startLoad(task);
        }
    }

    /**
     * Draws up to ten links per run. After an invalid article, attempts 1 to 9 each raise
     * retryCount and draw again, and an invalid tenth ends the run without a call to the listener.
     * When the link is not available, prepareLink gets a callback that redraws with the same
     * retryCount, so daily mode retries the same seed.
     */
    private static void refresh(final ResultCallback listener, final Context context, final Calendar calendar, final boolean dailyWord) {
        final String link = randomArticleLink(context, calendar, dailyWord);

        if (AppSettings.isAvailable(context,link)) {
            if (ArticleLinks.isValidArticle(link,context)) {
                listener.onResult(link);
            } else if (10 > retryCount) {
                ++retryCount;
                refresh(listener, context, calendar, dailyWord);
            }
        } else {
            ArticleLinks.prepareLink(context,link,new Runnable() {
                @Override
                public void run() {
                    refresh(listener, context, calendar, dailyWord);
                }
            });
        }
    }
}
