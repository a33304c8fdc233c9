package com.torneno.ix.refs;

import com.torneno.ix.binding.BreadcrumbText;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter whose value holds references to other objects (foreign keys) for import and
 * export; the breadcrumb names the value in messages.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HasForeignKeys {
  BreadcrumbText breadcrumb();
}
