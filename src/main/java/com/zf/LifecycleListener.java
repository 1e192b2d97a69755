/*
 * Three lifecycle hooks, for pause, resume and destroy, that implementers supply.
 */
package com.zf;

public interface LifecycleListener
{
    public void zOnPause();
    public void zOnResume();
    public void zOnDestroy();
}
