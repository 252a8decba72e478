/*
 * Single-method callback that hands a finished operation's result of type T to its receiver.
 */
package it.bralelor.vaxeffect;

public interface SubmitDatiCallback<T> {
    void onComplete(T result);
}
