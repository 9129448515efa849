/*
 * Empty marker interface; it declares no methods, so implementing it adds no behavior.
 */
package com.evvirio.core.generic.utils;

public interface Monitorable {
}
