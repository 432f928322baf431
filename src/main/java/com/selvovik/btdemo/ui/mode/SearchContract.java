/*
 * Declares the device search screen's roles. The view is told about connection state, the end of a
 * search and device list updates. The presenter starts a search for a given time, stops it and
 * answers isOpenBlue.
 */
package com.selvovik.btdemo.ui.mode;

import com.selvovik.btdemo.base.BaseContract;

public class SearchContract {

    public interface View extends BaseContract.View {

        void onConnectState(int state, String msg);

        void onSearchStop();

        void updateDevices();

    }

    /**
     * Adds no operations beyond BaseContract.Model.
     */
    interface Model extends BaseContract.Model {

    }

    interface Presenter extends BaseContract.Presenter<View> {
        boolean searchDevices(int time);

        void stopSearch();

        boolean isOpenBlue();
    }
}
