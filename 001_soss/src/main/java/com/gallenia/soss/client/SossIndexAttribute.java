package com.gallenia.soss.client;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an indexed method or type, with its hash index priority.
 * {@link Taggable#getTags()} carries this annotation.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface SossIndexAttribute {
    // Without an explicit value, the annotated member is marked as indexed but not hashable.
    HashIndexPriority value() default HashIndexPriority.NotHashable;
}
