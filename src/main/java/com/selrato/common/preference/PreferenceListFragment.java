package com.selrato.common.preference;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selrato.common.util.LogUtil;

/**
 * A support-library fragment listing the preferences of an XML resource. Arguments:
 * "bundle_xml_id" (the xml resource) and "bundle_preference_name" (the SharedPreferences file
 * the values are stored in; the default file when missing). The screen is inflated in onCreate.
 */
public class PreferenceListFragment extends Fragment {
    public static final String BUNDLE_XML_ID = "bundle_xml_id";
    public static final String BUNDLE_PREFERENCE_NAME = "bundle_preference_name";

    /** First request code handed to the preferences that start activities. */
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;
    private ListView mList;

    public PreferenceListFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        final int xmlId = (args == null) ? 0 : args.getInt(BUNDLE_XML_ID, 0);
        final String name = (args == null) ? null : args.getString(BUNDLE_PREFERENCE_NAME);

        final Context context = getActivity();
        mPreferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
        if (name != null) {
            mPreferenceManager.setSharedPreferencesName(name);
        }
        mPreferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        if (xmlId != 0) {
            // default values of the XML are written to the named file here
            mPreferenceScreen = mPreferenceManager.inflateFromResource(context, xmlId, null);
        } else {
            LogUtil.w("PreferenceListFragment", "no preference xml given");
            mPreferenceScreen = mPreferenceManager.createPreferenceScreen(context);
        }
        bindList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(inflater.getContext());
        mList.setId(android.R.id.list);
        return mList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindList();
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }

    private void bindList() {
        if (mList != null && mPreferenceScreen != null) {
            mPreferenceScreen.bind(mList);
        }
    }

    /** Null until onCreate has run. */
    public PreferenceManager getPreferenceManager() {
        return mPreferenceManager;
    }

    /** Null before onCreate or when the XML has no such key. */
    public Preference findPreference(CharSequence key) {
        return (mPreferenceScreen == null) ? null : mPreferenceScreen.findPreference(key);
    }
}
