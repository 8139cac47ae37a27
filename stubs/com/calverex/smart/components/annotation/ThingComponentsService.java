package com.calverex.smart.components.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the maker's component framework: marks a class as the service of a component
 * interface.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ThingComponentsService {
    Class<?> value();
}
