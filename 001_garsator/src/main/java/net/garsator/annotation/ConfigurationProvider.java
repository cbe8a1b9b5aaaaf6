package net.garsator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a configuration provider found by the class-path scan; the value lists the protocols it
 * serves, in the form of StaticFields.PROTOCOL_*_URL.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigurationProvider {
    String[] value();
}
