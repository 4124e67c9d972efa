/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.dbeaver.model.meta;

import java.lang.annotation.*;

/**
 * Describes a property that the host's editors show.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Property {
    int order() default Integer.MAX_VALUE;

    boolean viewable() default false;

    boolean editable() default false;

    boolean updatable() default false;

    boolean password() default false;

    boolean required() default false;

    boolean hidden() default false;

    String hideExpr() default "";

    String[] features() default {};

    String[] requiredFeatures() default {};

    Class<? extends IPropertyValueListProvider> listProvider() default IPropertyValueListProvider.class;
}
