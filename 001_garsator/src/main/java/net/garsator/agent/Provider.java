/*
 * Declares no methods or constants; implementers take on only the type.
 */
package net.garsator.agent;

public interface Provider {

}
