package com.dorvafen.device;

/**
 * Result of DorvafenSdk.onLineICProcess; it carries no data.
 */
public class OnLineICResult {
}
