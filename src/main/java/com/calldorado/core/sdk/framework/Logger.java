package com.calldorado.core.sdk.framework;

/**
 * DebugLog under the name some callers use.
 */
final class Logger extends DebugLog {
}
