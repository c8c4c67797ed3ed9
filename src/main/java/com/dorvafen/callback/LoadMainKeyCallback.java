/*
 * Declares no methods, so an implementation receives nothing through it.
 */
package com.dorvafen.callback;

public interface LoadMainKeyCallback {
}
