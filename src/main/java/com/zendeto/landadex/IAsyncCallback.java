/*
 * Callback contract with a work step and a completion step.
 */
package com.zendeto.landadex;

public interface IAsyncCallback {

    void workToDo();
    void onComplete();
}
