/*
 * Declares the execute step that runs a request observable for an observer.
 */
package com.aldelin.lib.http.retrofit.view;

import io.reactivex.Observable;
import io.reactivex.Observer;

interface RetrofitViewExecuteInf {

    void execute(Observable observable, Observer observer);

}
