/*
 * Base fragment type, with a callback that announces a new fragment and its title.
 */
package com.fenlerel.msdict.viewer;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    public interface FragmentCallbacks {
        void onFragmentChanged(Fragment newFragment, String title);
    }
}
