/*
 * Empty marker interface that BaseContract.View extends and that bounds IPresenter's type.
 */
package com.selvovik.btdemo.base;

public interface IView {

}
