/*
 * Presenter lifecycle whose view type is bounded by IView, attached and detached explicitly.
 */
package com.selvovik.btdemo.base;

public interface IPresenter<T extends IView> {
	
	void attachView(T view);
	
	void detachView();
}
