package com.selvovik.btdemo.base;

import android.content.Context;

/**
 * Holds the view between attachView and detachView, and the model that a subclass creates.
 */
public class BasePresenter<V extends BaseContract.View, M extends BaseContract.Model> implements BaseContract.Presenter<V> {

    private Context context;
    private V mView;
    protected M mModel;

    public BasePresenter(Context ctx) {
        this.context = ctx;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void attachView(V view) {
        mView = view;
    }

    @Override
    public void detachView() {
        mView = null;
    }

    public V getView() {
        return mView;
    }
}
