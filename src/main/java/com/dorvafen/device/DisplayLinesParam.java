package com.dorvafen.device;

/**
 * Argument of DorvafenSdk.displayLines.
 */
public class DisplayLinesParam {
}
