/*
 * MVP contract for the Bluetooth demo. Model scans, connects, reads, writes and releases devices
 * by MAC address, and it reports through the BlueToothListen and SearchCallback set on it. View
 * shows a progress dialog and sets its text and cancelability. Presenter ties to a View through
 * IPresenter.
 */
package com.selvovik.btdemo.base;

import com.selvovik.btdemo.sdk.BlueToothListen;
import com.selvovik.btdemo.sdk.SearchCallback;

public class BaseContract {


    public interface Model extends IModel {

        //搜索设备时间秒
        void searchDevices(int time);

        //停止搜索
        void stopSearch();

        //设置操作回调
        void setBlueToothCallback(BlueToothListen blueToothListen);

        //设置搜索回调
        void setSearchCallback(SearchCallback searchCallback);

        //连接设备
        void connect(String mac);

        //发送数据
        boolean sendData(String mac,byte[] data);

        //同步读取
        boolean readData(String mac);

        //断开连接
        void disConnect(String mac);

        //取消连接
        void cancelConnect(String mac);

        //释放所有
        void releaseAll();

        //获取蓝牙是否已经打开
        boolean isOpenBlue();

        //获取上一次使用的 mac
		String getMac();

        //保存 mac
        void saveMac(String mac);
    }

    public interface View extends IView {
        void showProDialog();
        void dismissProDialog();
        void setShowText(String text);
        void setCancelable(boolean cancel);
    }



    /**
     * Presenter adds no members; bounding T to this contract's View lets presenters use the dialog
     * methods.
     */
    public interface Presenter<T extends BaseContract.View> extends IPresenter<T> {

    }

}
