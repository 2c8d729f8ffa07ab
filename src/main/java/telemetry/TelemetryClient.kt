/*
 * Exposes a service object of any type, possibly null.
 */
package telemetry

interface TelemetryClient {
    val service: Any?
}
