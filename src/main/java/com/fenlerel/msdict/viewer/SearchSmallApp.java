/*
 * A floating small-app window that looks up words in the first or second dictionary and shows the
 * article in an ArticleView. Queries come from the search field's editor action or from any new
 * text copied to the clipboard. Both go to SearchController.submitQuery, which builds a dictionary
 * URL. The URL is then loaded inline, or, when the trial has ended without registration, handed to
 * MainActivity before the window closes. The controller's search callbacks toggle the progress
 * view and the header back button.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.search.SearchResult;
import com.fenlerel.msdict.dictionary.engine.query.DictionaryUri;
import com.fenlerel.msdict.dictionary.engine.query.QueryBuilder;
import com.fenlerel.msdict.licensing.Serial;
import com.fenlerel.msdict.viewer.data.AppDataStore;
import com.fenlerel.msdict.viewer.data.TrialManager;
import com.fenlerel.msdict.viewer.data.license.SerialNumber;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.sony.smallapp.SmallAppWindow;
import com.sony.smallapp.SmallApplication;

@SuppressLint("NewApi")
public class SearchSmallApp extends SmallApplication {
	/**
	 * Used in onCreate as both the current and the minimum width and height of the window, so
	 * smaller sizes are raised to it.
	 */
	static final int MIN_LENGTH = 420;

	class SearchController extends ArticleBrowser.Controller {

		public SearchController(ArticleView articleView, Bundle state) {
			super(articleView, state);
		}

		@Override
        void onSearchFinished(SearchResult result, boolean canClearStack) {
	        super.onSearchFinished(result, canClearStack);
			View view = findViewById(R.id.progress);
			view.setVisibility(View.GONE);
			_btnBack.setEnabled(canGoBack());
        }

		@Override
        protected void onSearchStarted(String dictionary, boolean isThesaurus,
		        boolean thesaurusSearch) {
			super.onSearchStarted(dictionary, isThesaurus, thesaurusSearch);
			View view = findViewById(R.id.progress);
			view.setVisibility(View.VISIBLE);
		}

		@Override
        public void onUrlClick(String url) {
			// Audio links show a toast instead of playing when the store marks audio as
			// premium-only and the user is not premium; all other links go to the base handler.
			if (DictionaryUri.isAudioUrl(url)) {
				boolean premium = MSDictApp.isPremium(articleView
				        .getContext());
				if (AppDataStore.getInstance(articleView.getContext())
				        .isAudioPremiumOnly() && !premium) {
					Toast toast = Toast.makeText(articleView.getContext(),
					        R.string.msg_small_apps_no_audio, Toast.LENGTH_LONG);
					toast.show();
				} else
					super.onUrlClick(url);
			} else {
				super.onUrlClick(url);
			}
		}

		/**
		 * If the second dictionary is sold separately, the thesaurus is not bought and it is
		 * selected, the selection moves back to the first dictionary and only a toast appears,
		 * with no search. Otherwise the checked button picks index 0 or 1.
		 */
		void submitQuery(String query) {
			articleView.requestFocus();
			RadioGroup group = (RadioGroup) findViewById(R.id.dictionary_selector);
			AppDataStore st = AppDataStore
			        .getInstance(getApplicationContext());
			if (st.getDictionaries().length > 1
			        && st.getDictionaries()[1].isSeparatePurchase()
			        && (!MSDictApp.isThesaurusPurchased())
			        && group.getCheckedRadioButtonId() == R.id.dictionary2) {
				group.check(R.id.dictionary1);
				Toast toast = Toast.makeText(articleView.getContext(),
				        "The Thesaurus is available as a separate in-app purchase.",
				        Toast.LENGTH_LONG);
				toast.show();
			} else {
				int dictIdx = -1;
				if (group.getCheckedRadioButtonId() == R.id.dictionary1) {
					dictIdx = 0;
				}
				if (group.getCheckedRadioButtonId() == R.id.dictionary2) {
					dictIdx = 1;
				}
				QueryBuilder qb = new QueryBuilder();
				qb.setQuery(query);
				qb.setSearchType((byte) 2);
				// The URL is the dictionary's URL, then "?", then the encoded query from
				// QueryBuilder.
				String uri = st.getDictionaries()[dictIdx].getUrl()
				        + "?" + qb.toString();
				// With an expired, unregistered trial the search is passed to MainActivity with
				// the DICTIONARY_SEARCH action, and the small app finishes itself.
				if (isDisabled()) {
					Intent intent = new Intent(
					        "com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH",
					        Uri.parse(uri), SearchSmallApp.this,
					        MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					        | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
				} else {
					loadUrl(uri);
				}
			}
		}
		
		
	}

	/**
	 * The dictionary selector is visible only while the search field has focus; this listener is
	 * attached only when there are two or more dictionaries.
	 */
	View.OnFocusChangeListener _onFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			View view = findViewById(R.id.dictionary_selector);
			if (hasFocus) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Every new primary clip whose first item has text is searched right away, and the search
	 * field is emptied. Clips without text in their first item are ignored.
	 */
	ClipboardManager.OnPrimaryClipChangedListener _clipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
		@Override
		public void onPrimaryClipChanged() {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (clipboard.hasPrimaryClip()
			        && clipboard.getPrimaryClip().getItemCount() > 0) {
				CharSequence text = clipboard.getPrimaryClip().getItemAt(0)
				        .getText();
				if (text != null) {
					_controller.submitQuery(text.toString());
					EditText et = (EditText) findViewById(R.id.search_field);
					et.setText(null);
				}
			}
		}
	};

	/**
	 * Creates the Serial from stored license data, preferring the app id and hr of a stored serial
	 * number. Unlike the check in isDisabled, this does not test for a trial period itself.
	 */
	void initSerialNumberIfNeeded() {
		if (Serial.getInstance() == null) {
			AppDataStore st = AppDataStore
			        .getInstance(getApplicationContext());
			int appID = st.getAppId();
			int hr = st.getHr();
			int installDay = st.getTrialDays();
			SerialNumber sn = st.getSerialNumber();
			if (sn != null) {
				appID = sn.getAppId();
				hr = sn.getHr();
			}
			Serial.initialize(getApplicationContext(), (short) installDay,
			        (short) appID, (short) hr, (short) 7);
		}
	}

	/**
	 * True only when the store has a trial period and the app is neither registered nor has days
	 * left. Without a trial period it returns false, since needToInitSerial is never changed.
	 */
	boolean isDisabled() {
		boolean needToInitSerial = false;
		AppDataStore st = AppDataStore
		        .getInstance(getApplicationContext());
		if (st.hasTrialPeriod()) {
			initSerialNumberIfNeeded();
			TrialManager trialManager = TrialManager.getInstance(this);
			return (!(trialManager.isRegistered(st.getAppId(),
			        st.getHr()) || trialManager.getDaysLeft() > 0));
		}
		return needToInitSerial;
	}

	Configuration _config;
	ImageButton _btnBack;
	SearchController _controller;

	@Override
	protected void onCreate() {
		super.onCreate();
		// A copy of the starting configuration is kept as the baseline for
		// onSmallAppConfigurationChanged.
		_config = new Configuration(getResources().getConfiguration());
		SmallAppWindow.Attributes attrs = getWindow().getAttributes();
		if (attrs.width < MIN_LENGTH) {
			attrs.width = MIN_LENGTH;
		}
		attrs.minWidth = MIN_LENGTH;
		if (attrs.height < MIN_LENGTH) {
			attrs.height = MIN_LENGTH;
		}
		attrs.minHeight = MIN_LENGTH;
		getWindow().setAttributes(attrs);
		setContentView(R.layout.search_small_app);
		ArticleView article = (ArticleView) findViewById(R.id.article);
		article.setBackgroundColor(Color.WHITE);
		_controller = new SearchController(article, null);
		_btnBack = new ImageButton(this);
		_btnBack.setImageResource(R.drawable.ic_menu_back);
		_btnBack.setOnClickListener(_onBackClick);
		_btnBack.setEnabled(_controller.canGoBack());
		getWindow().setHeaderView(_btnBack);
		AppDataStore store = AppDataStore
		        .getInstance(getApplicationContext());
		EditText txtSearchField = (EditText) findViewById(R.id.search_field);
		txtSearchField.setOnEditorActionListener(_onEditorActionListener);
		// Dictionary names go on the two radio buttons only when at least two dictionaries exist.
		if (store.getDictionaries().length > 1) {
			txtSearchField.setOnFocusChangeListener(_onFocusChangeListener);
			Button btn = (Button) findViewById(R.id.dictionary1);
			btn.setText(store.getDictionaries()[0].getName());
			btn = (Button) findViewById(R.id.dictionary2);
			btn.setText(store.getDictionaries()[1].getName());
		}
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// The listener is removed again in onDestroy, before super.onDestroy.
		clipboard.addPrimaryClipChangedListener(_clipChangedListener);
	}

	@Override
	protected void onDestroy() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.removePrimaryClipChangedListener(_clipChangedListener);
		super.onDestroy();
		_controller = null;
		_btnBack = null;
		_config = null;
	}

	/**
	 * Any editor action, including Enter, hides the keyboard and submits the field's text;
	 * returning true marks the action as handled.
	 */
	TextView.OnEditorActionListener _onEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			String query = v.getText().toString();
			InputMethodManager mgr = (InputMethodManager) v.getContext()
			        .getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(v.getWindowToken(),
			        InputMethodManager.HIDE_NOT_ALWAYS);
			_controller.submitQuery(query);
			return true;
		}
	};

	View.OnClickListener _onBackClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (_controller.canGoBack())
				_controller.goBack();
		}
	};

	/**
	 * Compares against the configuration saved in onCreate, which is never updated. Returns true
	 * when the only differences are orientation and/or screen size; for example, a rotation alone
	 * gives a mask with no other bits, so true, while a locale change gives false.
	 */
	@Override
	protected boolean onSmallAppConfigurationChanged(Configuration newConfig) {
		int mask = _config.diff(newConfig);
		// Orientation and screen size changes are ignored
		int change = ActivityInfo.CONFIG_ORIENTATION;
		change |= ActivityInfo.CONFIG_SCREEN_SIZE;
		return ((mask & ~change) == 0);
	}
}
