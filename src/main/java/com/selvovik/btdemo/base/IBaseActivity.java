/*
 * Gives each screen a fixed setup order and a shared progress dialog. onCreate sets the content
 * view, gets the presenter from the subclass and attaches this activity to it. Only then does it
 * call initViews and initEventAndData, so both can use getPresenter. onDestroy closes the dialog
 * and detaches the view before the activity goes away.
 */
package com.selvovik.btdemo.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens: sets the layout, creates the presenter and attaches this activity as its
 * view, then lets the screen set up its views and data. Holds the one progress dialog.
 */
public abstract class IBaseActivity<P extends BaseContract.Presenter> extends AppCompatActivity implements BaseContract.View {

    private P mPresenter;
    private ProgressDialog proDialog;

    protected abstract P onLoadPresenter();

    public abstract int getLayoutId();

    protected abstract void initViews(Bundle savedInstanceState);

    protected abstract void initEventAndData();

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        mPresenter = onLoadPresenter();
        mPresenter.attachView(this);
        initViews(savedInstanceState);
        initEventAndData();
    }

    @Override
    protected void onDestroy() {
        dismissProDialog();
        // After detaching, the presenter's getView returns null, which is why presenter callbacks
        // check for a view before touching it.
        mPresenter.detachView();
        super.onDestroy();
    }

    public P getPresenter() {
        return mPresenter;
    }

    /**
     * The dialog is created on first use and then reused. setShowText and setCancelable called
     * before showProDialog therefore configure the same dialog that is later shown.
     */
    private ProgressDialog getProDialog() {
        if (proDialog == null) {
            proDialog = new ProgressDialog(this);
        }
        return proDialog;
    }

    @Override
    public void showProDialog() {
        getProDialog().show();
    }

    @Override
    public void dismissProDialog() {
        // Does nothing when the dialog was never created or is already hidden, which lets
        // onDestroy call it unconditionally.
        if (proDialog != null && proDialog.isShowing()) {
            proDialog.dismiss();
        }
    }

    @Override
    public void setShowText(String text) {
        getProDialog().setMessage(text);
    }

    @Override
    public void setCancelable(boolean cancel) {
        getProDialog().setCancelable(cancel);
    }
}
