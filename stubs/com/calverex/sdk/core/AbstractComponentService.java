package com.calverex.sdk.core;

import android.app.Application;

/**
 * Stand-in for the maker's component framework (a host, not rebuilt here): the base of a component
 * service, which the framework creates and starts with init(Application).
 */
public abstract class AbstractComponentService {

    public abstract void dependencies();

    public abstract void init(Application application);
}
