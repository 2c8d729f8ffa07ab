/*
 * Two nullable strings; X5_Activity loads deviceId as a URL unless it is "NA".
 */
package device

class DeviceInfo {
    var deviceId: String? = null
    var gaid: String? = null
}
