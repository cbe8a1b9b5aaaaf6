/*
 * Declares an interface with no members, so implementing it adds no methods.
 */
package net.garsator.agent.configuration;

public interface Provider {
}
