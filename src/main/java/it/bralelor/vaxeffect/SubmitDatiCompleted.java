/*
 * Callback whose result field is filled by setResult before call() runs it, which is the order
 * notifyResult uses on the handler thread.
 */
package it.bralelor.vaxeffect;

import java.util.concurrent.Callable;

public abstract class SubmitDatiCompleted<T> implements Callable<Void>
{
    T result;

    void setResult(T result)
    {
        this.result = result;
    }

    @Override
    abstract public Void call();
}
