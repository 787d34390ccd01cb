package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void typedHeadwordShowsItsArticle() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        EditText field = activity.findViewById(R.id.search_field);
        field.setText("Apple");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ArticleView article = activity.findViewById(R.id.article);
        String html = shadowOf(article).getLastLoadDataWithBaseURL().data;
        System.out.println(html);
        assertTrue(html.contains("round fruit"));
    }
}
