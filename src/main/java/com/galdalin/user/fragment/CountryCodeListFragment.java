/*
 * Shows a searchable list of country codes from MCCUtil and, on a tap, hands the chosen code back
 * to the hosting DefaultActivity and pops itself off the back stack. The adapter is built in
 * onActivityCreated, which runs after onCreateView, so it is attached there; onCreateView attaches
 * it only when a view is rebuilt and the adapter already exists. Typing in the search box forwards
 * the filter text to the adapter.
 */
package com.galdalin.user.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.adapter.CountryCodeListAdapter;
import com.galdalin.user.util.MCCUtil;
import com.galdalin.user.util.SearchHandler;

public class CountryCodeListFragment extends DefaultFragment implements AdapterView.OnItemClickListener {
    /** search input */
    private EditText mSearchEt;
    /** country code list view */
    private ListView mCountryCodeLv;
    /** country code list adapter */
    private CountryCodeListAdapter mCountryCodeListAdapter;

    /**
     * Request code under which the chosen country code is returned through setOnActivityResult.
     */
    public static final int REQ_CODE_COUNTRYID = 1001;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_country_code, container, false);

        mSearchEt = (EditText) v.findViewById(R.id.search_et);
        mCountryCodeLv = (ListView) v.findViewById(R.id.country_code_lv);
        // On first creation the adapter does not exist yet; onActivityCreated attaches it.
        if (mCountryCodeListAdapter != null) {
            mCountryCodeLv.setAdapter(mCountryCodeListAdapter);
        }
        mCountryCodeLv.setOnItemClickListener(this);
        mSearchEt.setSelection(0);

        SearchHandler searchHandler = new SearchHandler(mSearchEt);
        searchHandler.setSearchListener(new SearchHandler.SearchListener() {
            @Override
            public void onSearch(String filter) {
                // Assumes the adapter exists by the time the search listener fires.
                mCountryCodeListAdapter.setFilter(filter);
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mCountryCodeListAdapter = new CountryCodeListAdapter(getActivity());
        // The list comes from the shared MCCUtil instance.
        mCountryCodeListAdapter.setMCCList(MCCUtil.getInstance().getMCCList());

        // Attach the adapter if the list view already exists
        if(mCountryCodeLv != null) {
            mCountryCodeLv.setAdapter(mCountryCodeListAdapter);
        }
    }

    @Override
    public boolean showActionBar(TextView txtTitle, FrameLayout right) {
        txtTitle.setText("Country Code");

        return true;
    }

    /**
     * Returns the selected country code to the activity and closes the page.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        MCCUtil.MCC mcc = (MCCUtil.MCC) mCountryCodeListAdapter.getItem(position);

        Intent intent = new Intent();

        // The result Intent carries the code under the key "countryCode", and it goes to the
        // activity's own setOnActivityResult with RESULT_OK rather than through
        // startActivityForResult.
        intent.putExtra("countryCode", mcc.code);
        ((DefaultActivity) getActivity()).setOnActivityResult(REQ_CODE_COUNTRYID, Activity.RESULT_OK, intent);

        // Popping the back stack closes this page after the result is set.
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
