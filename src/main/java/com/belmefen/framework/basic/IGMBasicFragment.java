/*
 * Base support fragment that inflates its layout only once and then reuses that view. After the
 * host activity is created, it resolves an owning activity and calls the subclass's initView. The
 * fields are public so subclasses can reach the saved state, the root view, the resolved activity
 * and the fragment itself.
 */
package com.belmefen.framework.basic;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

public abstract class IGMBasicFragment extends Fragment {
    public Bundle savedState;
    public View rootView;
    public Activity activity;
    public Fragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across onCreateView calls, so later calls return the same view object
        // instead of inflating again.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Prefers the activity the subclass supplies and falls back to getActivity only when that
        // hook returns null.
        if (getParentActivity() != null) {
            activity = getParentActivity();
        } else {
            activity = getActivity();
        }
        fragment = this;
        MobclickAgent.a(true);
        // Runs after activity and fragment are assigned, so initView can rely on both.
        initView();
    }

    public abstract int getLayoutId();

    public abstract void initView();

    public abstract FragmentActivity getParentActivity();

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
