/*
 * Holds one RxJava CompositeDisposable for a screen's subscriptions.
 */
package jp.garvafen.applabo.sipapptest;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * 画面の購読をまとめて解除するための入れ物。<br>
 * unsubscribe後も再利用できる。
 */
public class ReusableCompositeSubscription {

    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * 保持している購読をすべて解除する。入れ物自体は使い続けられる。
     */
    public void unsubscribe() {
        // clear rather than dispose: a disposed composite would reject subscriptions added later.
        disposables.clear();
    }
}
