// Stand-in for io.realm.annotations.PrimaryKey (Realm needs native code and a bytecode plugin, so
// it cannot run here): marks the field that the in-memory Realm stand-in uses as the key.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
