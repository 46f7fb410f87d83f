/*
 * Marks a view field with the layout id to bind and which listeners to hook; runtime retention
 * keeps it readable by reflection.
 */
package com.android.jacoustic.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
    public int id();

    public boolean click() default false;

    public boolean longClick() default false;

    public boolean itemClick() default false;

    public boolean itemLongClick() default false;
}
