/*
 * Fragment that loads the monthly free-book list and shows it in a ListView, or shows a retry view
 * when the load fails. onActivityCreated finds the views, creates the progress dialog and calls
 * updateData. updateData's loadAction stores the result in mFreeBooklist, and its postAction
 * dismisses the dialog and either sets a new FreeBookAdapter or shows the retry view.
 */
package com.ixlelin.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;
import com.ixlelin.R;
import com.ixlelin.data.FreeBookList;
import com.ixlelin.http.json.NetworkDataProvider;
import com.ixlelin.ui.adapter.FreeBookAdapter;
import com.ixlelin.ui.util.UIUtils;
import com.ixlelin.ui.util.UiHelper;

import java.util.ArrayList;

public class FreeBooksActivity extends Fragment {

    private ListView frreBoolList;
    private FreeBookAdapter freeAdapter;
    private View tryItAgain;
    /**
     * Replaced on every load, and null after a failed one.
     */
    private ArrayList<FreeBookList> mFreeBooklist;
    private Dialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.free_booklist_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        frreBoolList = (ListView) getView().findViewById(R.id.catebook_list_listview);
        tryItAgain = getView().findViewById(R.id.try_it_again);
        tryItAgain.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                updateData();
                tryItAgain.setVisibility(View.GONE);
            }
        });
        // The dialog must exist before updateData, which shows it. It is created here, ahead of
        // the first call.
        progressDialog = UiHelper.createProgressDialog(getActivity(), "正在加载", "");
        updateData();
    }

    private void loadData() {
        mFreeBooklist = NetworkDataProvider.getMonthlyBookList(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("MainScreen");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MainScreen");
        // postAction checks isShowing, so a dialog dismissed here is not dismissed again.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void updateData() {
        // A retry tap can arrive while the dialog is already up. The check avoids calling show
        // twice.
        if (progressDialog.isShowing() == false) {
            progressDialog.show();
        }
        Runnable loadAction = new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        };
        Runnable postAction = new Runnable() {
            @Override
            public void run() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A null list and an empty list both count as failure. Each success builds a fresh
                // adapter instead of refreshing the old one.
                if (mFreeBooklist != null && mFreeBooklist.size() > 0) {
                    tryItAgain.setVisibility(View.GONE);
                    freeAdapter = new FreeBookAdapter(getActivity(), mFreeBooklist);
                    frreBoolList.setAdapter(freeAdapter);
                } else {
                    tryItAgain.setVisibility(View.VISIBLE);
                }
            }
        };
        UIUtils.runWithoutMessage(getActivity(), loadAction, postAction);
    }
}
