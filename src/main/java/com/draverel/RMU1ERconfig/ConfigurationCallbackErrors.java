/*
 * Outcome codes for configuration callbacks: success, read failure, write failure or cancellation.
 */
package com.draverel.RMU1ERconfig;

enum ConfigurationCallbackErrors {
    Success,
    ReadFailure,
    WriteFailure,
    Cancelled
}
