/*
 * A search-screen model that adds nothing to BaseMode beyond passing the context on.
 */
package com.selvovik.btdemo.ui.mode;

import android.content.Context;

import com.selvovik.btdemo.base.BaseMode;

public class SearchModel extends BaseMode implements SearchContract.Model {
    public SearchModel(Context ctx) {
        super(ctx);
    }
}
