package com.calldorado.core.sdk.framework;

/**
 * DebugLog under a second name; the framework's callers use DebugLog.
 */
final class Logger extends DebugLog {
}
