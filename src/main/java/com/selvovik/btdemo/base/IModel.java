/*
 * Empty marker interface that BaseContract.Model extends as the base model type.
 */
package com.selvovik.btdemo.base;

public interface IModel {
}
